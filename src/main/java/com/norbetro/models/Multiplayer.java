/*
 * Holds a multiplayer unlock threshold and a locked flag, which start at 0 and false when Game
 * creates it.
 */
package com.norbetro.models;

public class Multiplayer {

    int needToUnlock;
    boolean isLocked;


    public int getNeedToUnlock() {
        return needToUnlock;
    }

    public void setNeedToUnlock(int needToUnlock) {
        this.needToUnlock = needToUnlock;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setIsLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }
}
