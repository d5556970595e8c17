/*
 * Tags each banner load result with the source that produced it.
 */
package com.caltavia.ttplugins.banners.control.interfaces;

/**
 * The banner source a load result comes from: the AdMob banners (REAL) or the house ads web view (HOUSE).
 */
public enum BannerSourceType {
    HOUSE,
    REAL
}
