/*
 * Checks three pure rules with fixed inputs: TTPUtils' mapping of adapter class names to network
 * labels, TTPConsentData's reading of the privacy map, and TTPUtils.compareJsons.
 */
package com.caltavia.ttplugins.core

import com.caltavia.ttplugins.core.common.TTPConsentData
import com.caltavia.ttplugins.core.common.TTPUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The core rules that decide the modules' results: network names, consent, JSON comparison. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    @Test
    fun networkNamesMatchTheCacheOnShowAndNoCacheLists() {
        // A known adapter class decides the label by itself. For the generic custom event class
        // the source name decides: a recognised source gives admob-vungle, and an unrecognised one
        // gives admob-unknown.
        val names = listOf(
            "com.google.ads.mediation.admob.AdMobAdapter" to null,
            "com.google.ads.mediation.applovin.AppLovinMediationAdapter" to null,
            "com.google.ads.mediation.mintegral.MintegralMediationAdapter" to null,
            "com.google.ads.mediation.facebook.FacebookMediationAdapter" to null,
            "com.google.ads.mediation.unity.UnityMediationAdapter" to null,
            "com.google.ads.mediation.vungle.VungleMediationAdapter" to null,
            "com.example.CustomEventAdapter" to "Liftoff Monetize",
            "com.example.CustomEventAdapter" to "Some Network",
        ).map { (className, source) -> TTPUtils.convertAdMobMedName(className, source) }
        assertEquals(
            listOf("admob", "admob-applovin", "admob-mintegral", "admob-facebook", "admob-unityads", "admob-vungle",
                "admob-vungle", "admob-unknown"),
            names,
        )
        // CloudX network names are lower-cased behind a cloudx- prefix, so the capitalised input
        // becomes cloudx-mintegral.
        assertEquals("cloudx-mintegral", TTPUtils.convertCloudXMedName("Mintegral"))
    }

    @Test
    fun consentIsReadFromThePrivacyMap() {
        // ccpaJurisdiction is given as the string "true" and still reads as true, while the other
        // two flags are booleans.
        val given = TTPConsentData(mapOf("gotConsent" to true, "ccpaJurisdiction" to "true", "setProvidersConsent" to false))
        assertTrue(given.gotConsent())
        assertTrue(given.isCcpaJurisdiction)
        assertFalse(given.shouldSetProvidersConsent())
        // Missing keys read as false for all three flags.
        val empty = TTPConsentData(emptyMap())
        assertFalse(empty.gotConsent() || empty.isCcpaJurisdiction || empty.shouldSetProvidersConsent())
    }

    @Test
    fun jsonsCompareByContent() {
        val stored = JSONObject("""{"apps":[{"id":1,"n":"a"}],"timeToDisplay":10}""")
        // Content decides equality, not key order or number form: 10 matches 10.0, and the swapped
        // keys inside the array element still match.
        assertTrue(TTPUtils.compareJsons(stored, JSONObject("""{"timeToDisplay":10.0,"apps":[{"n":"a","id":1}]}""")))
        assertFalse(TTPUtils.compareJsons(stored, JSONObject("""{"apps":[{"id":1,"n":"b"}],"timeToDisplay":10}""")))
        // A key missing on one side makes the objects unequal, even when every shared value
        // matches.
        assertFalse(TTPUtils.compareJsons(stored, JSONObject("""{"apps":[{"id":1,"n":"a"}]}""")))
    }
}
