package com.elvora.actable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * List of frames stored under the FML tag; each FM child is built by newElement as a DataFrame.
 */
public class FrameList extends ArrayList implements ElementFactory{
	private static final long serialVersionUID = 1L;
	public static final String TAG = "FML";   

	public FrameList() {
		
	}
	@Override
	public XmlNode newElement(){
		return new DataFrame(); // Creates new DataFrame (an AcFrame with its bits) for ElementFactory interface
	}
	public boolean load( XmlPullParser xpp){
		boolean success = false;
    	XmlHelper.expectStart(xpp, TAG);
    	if(xpp.getName().equalsIgnoreCase(TAG)){ // else error
    		// Parsed frames are appended to any already held. A null result adds nothing, yet load
    		// still reports success once the FML start tag matched.
    		List loadedFrames = XmlHelper.readList(xpp, TAG, AcFrame.frameTag, this);
    		if(loadedFrames != null)this.addAll( loadedFrames );
    		success = true;
    	}
    	return success;
	}
	public boolean save( XmlSerializer xml){
		boolean xok = false;
		if(xml != null){
			try{
				xml.startTag(null, TAG);
					// The result is writeList's; it stays false when xml is null or the serializer
					// throws.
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
