/*
 * Plain stand-in for the Facebook ads settings, an ad service that is not rebuilt here.
 */
package com.facebook.ads;

public class AdSettings {

    /**
     * This does nothing here; the Facebook SDK registers the hash so that device gets test ads.
     */
    public static void addTestDevice(String deviceIdHash) {
    }
}
