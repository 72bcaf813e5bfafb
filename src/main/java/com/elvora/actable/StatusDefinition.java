/*
 * Pairs a DataSection of metadata with a KeywordEntry state and stores both inside one SU element,
 * meta first and state second. load reads them in that same order because the pull parser only
 * moves forward. revision is neither saved nor loaded, so it keeps its value across a save and
 * reload.
 */
package com.elvora.actable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.elvora.util.AppLogger;

public class StatusDefinition implements XmlNode{
	public KeywordEntry state = new KeywordEntry();
	public DataSection meta = new DataSection();
	public int revision = 0;
	
	public static final String TAG = "SU";  
	
	public StatusDefinition() {
	  
	}
	@Override
	public boolean load(XmlPullParser xpp){
    	boolean xok = false;
		AppLogger.getInstance().developer(" ----- loading AcStatus");
    	XmlHelper.expectStart(xpp, TAG);
    	if(xpp.getName().equalsIgnoreCase(TAG)){
			try {
		    	// A parse or IO failure returns false, and meta may already be filled by then.
		    	this.meta.load(xpp); 
		    	this.state.load(xpp);
	            xpp.nextTag(); // consume end tag
				xok=true;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
		else
    		AppLogger.getInstance().error(" @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ loading AcStatus ERROR");
    	return xok;
	}

	@Override
	public boolean save(XmlSerializer xml){
		boolean xok = false;
    	if(xml != null){
			try{
				xml.startTag(null, TAG);
					// Written in the order load reads them back.
					this.meta.save(xml);      
					this.state.save(xml);
				xml.endTag(null, TAG);
				xok=true;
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
