/*
 * Streams settings.xml with SAX, buffering the text between each start and end tag and passing the
 * element name and its trimmed text to Settings.putValue when the tag closes.
 */
package com.norbetro.parsers;

import android.content.Context;

import com.norbetro.models.Settings;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.ParserAdapter;

/**
 * Reads assets/settings.xml into Settings: every element under the root is one key and its text
 * the value.
 */
public class SettingsParser extends DefaultHandler {

    Context context;

    StringBuffer currentValue = null;

    public SettingsParser(Context context) {
        this.context = context;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes)
            throws SAXException {
        // Cleared at every start tag, so a value never carries text from an earlier sibling
        // element.
        currentValue = new StringBuffer();
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // The root is skipped; an element with children would store its last child's text, since
        // the buffer restarts at that child's start tag.
        if (!localName.equals("settings")) {
            Settings.getInstance(context).putValue(localName, currentValue.toString().trim());
        }
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        currentValue.append(ch, start, length);
    }

    /**
     * Reads the file from the app's assets; parse and I/O errors reach the caller.
     */
    public void loadSettings() throws Exception {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser sp = spf.newSAXParser();
        XMLReader xr = new ParserAdapter(sp.getParser());

        xr.setContentHandler(this);
        xr.parse(new InputSource(context.getAssets().open("settings.xml")));
    }
}
