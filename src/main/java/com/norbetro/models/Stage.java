/*
 * One stage: its 1-based index, the stars needed to open it and a lock flag. isLocked compares
 * that need with the stars_earned count in preferences and, once the stage is open, unlocks its
 * first game. parseMeToXML writes the index, the lock flag and the need.
 */
package com.norbetro.models;

import android.content.Context;

import com.norbetro.helpers.PreferencesManager;

import java.util.ArrayList;

public class Stage {
    boolean isLocked;
    int needToUnlock;
    int index;
    ArrayList<OneGame> oneGames;

    public boolean isLocked(Context mContext) {
        // A missing count reads as 0, and having exactly the needed stars is enough to open the
        // stage.
        isLocked = getNeedToUnlock() > PreferencesManager.getInstance(mContext).getIntValue("stars_earned",0);
        if(!isLocked)
        {
            // Each stage spans 15 games, so stage 3 opens game 30; the games list must hold that
            // position or get throws.
            int number = (getIndex() - 1) * 15;
            Game.getInstance().games.get(number).setIsLocked(false);
        }
        return isLocked;
    }

    public void setIsLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    public int getNeedToUnlock() {
        return this.needToUnlock;
    }

    public void setNeedToUnlock(int needToUnlock) {
        this.needToUnlock = needToUnlock;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }


    public Stage(int index) {
        this.index = index;
        oneGames = new ArrayList<>();

    }

    public Stage() {
        oneGames = new ArrayList<>();
    }


    public String parseMeToXML() {
        String ret = "<Stage>";
        ret += "<index>" + this.index + "</index>";
        ret += "<isLocked>" + ((this.isLocked) ? "YES" : "NO") + "</isLocked>";
        ret += "<needToUnlock>" + this.needToUnlock + "</needToUnlock>";
        ret += "</Stage>";
        return ret;
    }


}
