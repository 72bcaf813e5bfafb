/*
 * Holds one key's settings and maps them to a single K element: five attributes, then the payload
 * section as nested content. load checks the current element's name, reads the attributes while
 * the parser still sits on the start tag, lets payload read its children, then steps one tag
 * further. save writes the same attributes and payload in the same order, so a saved key reads
 * back into the same fields. Both methods return false instead of throwing when the parser or
 * serializer fails.
 */
package com.elvora.actable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.elvora.util.AppLogger;

public class KeyDefinition implements XmlNode{            
	/**
	 * load assigns the NM attribute straight from getAttributeValue, so this becomes null when the
	 * element has no NM attribute.
	 */
	public String name = ""; 
    public int targetState;
    /**
     * Neither enabled nor keyId is written to or read from XML, so both keep their defaults after
     * load.
     */
    private boolean enabled = true;
    public boolean suppressIr;
    public int functionCode = 2;
    public int definedKeyCode = 0;
    
    public DataSection payload = new DataSection();
    
    /**
     * ModeDefinition.findKey compares against this value, so a lookup for -1 returns the first key
     * still at the default.
     */
    public int keyId = -1; // numerical key id, not xml attribute or node
    
    public static final String TAG = "K";
    
    public KeyDefinition() {
	}
	
    public void setEnabled(boolean enable){
    	enabled = enable;
    }
    public boolean getEnabled(){
    	return enabled;
    }
    
    
    @Override
    public boolean load(XmlPullParser xpp){
    	boolean xok = false;
		AppLogger.getInstance().developer(" ------ loading AcKey");
    	XmlHelper.expectStart(xpp, TAG);
		if(xpp.getName().equalsIgnoreCase(TAG)){
			try {
	        	this.name = xpp.getAttributeValue(null, "NM");                 
	        	this.targetState = XmlHelper.readInt(xpp, "ET");
	            this.suppressIr = XmlHelper.readBoolean(xpp, "SR");
	            this.functionCode = XmlHelper.readInt(xpp, "FU");
	            this.definedKeyCode = XmlHelper.readInt(xpp,"KR");
	            this.payload.load(xpp);
	        	
	    		AppLogger.getInstance().developer(" ###### AcKey: "+name+" - "+targetState+" - "+suppressIr+" - "+functionCode+" - "+definedKeyCode);

	            xpp.nextTag(); // consume end tag
			    xok=true;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
		else
    		AppLogger.getInstance().error(" @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ loading AcKey ERROR");
    	return xok;
    }
    @Override
    public boolean save(XmlSerializer xml){
		boolean xok = false;		
    	if(xml != null){
			try{
				xml.startTag(null, TAG);
				
	            xml.attribute(null, "NM", this.name);  
	            xml.attribute(null, "ET", Integer.toString(this.targetState));
	            // Booleans are written as the strings T and F.
	            xml.attribute(null, "SR", (this.suppressIr ? "T" : "F") );
	            xml.attribute(null, "FU", Integer.toString(this.functionCode));
	            xml.attribute(null, "KR", Integer.toString(this.definedKeyCode));

	            this.payload.save(xml);
	            
				xml.endTag(null, TAG);
				// Set only after the end tag is written; an exception leaves false, possibly after
				// part of the element was already emitted.
				xok = true;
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
