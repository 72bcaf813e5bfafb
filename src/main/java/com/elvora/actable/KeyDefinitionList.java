/*
 * Keeps KeyDefinition objects in order and stores them as one KL element whose K children are read
 * by XmlHelper.readList, which uses newElement to create each empty key it fills.
 */
package com.elvora.actable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class KeyDefinitionList extends ArrayList<KeyDefinition> implements ElementFactory{              
	private static final long serialVersionUID = 1L;
	public static final String TAG = "KL";
	
	@Override
	public XmlNode newElement(){
		return new KeyDefinition(); // Creates new KeyDefinition for ElementFactory interface
	}
	public boolean load( XmlPullParser xpp){
		boolean success = false;
    	XmlHelper.expectStart(xpp, TAG);
    	if(xpp.getName().equalsIgnoreCase(TAG)){ // else error
    		List loadedKeys = XmlHelper.readList(xpp, TAG, KeyDefinition.TAG, this);
    		// Loaded keys are appended to any already present, and a null result from readList
    		// still reports success.
    		if(loadedKeys != null)this.addAll( loadedKeys );
    		success = true;
    	}
    	return success;
	}
	public boolean save( XmlSerializer xml){
		boolean xok = false;
		if(xml != null){
			try{
				xml.startTag(null, TAG);
					// The result is writeList's; it stays false if startTag throws.
					xok = XmlHelper.writeList(xml, this);
				xml.endTag(null, TAG);

			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		return xok;
	}
}
