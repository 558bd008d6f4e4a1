/*
 * Part of the stand-in for the ad service (CMS): the callbacks that its activities receive.
 */
package com.kovacnicaCmsLibrary;

interface CMSListener {
    void cmsStarted();

    void startInterstitialUnavaiableForActionID(String actionID);

    void bannerUnavaibleForActionID(String actionID);

    void nativeAvaiableForActionID(String actionID);

    void nativeUnavaiableForActionID(String actionID);
}
