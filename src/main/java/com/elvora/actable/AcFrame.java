/*
 * Maps one FM XML element to an AcFrame and back. load reads the BC, SY, EI, RP and TG attributes
 * into the fields and moves the parser on, and save writes the same attributes under the same
 * names.
 */
package com.elvora.actable;

import com.elvora.util.AppLogger;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * One FM element: its bit count, the indexes of its lead-in segment and frame ending, a repeat flag
 * and the bits toggled on every other send (targets).
 */
public class AcFrame implements XmlNode{

	public static final String 	frameTag 		= "FM";
	
	/**
	 * Holds the TG attribute after it is split, and is joined again on save.
	 */
	public ArrayList 		targets 			= new  ArrayList ();
	public int				bitCount			= 0;
	public int				leadInIndex			= 0;
	public int				endingIndex			= 0;

	public boolean			repeat 				= false;
	
	@Override
	public boolean load (XmlPullParser in){
	
		AppLogger.getInstance().developer(" ------ loading AcFrame...");
		
		// If the current tag is not FM, load returns false without reading anything.
		XmlHelper.expectStart(in, frameTag);
		if (in.getName().equalsIgnoreCase(frameTag)){
			try{

				bitCount		=	XmlHelper.readInt(in, "BC");
				leadInIndex		=	XmlHelper.readInt(in, "SY");
				endingIndex		=	XmlHelper.readInt(in, "EI");
				this.repeat		=	XmlHelper.readBoolean(in, "RP");
				// The cast requires splitList to return an ArrayList; any other List type throws
				// ClassCastException.
				this.targets	=	(ArrayList)XmlHelper.splitList(in.getAttributeValue(null, "TG"));

				// Moves the parser to the next start or end tag after FM's start.
				in.nextTag();
			}
			catch(XmlPullParserException ex){
				ex.printStackTrace();
				return false;
			}
			catch(IOException ex){
				ex.printStackTrace();
				return false;
			}
			
		}
		else {
			AppLogger.getInstance().developer(" @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ loading AcFrame ERROR");
			return false;
		}
		
		return true;
		
	}
	
	@Override
	public boolean save (XmlSerializer out){

		// A null serializer returns false before anything is written.
		if (out == null)	return false;
		
		try {

			out.startTag(null, frameTag);
			
			out.attribute(null, "BC", Integer.toString(this.bitCount));	        		
			out.attribute(null, "SY", Integer.toString(this.leadInIndex));	        		
			out.attribute(null, "EI", Integer.toString(this.endingIndex));	        		

			// RP is written as "T" or "F". The attribute names match those read in load.
			out.attribute(null, "RP", (this.repeat)?"T":"F");	        		
			out.attribute(null, "TG", XmlHelper.joinList(this.targets));

			// Any of the caught exceptions returns false, possibly after part of the element was
			// written.
			out.endTag(null, frameTag);
		} 
		catch (IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		} 
		catch (IllegalStateException e) {
			e.printStackTrace();
			return false;
		} 
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}
               		
		return true;		
	}
	
}
