/*
 * Turns an XML stream into a JSONObject tree using an XmlPull parser and a stack of objects for
 * the open elements. parse drives the events: a start tag adds an object for the element, with
 * attributes as string keys, under its parent and pushes it. Text builds up in textInProgress, and
 * an end tag stores that text under "text" and pops the object. parse closes the stream and
 * returns the bottom object, whose keys are the children of the document's root element.
 */
package com.ralleZa.TaipeiBusLibrary;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class xmlreader
{

    /**
     * The bottom entry is the object that parse returns; the last entry is the element currently
     * open.
     */
    ArrayList<JSONObject> dictionaryStack;
    /**
     * Text seen since the last start tag or end tag, cleared at both; e.g. for <a>x<b/>y</a>, only
     * "y" is stored as a's "text".
     */
    String textInProgress;

    public xmlreader()
    {
    }

    void didStartTag(XmlPullParser parser)
    {
        try
        {
            String elementName = parser.getName();
            JSONObject parentDict = dictionaryStack.get(dictionaryStack.size() - 1);
            JSONObject childDict = new JSONObject();
            for(int i = 0; i < parser.getAttributeCount(); i++)
            {
                String k = parser.getAttributeName(i);
                String v = parser.getAttributeValue(i);
                childDict.put(k, v);
            }

            // Repeated elements with the same name, or an element named as an attribute already read, are
            // collected into an array
            if(parentDict.has(elementName))
            {
                JSONArray array;
                try
                {
                    array = parentDict.getJSONArray(elementName);
                }
                catch(Exception e)
                {
                    array = new JSONArray();
                    array.put(parentDict.get(elementName));
                    parentDict.put(elementName, array);
                }
                array.put(childDict);
            } else
            {
                // The first occurrence is stored as a plain object; e.g. <s id="1">x</s><s
                // id="2"/> ends as s: [{"id":"1","text":"x"},{"id":"2"}].
                parentDict.put(elementName, childDict);
            }
            dictionaryStack.add(childDict);
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    void didEndTag(XmlPullParser parser)
    {
        try
        {
            JSONObject dictInProgress = dictionaryStack.get(dictionaryStack.size() - 1);
            // Empty text adds no key, so an element without text holds only its attributes and
            // children.
            if(textInProgress.length() > 0)
                dictInProgress.put("text", textInProgress);
            dictionaryStack.remove(dictionaryStack.size() - 1);
            textInProgress = "";
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    void foundText(XmlPullParser parser)
    {
        String s = parser.getText();
        // Strip leading newlines
        while(s.startsWith("\n"))
            s = s.substring(1);
        // Only '\n' is stripped; spaces, tabs and '\r' remain, so indentation before a closing tag
        // becomes part of that element's "text".
        textInProgress = textInProgress + s;
    }

    public JSONObject parse(InputStream in)
        throws XmlPullParserException, IOException
    {
        JSONObject result;
        try
        {
            textInProgress = "";
            dictionaryStack = new ArrayList<JSONObject>();
            JSONObject root = new JSONObject();
            dictionaryStack.add(root);
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, prefixes stay in names, so <soap:Body> becomes the key
            // "soap:Body".
            parser.setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", false);
            parser.setInput(in, null);
            // Moves to the root element's start tag without calling didStartTag, so the root's
            // attributes are not recorded and its children land directly on root; the root's end
            // tag later pops root itself.
            parser.nextTag();
            for(boolean run = true; run;)
            {
                int event = parser.next();
                if(event == XmlPullParser.END_DOCUMENT)
                {
                    run = false;
                    continue;
                }
                switch(event)
                {
                default:
                    break;

                case XmlPullParser.START_TAG:
                    textInProgress = "";
                    didStartTag(parser);
                    break;

                case XmlPullParser.END_TAG:
                    didEndTag(parser);
                    break;

                case XmlPullParser.TEXT:
                    foundText(parser);
                    break;
                }
            }

            result = root;
        }
        finally
        {
            // The stream is closed here even when parsing throws, so callers hand it over and must
            // not reuse it.
            in.close();
        }
        return result;
    }
}
