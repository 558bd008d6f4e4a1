/*
 * One entry: its move value, lock and pass flags, stars, best-solve results and the Level it
 * belongs to. calculateLevelSolved scores a finished solve against the stored best and keeps the
 * better one. parseMeToXML writes all state except the level, which Level.setMeToOneGame sets
 * again after loading.
 */
package com.norbetro.models;

public class OneGame {

    int numOfMoves;
    int starsEarned;
    /**
     * Results from the best solve; only a better solve overwrites them.
     */
    int solvedGameMovesLeft;
    long solvedGameTimeLeft;
    long bestTimeInMilliSeconds;
    boolean isLocked;
    boolean levelPast;


    /**
     * Null on games built by a parser until Level.setMeToOneGame sets it; that method finds where
     * to start by looking for the first null.
     */
    Level myLevel;

    public OneGame(int numOfMoves, Level myLevel, boolean isLocked) {
        this.myLevel = myLevel;
        this.numOfMoves = numOfMoves;
        this.isLocked = isLocked;
        // A new game is not passed and has no stars, and its best-solve fields start at 0.
        this.levelPast = false;
        this.starsEarned = 0;
    }

    public OneGame() {
    }

    public int getSolvedGameMovesLeft() {
        return solvedGameMovesLeft;
    }

    public void setSolvedGameMovesLeft(int solvedGameMovesLeft) {
        this.solvedGameMovesLeft = solvedGameMovesLeft;
    }

    public long getSolvedGameTimeLeft() {
        return solvedGameTimeLeft;
    }

    public void setSolvedGameTimeLeft(long solvedGameTimeLeft) {
        this.solvedGameTimeLeft = solvedGameTimeLeft;
    }

    public int getStarsEarned() {
        return starsEarned;
    }

    public void setStarsEarned(int starsEarned) {
        this.starsEarned = starsEarned;
    }

    public boolean isLevelPast() {
        return levelPast;
    }

    public void setLevelPast(boolean levelPast) {
        this.levelPast = levelPast;
    }

    /**
     * Returns the score gained over the best so far. The score is bronzeTime + movesLeft - seconds
     * left + 1, and a replay only gets the positive difference over the best stored solve,
     * otherwise 0.
     */
    public long calculateLevelSolved(int movesLeft, long timeLeft) {
        // Stays 0 before the first solve, so that solve gets its full score, or 0 if the score is
        // not positive.
        long razlika = 0;
        if (this.isLevelPast()) {
            razlika = (this.getMyLevel().getBronzeTime() + this.getSolvedGameMovesLeft() - (this.getSolvedGameTimeLeft() / 1000)) + 1;
        }
        // Needs a level to be set, or getMyLevel() returns null. Milliseconds are cut to whole
        // seconds: with bronze 106, 5 moves left and 30999 ms left, the score is 106 + 5 - 30 + 1
        // = 82.
        long solvedgameResult = (this.getMyLevel().getBronzeTime() + movesLeft - (timeLeft / 1000)) + 1;
        // Checked before setLevelPast(true) below, so the first solve and each better one store
        // their results.
        if (!this.isLevelPast() || solvedgameResult > razlika) {
            this.setSolvedGameMovesLeft(movesLeft);
            this.setSolvedGameTimeLeft(timeLeft);
        }
        this.setLevelPast(true);
        // A replay with bronze 106, 8 moves and 20000 ms left scores 95 against a best of 82, so
        // it returns 13 and becomes the new best.
        return (razlika >= solvedgameResult) ? 0 : solvedgameResult - razlika;
    }


    public int getNumOfMoves() {
        return numOfMoves;
    }

    public void setNumOfMoves(int numOfMoves) {
        this.numOfMoves = numOfMoves;
    }

    public long getBestTimeInMilliSeconds() {
        return bestTimeInMilliSeconds;
    }

    public void setBestTimeInMilliSeconds(long bestTimeInMilliSeconds) {
        this.bestTimeInMilliSeconds = bestTimeInMilliSeconds;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setIsLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    public Level getMyLevel() {
        return myLevel;
    }

    public void setMyLevel(Level myLevel) {
        this.myLevel = myLevel;
    }

    /**
     * Booleans are written as YES or NO; myLevel is not written.
     */
    public String parseMeToXML() {
        String ret = "<OneGame>";
        ret += "<isLocked>" + ((this.isLocked) ? "YES" : "NO") + "</isLocked>";
        ret += "<bestTimeInMilliSeconds>" + this.bestTimeInMilliSeconds + "</bestTimeInMilliSeconds>";
        ret += "<numOfMoves>" + this.numOfMoves + "</numOfMoves>";
        ret += "<starsEarned>" + this.starsEarned + "</starsEarned>";
        ret += "<solvedGameMovesLeft>" + this.solvedGameMovesLeft + "</solvedGameMovesLeft>";
        ret += "<solvedGameTimeLeft>" + this.solvedGameTimeLeft + "</solvedGameTimeLeft>";
        ret += "<levelPast>" + ((this.levelPast) ? "YES" : "NO") + "</levelPast>";
        ret += "</OneGame>";
        return ret;
    }


}
