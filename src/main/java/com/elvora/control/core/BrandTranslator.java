/*
 * Builds a brand-name lookup table from an XML document and uses it to translate brand names into
 * one chosen language. parse() decodes the bytes, walks every Brand element's item elements, and
 * stores the lowercased English name as the key and the name in the requested language as the
 * value. translate() and translateAll() look names up without regard to case. They return the
 * input name when there is no non-empty translation. clear() drops the table, so lookups pass
 * names through unchanged until parse() runs again.
 */
package com.elvora.control.core;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import com.elvora.util.AppLogger;

public class BrandTranslator
{
        /**
         * Keys are lowercased English brand names. Values are the name in the parsed language, or
         * "" when a brand had no item in that language. The field is null after clear().
         */
        private Hashtable translations = new Hashtable();
        
        private AppLogger logger = null;
        
        private String language = "en";
        
public BrandTranslator()
{
        logger = AppLogger.getInstance();
}

public String translate(String brand)
{
        // The lookup ignores case on the English name: translate("SONY") reads key "sony". A
        // missing key or a stored "" returns brand unchanged. With a null or empty table, brand is
        // returned without being touched, so null passes through; otherwise a null brand throws.
        String result = brand;
        if (translations != null && translations.size() > 0)
        {
                String temp = (String) translations.get(brand.toLowerCase());
                if (temp != null && temp.length() > 0)
                {
                        result = temp;
                }
         }
         return result;
}

public void clear()
{
        if (translations != null)
        {
                translations.clear();
                // The table is set to null rather than just emptied, so translate() and
                // translateAll() pass names through until parse() builds a new table.
                translations = null;
         }
}

public void parse(byte[] data, String lang)
{
        language = lang;
        // clear() leaves no table, so an empty one is made here.
        translations = new Hashtable();
        // With null or empty data or a null lang, the method ends here with an empty table, so
        // every lookup returns its input.
        if (data != null && data.length > 0 && lang != null)
        {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                try
                {
                        // These features stop the parser from loading external entities that the
                        // document's DTD names. A parser that rejects them keeps its own defaults.
                        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                }
                catch (ParserConfigurationException unsupported)
                {
                        // parser does not support these features; keep its defaults
                }
                InputStreamReader isr = null;
                DocumentBuilder db = null;
                Document doc = null;
                try
                {
                        translations = new Hashtable();
                        db = dbf.newDocumentBuilder();
                        InputSource is = new InputSource();
                        // Java's "Unicode" charset is an alias of UTF-16, so a byte-order mark at
                        // the start of data decides the byte order.
                        isr = new InputStreamReader(new ByteArrayInputStream(data), "Unicode");
                        is.setCharacterStream(isr);
                        // A configuration, parse or I/O failure is thrown before any entry is
                        // added, so such a failure leaves the table empty.
                        doc = db.parse(is);
                        NodeList nodes;
                        NodeList items;
                        Element element;
                        String translation;
                        String english;
                        nodes = doc.getElementsByTagName("Brand");
                        for (int i = 0; i < nodes.getLength(); i++)
                        {
                                Element node = (Element) nodes.item(i);
                                // getElementsByTagName searches all descendants, so item elements
                                // nested at any depth under this Brand are counted.
                                items = node.getElementsByTagName("item");
                                translation = "";
                                english = "";
                                for (int j = 0; j < items.getLength(); j++)
                                {
                                        element = (Element) items.item(j);
                                        if (element != null)
                                        {
                                                String itemLang = element.getAttribute("lang");
                                                String name = element.getAttribute("name");
                                                // The "en" test comes first, so with lang "en" every
                                                // translation stays "" and lookups fall back to the
                                                // input name. If several items match lang, the last
                                                // one wins.
                                                if (itemLang.compareToIgnoreCase("en") == 0)
                                                {
                                                        english = name.toLowerCase();
                                                }
                                                else if (itemLang.compareToIgnoreCase(lang) == 0)
                                                {
                                                        logger.developer("##### Brand: " + itemLang + " - " + name);
                                                        translation = name;
                                                }
                                         }
                                 }
                                 // A Brand with no English item is skipped because there is no key
                                 // to store it under; getAttribute gives "" when the attribute is
                                 // missing.
                                 if (english != null && english.length() > 0)
                                 {
                                         // A repeated English name keeps its first translation.
                                         if (!translations.containsKey(english))
                                         {
                                                 translations.put(english, translation);
                                         }
                                 }
                         }
                 }
                 catch (ParserConfigurationException pce)
                 {
                         AppLogger.getInstance().error("XML parse error: " + pce.getMessage());
                  }
                  catch (SAXException se)
                  {
                          AppLogger.getInstance().error("Wrong XML file structure: " + se.getMessage());
                   }
                   catch (IOException ioe)
                   {
                            AppLogger.getInstance().error("I/O exeption: " + ioe.getMessage());
                    }
                    finally
                    {
                             // This runs whether or not parsing succeeded; an error while closing
                             // is only printed.
                             if (isr != null)
                             {
                                     try
                                     {
                                             isr.close();
                                     }
                                     catch (IOException closeError)
                                     {
                                             closeError.printStackTrace();
                                     }
                             }
                     }
         }
}

/**
 * Returns null for null input. With an empty table it returns the same array, otherwise a new one.
 * As in translate(), a stored "" is replaced by the original name.
 */
public String[] translateAll(String[] names)
{
        String[] result = null;
        if (names != null)
        {
                result = new String[names.length];
                if (translations != null && translations.size() > 0)
                {
                        // Each name is lowercased before lookup, so a null element throws. A name
                        // without a non-empty translation is copied through unchanged.
                        for (int i = 0; i < names.length; i++)
                        {
                                String temp = (String) translations.get(names[i].toLowerCase());
                                if (temp != null && temp.length() > 0)
                                {
                                        result[i] = temp;
                                }
                                else
                                {
                                        result[i] = names[i];
                                }
                         }
                 }
                else
                {
                        result = names;
                }
         }
         return result;
 }
}
