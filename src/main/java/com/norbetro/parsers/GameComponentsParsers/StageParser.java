/*
 * Parses one stage record from an XML string with SAX, building the Stage in the element callbacks
 * and returning it from loadStage. Each start tag clears the text buffer, characters appends to it
 * and each end tag reads it, so a value is the text seen since the latest start tag.
 */
package com.norbetro.parsers.GameComponentsParsers;

import android.content.Context;

import com.norbetro.models.Stage;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

/**
 * Reads back a stage written by Stage.parseMeToXML.
 */
public class StageParser extends DefaultHandler {

    Context context;

    StringBuffer currentValue = null;
    Stage stage;

    public StageParser(Context context) {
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
        // "index" opens a new stage record; the other elements fill it in
        if (localName.equals("index")) {
            // A new Stage is made only here, so isLocked and needToUnlock must come after index;
            // the text is not trimmed, so it must be the bare number.
            stage = new Stage(Integer.valueOf(currentValue.toString()));
        } else if (localName.equals("isLocked")) {
            // Only the exact text YES locks the stage; anything else, including lowercase yes,
            // leaves it unlocked.
            stage.setIsLocked(currentValue.toString().equals("YES"));
        } else if (localName.equals("needToUnlock")) {
            stage.setNeedToUnlock(Integer.valueOf(currentValue.toString()));
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        currentValue.append(ch, start, length);
    }

    public Stage loadStage(String input) throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        XMLReader xr = new ParserAdapter(sp.getParser());

        xr.setContentHandler(this);
        InputSource inputSource = new InputSource(new ByteArrayInputStream(input.getBytes(Charset.forName("UTF-8"))));
        inputSource.setEncoding("UTF-8");

        xr.parse(inputSource);
        // If the input holds several index elements, the last stage built is returned.
        return stage;
    }
}
