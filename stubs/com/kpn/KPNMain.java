/*
 * Plain stand-in for the KPN library, which is not served here: start does nothing.
 */
package com.kpn;

import android.app.Activity;

public enum KPNMain {
    INSTANCE;

    public void start(Activity activity) {
    }
}
