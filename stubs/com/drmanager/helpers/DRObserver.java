/*
 * Replacement for the daily-reward library's observer, which is not served here.
 */
package com.drmanager.helpers;

public interface DRObserver {
    void onTimeTick(long remaining);

    void onTimeFinish();
}
