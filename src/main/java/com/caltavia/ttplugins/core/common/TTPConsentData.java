/*
 * Turns a loosely typed privacy map into three immutable booleans at construction, so later reads
 * never touch the map; every flag goes through the same lenient parse.
 */
package com.caltavia.ttplugins.core.common;

import java.util.Map;

/**
 * The user's privacy choices, read from the host's privacy map. Keys (a Boolean or "true"/"false"
 * each; a missing key reads as false):
 * <ul>
 *     <li>{@code gotConsent}: the user consented to personalized ads,</li>
 *     <li>{@code ccpaJurisdiction}: the user is in a CCPA jurisdiction,</li>
 *     <li>{@code setProvidersConsent}: the consent is to be passed to the ad providers.</li>
 * </ul>
 */
public final class TTPConsentData {
    public static final String KEY_GOT_CONSENT = "gotConsent";
    public static final String KEY_CCPA_JURISDICTION = "ccpaJurisdiction";
    public static final String KEY_SET_PROVIDERS_CONSENT = "setProvidersConsent";

    private final boolean gotConsent;
    private final boolean ccpaJurisdiction;
    private final boolean setProvidersConsent;

    /**
     * privacyMap must not be null, because the first lookup dereferences it.
     */
    public TTPConsentData(Map<String, Object> privacyMap) {
        gotConsent = flag(privacyMap, KEY_GOT_CONSENT);
        ccpaJurisdiction = flag(privacyMap, KEY_CCPA_JURISDICTION);
        setProvidersConsent = flag(privacyMap, KEY_SET_PROVIDERS_CONSENT);
    }

    private static boolean flag(Map<String, Object> map, String key) {
        Object value = map.get(key);
        // A Boolean is taken as it is; anything else must print as "true" in any case, so "TRUE"
        // gives true, while "yes", 1 and a missing key (printed as "null") give false.
        return value instanceof Boolean ? (Boolean) value : "true".equalsIgnoreCase(String.valueOf(value));
    }

    public boolean gotConsent() {
        return gotConsent;
    }

    public boolean isCcpaJurisdiction() {
        return ccpaJurisdiction;
    }

    public boolean shouldSetProvidersConsent() {
        return setProvidersConsent;
    }
}
