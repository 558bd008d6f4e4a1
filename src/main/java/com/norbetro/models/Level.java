/*
 * Turns a row count, column count, difficulty and level count into board size, pair count, gold,
 * silver and bronze times and a starting move value, and adds that many OneGame entries to Game's
 * shared list. The constructor and setLevel, which is used after a parser fills the fields, both
 * compute the values and append new games. setMeToOneGame computes them and binds this level to
 * games already loaded instead. Games are added with the index counting down, so a level's first
 * game gets the most moves.
 */
package com.norbetro.models;

import java.util.ArrayList;

/**
 * This class is intended for level making. Based on what would be level intended to be parameters
 * its constructor is able to build as much games (as much is levels property) in array of OneGame class
 */
public class Level {

    int row;
    int col;
    float difficulty;
    int size;
    int pairs;
    int levels;

    int goldTime;
    int silverTime;
    int bronzeTime;
    float startNumberOfMoves;

    public Level(int row, int col, int difficulty, int levels) {
        this.row = row;
        this.col = col;
        this.difficulty = difficulty;
        this.levels = levels;
        this.size = col * row;
        // Integer division: a 3 by 5 board gives 7 pairs.
        this.pairs = this.size / 2;
        // Order matters here, since silver is derived from goldTime and bronze from silverTime.
        // For 4 rows, 4 columns and difficulty 2: size 16, gold (int)59.2 = 59, silver (int)76.7 =
        // 76, bronze (int)106.4 = 106.
        this.goldTime = calculateGoldTime();
        this.silverTime = calculateSilverTime();
        this.bronzeTime = calculateBronzeTime();
        this.startNumberOfMoves = this.calculateStartNumberOfMouves();
        // With a start value of 19.2 and 3 levels, the games get 23, 21 and 19 moves, in that
        // order.
        for (int i = this.levels - 1; i >= 0; i--) {
            Game.getInstance().games.add(new OneGame(this.calculateNumberOfMovesByIndex(i), this, true));
        }
    }

    /**
     * Leaves all fields at zero for a parser to fill through the setters before setLevel or
     * setMeToOneGame is called.
     */
    public Level() {

    }

    /**
     * Returns false if a step throws; games appended before the throw stay in the list.
     */
    public boolean setLevel() {
        boolean succes = false;
        try {
            this.size = col * row;
            this.pairs = this.size / 2;
            this.goldTime = this.calculateGoldTime();
            this.silverTime = this.calculateSilverTime();
            this.bronzeTime = this.calculateBronzeTime();
            this.startNumberOfMoves = this.calculateStartNumberOfMouves();
            for (int i = this.levels - 1; i >= 0; i--) {
                Game.getInstance().games.add(new OneGame(this.calculateNumberOfMovesByIndex(i), this, true));
            }
            succes = true;
        } catch (Exception e) {
            succes = false;
        }

        return succes;
    }

    public void setMeToOneGame() {
        this.size = col * row;
        this.pairs = this.size / 2;
        this.goldTime = this.calculateGoldTime();
        this.silverTime = this.calculateSilverTime();
        this.bronzeTime = this.calculateBronzeTime();
        this.startNumberOfMoves = this.calculateStartNumberOfMouves();
        int index = 0;
        // Levels come in the order of their games, so this level's games start at the first game
        // that no level before it has taken; for example, after levels of 1, 2 and 3 games, the
        // games from 6 on.
        while (Game.getInstance().games.get(index).getMyLevel() != null) {
            index++;
        }
        // Binds as many following games as the levels field says; if the list runs short, get
        // throws IndexOutOfBoundsException.
        for (int i = this.levels - 1; i >= 0; i--) {

            Game.getInstance().games.get(index++).setMyLevel(this);
        }
    }

    public int calculateNumberOfMovesByIndex(int i) {
        // Adding 0.5 before the cast rounds to the nearest whole number; each index step adds a
        // tenth of the start value.
        return (int) (0.5f + startNumberOfMoves * (1 + ((float) (i)) / 10f));
    }

    public int calculateGoldTime() {
        return (int) (this.difficulty * this.size * 1.85f);
    }

    public int calculateSilverTime() {

        return (int) (this.goldTime * 1.3f);
    }

    public int calculateBronzeTime() {
        return (int) ((this.silverTime * 1.4f));
    }

    /**
     * Reads size and difficulty, so size must be set first.
     */
    public float calculateStartNumberOfMouves() {
        return this.size * this.difficulty * 0.6f;
    }

    /**
     * Writes every field, including the derived ones, as one Level element; floats appear in
     * Java's form, such as 2.0.
     */
    public String parseMeToXML() {
        String ret = "";
        ret += "<Level>";
        ret += "<row>" + this.row + "</row>";
        ret += "<col>" + this.col + "</col>";
        ret += "<difficulty>" + this.difficulty + "</difficulty>";
        ret += "<size>" + this.size + "</size>";
        ret += "<pairs>" + this.pairs + "</pairs>";
        ret += "<levels>" + this.levels + "</levels>";
        ret += "<goldTime>" + this.goldTime + "</goldTime>";
        ret += "<silverTime>" + this.silverTime + "</silverTime>";
        ret += "<bronzeTime>" + this.bronzeTime + "</bronzeTime>";
        ret += "<startNumberOfMoves>" + this.startNumberOfMoves + "</startNumberOfMoves>";
        ret += "</Level>";
        return ret;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public float getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(float difficulty) {
        this.difficulty = difficulty;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getPairs() {
        return pairs;
    }

    public void setPairs(int pairs) {
        this.pairs = pairs;
    }

    public int getLevels() {
        return levels;
    }

    public void setLevels(int levels) {
        this.levels = levels;
    }

    public int getGoldTime() {
        return goldTime;
    }

    public void setGoldTime(int goldTime) {
        this.goldTime = goldTime;
    }

    public int getSilverTime() {
        return silverTime;
    }

    public void setSilverTime(int silverTime) {
        this.silverTime = silverTime;
    }

    public int getBronzeTime() {
        return bronzeTime;
    }

    public void setBronzeTime(int bronzeTime) {
        this.bronzeTime = bronzeTime;
    }

    public float getStartNumberOfMoves() {
        return startNumberOfMoves;
    }

    public void setStartNumberOfMoves(int startNumberOfMoves) {
        this.startNumberOfMoves = startNumberOfMoves;
    }
}
