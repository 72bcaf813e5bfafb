/*
 * Holds the pulses of one BT element, read from and written to its PT attribute as comma-separated
 * tokens such as M12,S5. load builds a Pulse from each token and then advances the parser to the
 * next tag; save writes each token back followed by a comma.
 */
package com.elvora.actable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.elvora.util.AppLogger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class PulseTable implements XmlNode {
    public static final String TAG_NAME ="BT";
    public List<Pulse> pulses;

    public PulseTable() {
		super();
		pulses = new ArrayList<Pulse>();
	}

	@Override
	public boolean load(XmlPullParser parser) {
        XmlHelper.expectStart(parser, TAG_NAME);		
		boolean result = false;
		
		AppLogger.getInstance().developer("--------- loading Bit: ");
		if(parser != null && parser.getName().equalsIgnoreCase(TAG_NAME)) {
			try {
				String pulseText = parser.getAttributeValue(null,"PT");
				if(pulseText != null && pulseText.length() > 0){
					String[] pulseArray = pulseText.split(",");
					if(pulseArray!=null) {
						
						for(String thisPulse: pulseArray) {
							// Tokens shorter than two characters are skipped, because Pulse needs
							// a letter followed by a count. A non-numeric count still throws
							// NumberFormatException out of load, since only parser and I/O
							// exceptions are caught.
							if(thisPulse != null && thisPulse.length() >= 2){
								Pulse next = new Pulse(this, thisPulse);
								pulses.add(next);							
							}
						}
					}
				}
				
				parser.nextTag();
				result = true;
				
			} catch (XmlPullParserException e) {
					e.printStackTrace();
			} catch (IOException e) {
					e.printStackTrace();
			} 
		} else {
				AppLogger.getInstance().error(" @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ loading Bit ERROR");
		}
		return result;
	}

	@Override
	public boolean save(XmlSerializer serializer) {
		if(serializer != null){
			try {
				serializer.startTag(null, TAG_NAME);
				StringBuilder pulsesBuilder = new StringBuilder();
				for(Pulse next : this.pulses) {
					pulsesBuilder.append(next.toString());
					// The trailing comma this leaves is harmless on reload, because split drops
					// trailing empty strings.
					pulsesBuilder.append(",");
				}
				serializer.attribute(null, "PT", pulsesBuilder.toString());							
				serializer.endTag(null, TAG_NAME);				
				return true;
				
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
}
