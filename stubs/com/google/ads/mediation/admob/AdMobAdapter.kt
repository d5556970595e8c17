// Stand-in for Google Mobile Ads' AdMob adapter class: only its class keys the request's network extras.
package com.google.ads.mediation.admob

/**
 * Empty here, unlike the real adapter class.
 */
class AdMobAdapter
