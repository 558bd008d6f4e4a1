/*
 * Turns one XML string into a single OneGame by running this object as a SAX content handler.
 * startElement clears a text buffer, characters fills it, and endElement copies the buffered text
 * into the field named by the closing element. The isLocked element creates the record, so it must
 * close before any other field element. loadOneGame drives the parse and returns the record built.
 */
package com.norbetro.parsers.GameComponentsParsers;

import android.content.Context;

import com.norbetro.models.OneGame;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

public class OneGameParser extends DefaultHandler{

    Context context;

    /**
     * Reset at each opening tag, so it holds only text read since the most recent start element.
     */
    StringBuffer currentValue = null;
    /**
     * Replaced at every isLocked, so with several records only the last one is returned.
     */
    OneGame oneGame;

    public OneGameParser(Context context) {
        this.context = context;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        currentValue = new StringBuffer();
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // "isLocked" opens a new game record; the other elements fill it in
        if (localName.equals("isLocked")) {
            oneGame = new OneGame();
            // Only the exact text "YES" yields true; "yes" or empty text yields false.
            oneGame.setIsLocked(currentValue.toString().equals("YES"));
        } else if (localName.equalsIgnoreCase("bestTimeInMilliSeconds")) {
            // Integer.valueOf throws NumberFormatException on padded or non-numeric text such as "
            // 120", which aborts the whole parse.
            oneGame.setBestTimeInMilliSeconds(Integer.valueOf(currentValue.toString()));
        } else if (localName.equalsIgnoreCase("numOfMoves")) {
            oneGame.setNumOfMoves(Integer.valueOf(currentValue.toString()));
        } else if (localName.equalsIgnoreCase("starsEarned")) {
            oneGame.setStarsEarned(Integer.valueOf(currentValue.toString()));
        } else if (localName.equalsIgnoreCase("levelPast")) {
            oneGame.setLevelPast(currentValue.toString().equals("YES"));
        }
        else if (localName.equalsIgnoreCase("solvedGameMovesLeft")) {
            oneGame.setSolvedGameMovesLeft(Integer.valueOf(currentValue.toString()));
        }
        else if (localName.equalsIgnoreCase("solvedGameTimeLeft")) {
            oneGame.setSolvedGameTimeLeft(Long.valueOf(currentValue.toString()));
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may split one element's text across several calls, so chunks are appended rather
        // than assigned.
        currentValue.append(ch, start, length);
    }

    public OneGame loadOneGame(String input) throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        // ParserAdapter exposes the SAX1 parser as an XMLReader that reports to this handler.
        XMLReader xr = new ParserAdapter(sp.getParser());

        xr.setContentHandler(this);
        InputStream is = new ByteArrayInputStream(
                input.getBytes(Charset.forName("UTF-8"))
        );
        InputSource inputSource = new InputSource(is);
        inputSource.setEncoding("UTF-8");

        xr.parse(inputSource);
        // Null when no isLocked element was seen.
        return oneGame;
    }


}
