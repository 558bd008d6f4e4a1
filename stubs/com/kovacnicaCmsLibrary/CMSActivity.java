/*
 * Stand-in for the ad service's (CMS) base activity: it carries the callbacks that the app's
 * activities override and hears from CMSMain when it resumes.
 */
package com.kovacnicaCmsLibrary;

import android.app.Activity;

public class CMSActivity extends Activity implements CMSListener {

    @Override
    protected void onResume() {
        super.onResume();
        CMSMain.activityResumed(this);
    }

    public void cmsStarted() {
    }

    public void startInterstitialAvaiableForActionID(String actionID) {
    }

    public void startInterstitialUnavaiableForActionID(String actionID) {
    }

    public void bannerAvaiableForActionID(String actionID) {
    }

    public void bannerUnavaibleForActionID(String actionID) {
    }

    public void nativeAvaiableForActionID(String actionID) {
    }

    public void nativeUnavaiableForActionID(String actionID) {
    }

    public void nativeDidClick(String actionID) {
    }

    public void takeoverADdisplayedForActionID(String actionID) {
    }

    public void takeoverADhiddenForActionID(String actionID) {
    }
}
