/*
 * Streams the level file with SAX: index and needToUnlock write into the Game singleton's stage
 * list, while row, col, difficulty and levels fill the Level being read. Each Level start tag
 * closes the previous Level. Whether a closed Level creates games or attaches to restored ones is
 * decided once, in loadGame, from whether the games list is already filled.
 */
package com.norbetro.parsers;

import android.content.Context;

import com.norbetro.models.Game;
import com.norbetro.models.Level;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

/**
 * Reads assets/game.xml: the stars each stage needs and the levels in the order of their games.
 * Each level is finished when the next one opens: it builds its games on a fresh start, or is
 * given to the games already restored. The last one is left in currentLevel for Game.loadGame.
 */
public class GameParser extends DefaultHandler {

    Context context;

    StringBuffer currentValue = null;
    public Level currentLevel;
    boolean gamesRestored;
    /**
     * 1-based stage number from the latest index element, used by the needToUnlock that follows
     * it.
     */
    int stageIndex;

    public GameParser(Context context) {
        this.context = context;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        currentValue = new StringBuffer();
        if (localName.equals("Level")) {
            // The first Level has no predecessor to finish.
            if (currentLevel != null) {
                if (gamesRestored) {
                    currentLevel.setMeToOneGame();
                } else {
                    currentLevel.setLevel();
                }
            }
            currentLevel = new Level();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        String value = currentValue.toString().trim();
        if (localName.equals("index")) {
            stageIndex = Integer.valueOf(value);
        } else if (localName.equals("needToUnlock")) {
            // Stage 1 is list entry 0; the stages list must already hold an entry for every index
            // in the file.
            Game.getInstance().stages.get(stageIndex - 1).setNeedToUnlock(Integer.valueOf(value));
        } else if (localName.equals("row")) {
            currentLevel.setRow(Integer.valueOf(value));
        } else if (localName.equals("col")) {
            currentLevel.setCol(Integer.valueOf(value));
        } else if (localName.equals("difficulty")) {
            currentLevel.setDifficulty(Float.valueOf(value));
        } else if (localName.equals("levels")) {
            currentLevel.setLevels(Integer.valueOf(value));
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        currentValue.append(ch, start, length);
    }

    public void loadGame() throws Exception {
        // Read before parsing, so every Level in one run takes the same branch.
        gamesRestored = !Game.getInstance().games.isEmpty();

        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        XMLReader xr = new ParserAdapter(sp.getParser());

        xr.setContentHandler(this);
        // Runs the callbacks on this handler synchronously; loadGame returns once the whole file
        // is read.
        xr.parse(new InputSource(context.getAssets().open("game.xml")));
    }
}
