/*
 * Keeps one shared game state: six stages, the flat list of OneGame entries, multiplayer data and
 * the current selections. saveGame stores each stage and game as an XML string in two preference
 * lists. loadGame takes one of two paths. When either list is missing, it runs GameParser and
 * calls setLevel on the parser's current level to create games. Otherwise it rebuilds stages and
 * games from the saved strings and parses again only to bind levels to them.
 */
package com.norbetro.models;

import android.content.Context;

import com.norbetro.helpers.PreferencesManager;
import com.norbetro.parsers.GameComponentsParsers.OneGameParser;
import com.norbetro.parsers.GameComponentsParsers.StageParser;
import com.norbetro.parsers.GameParser;

import java.util.ArrayList;

public class Game {

    public static boolean IS_DIALOG_UP = false;
    private static Game ourInstance;
    public OneGame selectedGame;
    public Level selectedLevel;
    public int STARS = 25;
    public ArrayList<OneGame> games = new ArrayList<>();
    public ArrayList<Stage> stages = new ArrayList<>();
    public Multiplayer multiplayer;
    public int selectedStageindex;

    /**
     * Created lazily on the first call; the constructor adds no games, so games stays empty until
     * a load or a Level adds them.
     */
    public static Game getInstance() {
        if (ourInstance == null) {
            ourInstance = new Game();
        }
        return ourInstance;
    }

    private Game() {
        // Indexes start at 1, and Stage.isLocked maps index 1 to game 0.
        for (int i = 0; i < 6; i++) {
            stages.add(new Stage(i + 1));
        }
        this.multiplayer = new Multiplayer();
    }

    /**
     * Levels are not written, because OneGame's XML leaves out its level, so loadGame has to
     * rebuild them through GameParser.
     */
    public void saveGame(Context mContext) {

        ArrayList<String> stagesToSP = new ArrayList<>();
        for (Stage s : stages) {
            stagesToSP.add(s.parseMeToXML());
        }
        ArrayList<String> gamesToSP = new ArrayList<>();
        for (OneGame g : games) {
            gamesToSP.add(g.parseMeToXML());
        }
        PreferencesManager.getInstance(mContext).setStringList("game_stages", stagesToSP);
        PreferencesManager.getInstance(mContext).setStringList("game_games", gamesToSP);

    }

    public boolean loadGame(Context mContext) {
        boolean successfullLoading = false;
        if (!(PreferencesManager.getInstance(mContext).isContain("game_stages") && PreferencesManager.getInstance(mContext).isContain("game_games"))) {
            GameParser gp = new GameParser(mContext);
            try {
                gp.loadGame();
                if (gp.currentLevel != null) {
                    gp.currentLevel.setLevel();
                }
                // If no games were created, get(0) throws and the catch returns false.
                Game.getInstance().games.get(0).setIsLocked(false);
                successfullLoading = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // Starts true; each failed entry sets it false while the loop goes on with the rest.
            successfullLoading = true;

            // first we will load stages
            ArrayList<String> SPToStages = PreferencesManager.getInstance(mContext).getStringList("game_stages");
            StageParser sp = new StageParser(mContext);
            // Saved stages replace the six made in the constructor.
            Game.getInstance().stages.clear();
            for (String p : SPToStages) {
                try {
                    Game.getInstance().stages.add(sp.loadStage(p));
                } catch (Exception e) {
                    successfullLoading = false;
                    e.printStackTrace();
                }
            }

            // second we will load game
            ArrayList<String> SPToGames = PreferencesManager.getInstance(mContext).getStringList("game_games");
            OneGameParser ogp = new OneGameParser(mContext);
            Game.getInstance().games.clear();
            for (String p : SPToGames) {
                try {
                    Game.getInstance().games.add(ogp.loadOneGame(p));
                } catch (Exception e) {
                    successfullLoading = false;
                    e.printStackTrace();
                }
            }
            // third we will load current playing OneGame
            GameParser gp = new GameParser(mContext);
            try {
                gp.loadGame();
                if (gp.currentLevel != null) {
                    // Saved games carry no level, so this binds the parsed level to them instead
                    // of adding new games.
                    gp.currentLevel.setMeToOneGame();
                }
            } catch (Exception e) {
                e.printStackTrace();
                successfullLoading = false;
            }

        }

        return successfullLoading;

    }
}
