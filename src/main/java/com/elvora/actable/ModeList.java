/*
 * Keeps ModeDefinition objects in order and stores them as one AML element. newElement supplies
 * the empty ModeDefinition that XmlHelper.readList fills for each AM child, and load and save
 * follow the same pattern as KeyDefinitionList.
 */
package com.elvora.actable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import com.elvora.util.AppLogger;

public class ModeList extends ArrayList<ModeDefinition> implements ElementFactory{
	private static final long serialVersionUID = 1L;
	
	public static final String TAG = "AML";
	
	public ModeList() {
		
	}
	@Override
	public XmlNode newElement(){
		return new ModeDefinition(); // Creates new ModeDefinition for ElementFactory interface
	}
	public boolean load( XmlPullParser xpp){
		boolean success = false;
		AppLogger.getInstance().developer(" ------ loading AcModes...");
    	XmlHelper.expectStart(xpp, TAG);
    	if(xpp.getName().equalsIgnoreCase(TAG)){ // else error
			AppLogger.getInstance().developer(" ------ loading AcModes:");
    		List loadedModes = XmlHelper.readList(xpp, TAG, ModeDefinition.TAG, this);
    		// Appends rather than replaces, so loading into a non-empty list keeps the earlier
    		// modes; success is true whenever the tag name matched.
    		if(loadedModes != null)this.addAll( loadedModes );
    		success = true;
    	}
    	return success;
	}
	public boolean save( XmlSerializer xml){
		boolean xok = false;
		if(xml != null){
			try{
				xml.startTag(null, TAG);
					// Only writeList's outcome is returned; a throw from startTag leaves false.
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
