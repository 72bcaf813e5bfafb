/*
 * Loads two '#'-separated text assets into static lookup tables shared by every caller. The labels
 * asset fills a label-to-id map and an id-to-text map, where each id is the line number. The AC
 * keys asset fills a key-to-id map and an id-to-name map, where ids count only the usable lines.
 * load() must run before the lookups return real data; until then they return defaults such as -1,
 * 0, "" or the extended function name. Each load() clears all four maps before refilling them, so
 * a second call replaces the earlier content.
 */
package com.elvora.control.core;

import com.elvora.quicksetsdk.zte.R;
import com.elvora.util.AppLogger;
import com.elvora.util.FileUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class KeyLabelTable
{
        public static final int MAX_LABELS = 100;
        
        public static final int DEFAULT_LIMIT = 50;
        
        /**
         * Filled from the labels asset: id to the trimmed second field of that line.
         */
        private static Hashtable labelsById = new Hashtable();
        
        /**
         * Labels asset in reverse: lowercased first field to line id. A label repeated on a later
         * line is overwritten with that later id.
         */
        private static Hashtable idsByLabel = new Hashtable();
        
        /**
         * Filled from the AC keys asset: id to the trimmed first field.
         */
        private static Hashtable keysById = new Hashtable();
        
        /**
         * Trimmed second field of each AC key line to its id. If a second field repeats, the later
         * id replaces the earlier one here, while keysById keeps both ids.
         */
        private static Hashtable idsByKey = new Hashtable();
        
        /**
         * Stays "" until load() reads it from a string resource. getLabel() and getKey() return it
         * for positive ids they do not hold.
         */
        private static String extendedFunctionName =  "";
        
        
/**
 * Matching is exact and case-sensitive against the trimmed key. An unknown or null key gives 0,
 * whereas findKeyId() gives -1.
 */
public static int getKeyId(String key)
{
        if (idsByKey != null && key != null && idsByKey.containsKey(key))
        {
                return ((Integer) idsByKey.get(key)).intValue();
        }
        return 0;
}

/**
 * The value is lowercased to match the stored labels but is not trimmed, so "Power" finds "power"
 * while " power" does not. An unknown or null value gives -1.
 */
public static Integer findLabelId(String value)
{
        Integer result = new Integer(-1);
        if (value != null && idsByLabel != null)
        {
                if (idsByLabel.containsKey(value.toLowerCase()))
                {
                        result = (Integer) idsByLabel.get(value.toLowerCase());
                }
        }
        return result;
}

/**
 * Reverse scan of idsByLabel that returns the lowercased label key, not the display text held in
 * labelsById. An id with no label gives "".
 */
public static String labelOf(int id)
{
        String result = "";
        if (idsByLabel != null && idsByLabel.containsValue(new Integer(id)))
        {
                   for (java.util.Iterator e = idsByLabel.keySet().iterator(); e.hasNext();)
                   {
                            String kv = (String) e.next();
                            Integer x = (Integer) idsByLabel.get(kv);
                            if (x.intValue() == id)
                            {
                                        result = kv;
                                        break;
                            }
                   }
        }
        return result;
}



public static void load(android.content.Context ctx)
{
                // With no context the method returns before clearing, so the previously loaded
                // tables stay in place.
                if (ctx == null)
                {
                        return;
                }
                // All four maps are emptied first, so if either asset fails to open or read, its
                // part of the table stays empty.
                labelsById.clear();
                idsByLabel.clear();
                keysById.clear();
                idsByKey.clear();
                KeyLabelTable.extendedFunctionName = ctx.getResources().getString(R.string.ExtendedFunctionName);
                InputStream inTron = null;
                try
                {
                          inTron = ctx.getAssets().open(ctx.getResources().getString(R.string.labels));
                          if (inTron != null)
                          {
                                    // The whole asset is read to its end (available() and one read()
                                    // may give less). Lines are parsed only if a byte was read.
                                    byte[] data = FileUtils.readStreamBytes(inTron);
                                    if (data.length > 0)
                                    {
                                            // The bytes are decoded with the platform's default
                                            // charset.
                                            String sData = new String(data);
                                            String[] outron = sData.split("\n");
                                            if (outron != null)
                                            {
                                                      // The id is the 1-based line number, so the third
                                                      // line gets id 3. The label field is lowercased and
                                                      // the text field trimmed. A line without '#' (a blank
                                                      // line, say) gets no label but still takes its id.
                                                      int lineId = 1;
                                                      for (int k = 0; k < outron.length; k++)
                                                      {
                                                                String olabel = outron[k];
                                                                // split("#") drops trailing empty fields, so a line
                                                                // such as "power#" yields one field and gets no
                                                                // label. With "\r\n" line endings the '\r' lands in
                                                                // the second field, which trim() then removes.
                                                                String[] labels = olabel.split("#");
                                                                if (labels.length >= 2)
                                                                {
                                                                          idsByLabel.put(labels[0].toLowerCase(), new Integer(lineId));
                                                                          labelsById.put(new Integer(lineId), labels[1].trim());
                                                                }
                                                                lineId++;
                                                      }
                                             }
                                     }
                         }
                 }
                 catch (FileNotFoundException e)
                 {
                           AppLogger.getInstance().error("Resource not found for outrons ");
                  }
                  catch (IOException e)
                  {
                           AppLogger.getInstance().error("Error on reading outrons...");
                   }
                   finally
                   {
                            if (inTron != null)
                            {
                                    try
                                    {
                                              inTron.close();
                                    }
                                    catch (IOException closeError)
                                    {
                                              closeError.printStackTrace();
                                    }
                                    inTron = null;
                            }
                    }
                    // The AC keys asset is read the same way, but its fields are used differently.
                    inTron = null;
                    try
                    {
                            inTron = ctx.getAssets().open(ctx.getResources().getString(R.string.ACKeys));
                            if (inTron != null)
                            {
                                    byte[] data = FileUtils.readStreamBytes(inTron);
                                    if (data.length > 0)
                                    {
                                            String sData = new String(data);
                                            String[] keys = sData.split("\n");
                                            if (keys != null)
                                            {
                                                    // Unlike label ids, index grows only for lines with
                                                    // at least two fields. For example, lines
                                                    // "Power#PWR", "" and "Mode#MD" give PWR→1 and MD→2.
                                                    int index = 1;
                                                    for (String key : keys)
                                                    {
                                                              if (key != null)
                                                              {
                                                                        // Every line is logged, including blank lines and
                                                                        // lines that are skipped.
                                                                        AppLogger.getInstance().developer("AirCon Key: " + key);
                                                                        String[] labels = key.split("#");
                                                                        if (labels != null && labels.length >= 2)
                                                                        {
                                                                                    AppLogger.getInstance().developer("Intron - Label: " + index + " = " + labels[0] + " - " + labels[1]);
                                                                                    idsByKey.put(labels[1].trim(), new Integer(index));
                                                                                    keysById.put(new Integer(index), labels[0].trim());
                                                                                    index++;
                                                                         }
                                                               }
                                                     }
                                            }
                                    }
                            }
                    }
                    catch (FileNotFoundException e)
                    {
                            AppLogger.getInstance().error("Resource not found for outrons ");
                     }
                     catch (IOException e)
                     {
                            AppLogger.getInstance().error("Error on reading outrons...");
                      }
                      finally
                      {
                             if (inTron != null)
                             {
                                      try
                                      {
                                               inTron.close();
                                      }
                                      catch (IOException closeError)
                                      {
                                               closeError.printStackTrace();
                                      }
                                      inTron = null;
                              }
                      }
}


/**
 * Same lookup as getKeyId() but returns -1 instead of 0 when the key is unknown.
 */
public static Integer findKeyId(String key)
{
        Integer result = new Integer(-1);
        if (key != null && idsByKey != null)
        {
                if (idsByKey.containsKey(key))
                {
                         result = ((Integer) idsByKey.get(key));
                 }
         }
         return result;
 }

/**
 * Reverse scan of idsByKey that returns the stored second field. An id whose key was overwritten
 * by a later duplicate gives "".
 */
public static String keyNameOf(int id)
{
        String result = "";
        if (idsByKey != null && idsByKey.containsValue(new Integer(id)))
        {
                for (java.util.Iterator e = idsByKey.keySet().iterator(); e.hasNext();)
                {
                        String kv = (String) e.next();
                        Integer x = (Integer) idsByKey.get(kv);
                        if (x.intValue() == id)
                        {
                                    result = kv;
                                    break;
                         }
                 }
         }
         return result;
}


public static String getLabel(int labelId)
{
String result = "";
// A loaded id of 1 or more returns its text. Any other positive id returns extendedFunctionName;
// this covers an id not yet loaded and the id of a line without '#'. Zero or a negative id gives
// "".
if (labelsById != null && labelId >= 1 && labelsById.containsKey(new Integer(labelId)))
{
        result = (String) labelsById.get(new Integer(labelId));
}
else if (labelId > 0)
{
        result = extendedFunctionName;
}
return result;
}


/**
 * Same rule as getLabel(), but for AC key ids.
 */
public static String getKey(int keyId)
{
        String result = "";
        if (keysById != null && keyId >= 1 && keysById.containsKey(new Integer(keyId)))
        {
                result = (String) keysById.get(new Integer(keyId));
         }
         else if (keyId > 0)
         {
                 result = extendedFunctionName;
         }
         return result;
}
}
