/*
 * Stand-in for the ad service's native ad: only a test hands one to CMSMain.
 */
package com.kovacnicaCmsLibrary.models.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class CMSAd {

    private final String adID;
    private final String name;
    private final String callToAction;

    public CMSAd(String adID, String name, String callToAction) {
        this.adID = adID;
        this.name = name;
        this.callToAction = callToAction;
    }

    public String getAdID() {
        return adID;
    }

    public String getName() {
        return name;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public String iconLink() {
        return null;
    }

    public String splashHorizontalLink() {
        return null;
    }

    public View mustIncludeView(Activity activity) {
        return null;
    }

    public void registerViewForInteraction(Activity activity, ViewGroup container, List<View> views) {
    }
}
