/*
 * Groups controls under one mode and turns a key press into table state changes and outgoing data
 * frames. sendKey finds every control holding the key and takes its status text. It then applies
 * the state modifier of that control's table, which moves other tables to new states. Finally it
 * runs each data frame of the table through processData, applying the modifier's reactions before
 * and after. The modifier and table from the last key stay in this instance, so a later
 * retrieveFrames call can build the frames to send. Tables and frames come from the static
 * AcDescriptor.sharedData, shared with every mode.
 */
package com.elvora.actable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import com.elvora.util.AppLogger;

public class ModeDefinition implements XmlNode{    
	
	public int type = 1;
	public ControlList controls = new ControlList();
	public String name = null;
	public boolean defaultMode = false;
	public boolean ignoreTouch = false;

	private AcBehavior currentModifier = null;    // Modifier associated with current state of table
	private AcTable lastKeyTable = null;                      // Table of the last sent key
	
	public static final String TAG = "AM"; // mode tag
	
	public ModeDefinition() {
	}
	private AcBehavior getCurrentModifier(){
		return currentModifier;
	}
	/**
	 * Static, so one flag serves all modes; it starts true and sendKey flips it after each key, so
	 * frames retrieved after the first key are not toggled, those after the second are, and so on.
	 */
	private static boolean toggled=true;       // flipped on every sent key
	/**
	 * For each table that lists cmd among its data frames and has a nonzero codingScheme,
	 * reprocesses the shared frame. Then, when toggled is true, flips each target byte in place: 0
	 * becomes 1 and any other value becomes 0. Because the shared frame itself changes, the flip
	 * carries into later keys.
	 */
	private static void applyFrameToggles(int cmd){
		for(AcTable tbl : AcDescriptor.sharedData.tables){
			if( (tbl != null) && tbl.dataFrames.contains(cmd) ){
				if( tbl.codingScheme != 0 ){               
					tbl.processData((DataFrame) AcDescriptor.sharedData.frames.get(cmd));
				}
			}
		}
		if( toggled ){ // toggle bits
			for(int i : (List<Integer>) ((AcFrame) AcDescriptor.sharedData.frames.get(cmd)).targets){
				((DataFrame) AcDescriptor.sharedData.frames.get(cmd)).data.set(i, (byte)(((DataFrame) AcDescriptor.sharedData.frames.get(cmd)).data.get(i) == 0 ? 1 :0) ); // toggle value
			}
		}
	}

	/**
	 * Applies the current modifier's reactions whose flag equals flag, skipping the whole modifier
	 * when dsValue is 1. A reaction with a frameIndex of 0 or more feeds that fixed frame to its
	 * table. A negative one feeds cmd, but only if the reaction's table also lists cmd. Reactions
	 * naming an unknown table are skipped.
	 */
	private void applyModifiers(int cmd, boolean flag){
		AcBehavior mod = getCurrentModifier();
		if( mod != null && (mod.dsValue != 1) ){ 
			for (Reaction rx : mod.reactions ) if (rx != null && rx.flag == flag){
				AcTable tbl = AcDescriptor.sharedData.tables.getTableByNumber(rx.tableNumber);
				if (tbl != null){
					if (rx.frameIndex >= 0){
						AppLogger.getInstance().developer("[Mod T:" + rx.tableNumber + " S:" + rx.stateIndex + " F:" + rx.frameIndex + "] ");
						tbl.processData((DataFrame) AcDescriptor.sharedData.frames.get(rx.frameIndex));
					}
					else{
						if( tbl.dataFrames.contains( cmd ) ) {
							AppLogger.getInstance().developer("[Mod T:" + rx.tableNumber + " S:" + rx.stateIndex + " F:" + cmd + "] ");
	                            tbl.processData( (DataFrame) AcDescriptor.sharedData.frames.get(cmd) );
						}
					}
				}
			}
		}
	}

	private void setCurrentModifier(AcBehavior act){
		currentModifier = act;            // Set current modifier state
	}

	/**
	 * Stores the modifier of the table's current state even when it is null, which clears the
	 * previous one, so retrieveFrames then falls back to the table's frames. Unless dsValue is 2,
	 * each reaction moves its table to stateIndex. An exception ends the remaining reactions and
	 * is logged, not thrown.
	 */
	private void handleStateModifiers(ControlEntry cont){
		AcTable tbl = cont.getTable();
		if(tbl != null){
			AcBehavior act = tbl.getStateInfo().state.modifier;
			AppLogger.getInstance().developer("Set current modifier");
			setCurrentModifier(act);
			if (act != null && (act.dsValue != 2)) {
				try {
					for (Reaction rx : act.reactions) {
						if (rx != null) {
							AppLogger.getInstance().developer("[Modifier Tbl " + rx.tableNumber + "] ");
							if( (AcDescriptor.sharedData != null)
							 && (AcDescriptor.sharedData.tables != null) ) {
								AcTable table = AcDescriptor.sharedData.tables.getTableByNumber(rx.tableNumber);
								if( table != null)table.changeState( rx.stateIndex );
							}

						}
					}
				}catch(Exception e){
					AppLogger.getInstance().error("####### handleTableStateModifiers: "+e.toString());
				}
			}
		}
	}
	
	/**
	 * Copies each listed frame, after its toggles, into a new DataFrame tagged with its index,
	 * built from a fresh array so later edits to the shared data list do not reach it. Indexes at
	 * or past the shared frame count are skipped; with three shared frames, the list [1, 5] yields
	 * one copy, of frame 1.
	 */
	private void collectFrames(List frms, List frames){
		for(int iframe : (List<Integer>) frames){
			if (AcDescriptor.sharedData.frames.size() > iframe ) {
				AppLogger.getInstance().developer("[Frame " + iframe + "] ");
				applyFrameToggles(iframe);
				Byte[] bytesArray = ((DataFrame) AcDescriptor.sharedData.frames.get(iframe)).data.toArray(new Byte[((DataFrame) AcDescriptor.sharedData.frames.get(iframe)).data.size()]);
				DataFrame dframe = new DataFrame(bytesArray,iframe );
				frms.add(dframe);
			}
		}
	}
	/**
	 * Records the control's table, null included, for retrieveFrames. For each of its data frames
	 * the order is: reactions flagged true, then the table's own processing, then reactions
	 * flagged false.
	 */
	private void applyDataFrames(ControlEntry cont){
		if(cont != null){
			lastKeyTable = cont.getTable();
            
			AppLogger.getInstance().developer("[Set Frame Data]  ");
			if (lastKeyTable != null) {
				for (Object obj : lastKeyTable.dataFrames) {
						int cmd = (Integer) obj;
						AppLogger.getInstance().developer("[Frame " + cmd + "]  ");
						AppLogger.getInstance().developer("####### handleDataModifiers true");
						applyModifiers(cmd, true);
						if (AcDescriptor.sharedData.frames != null) {         
							AppLogger.getInstance().developer("####### buildDataStream - "+AcDescriptor.sharedData.frames.size());
							lastKeyTable.processData((DataFrame) AcDescriptor.sharedData.frames.get(cmd));
						}
						AppLogger.getInstance().developer("####### handleDataModifiers false");
				                
						applyModifiers(cmd, false);
				}
			}
		}
	}

	public KeyDefinition findKey(int keyId){    // first key with the given id
	for(ControlEntry cont : controls){
		if(cont != null){
			if(cont.keys != null){
				for(KeyDefinition key : cont.keys){
					if(key != null){
						// Matches on keyId, not on position in the list. Null when nothing
						// matches.
						if( key.keyId == keyId){
							return key;
						}
					}
				}
			}
		}
	}
	return null;
	}

	/**
	 * Every control holding the key is handled, so the returned text comes from the last match, or
	 * is empty when none match. The toggle flips even if nothing matched or an exception cut the
	 * loop short.
	 */
	public String sendKey(KeyDefinition key){
		AppLogger.getInstance().developer("-- AcMode.SendKey: "+key.name);
        String stateText = "";
        try {
        	for(ControlEntry cont : controls){
				if(cont != null){
					  // KeyDefinition does not override equals, so contains matches by identity:
					  // the key must be the same object found through getKeys or findKey.
					  if( cont.keys.contains(key) ){
							stateText = cont.sendKey(key);
		                	handleStateModifiers(cont);                // Handle state modifiers
		                	applyDataFrames(cont);  		  // Apply table and modifier frames
					}
				}
        	}
        }catch(Exception e){
			AppLogger.getInstance().error("####### AcMode.sendKey: "+e.toString());
        }
		AppLogger.getInstance().debug("-- AcMode.SendKey: Mode = "+stateText);
        toggled = (toggled ? false : true);       
        return stateText;
	}
	/**
	 * Flattens the keys of all non-null controls in control order, dropping null entries.
	 */
	public List getKeys(){
		List keysList = new ArrayList();
		if(controls != null){
			for(ControlEntry cont : controls){
				if(cont != null){
					for(KeyDefinition key : cont.keys){
						if(key != null){
							keysList.add(key);
						}
					}
				}
			}
		}
		return keysList;
	}
	/**
	 * Uses the same identity match as sendKey and stops at the first control holding the key.
	 */
	public boolean containsKey(KeyDefinition key){
		boolean xok = false;
		for(ControlEntry cont : controls){
			if(cont != null){
				if( cont.keys.contains(key) ){
					xok=true;
					break;
				}
			}
		}
		return xok;		
	}
	@Override
	public boolean load(XmlPullParser xpp){
    	boolean xok = false;
		AppLogger.getInstance().developer(" ------ loading AcMode");
    	XmlHelper.expectStart(xpp, TAG);
		if(xpp.getName().equalsIgnoreCase(TAG)){
			try {
				// Attributes are read before controls.load moves the parser into child elements.
				this.type = XmlHelper.readInt(xpp, "TP");
	        	this.name = xpp.getAttributeValue(null, "NM");                 
	            this.defaultMode = XmlHelper.readBoolean(xpp, "DE");
	            this.ignoreTouch = XmlHelper.readBoolean(xpp, "IT");
            
	            this.controls.load( xpp );
	            
	        	
	            AppLogger.getInstance().developer("- Loading AcMode: "+type+" - "+name+" - "+defaultMode+"-"+ignoreTouch);

	            xpp.nextTag(); // consume end tag
			    xok=true;
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
		else
    		AppLogger.getInstance().error(" @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ loading AcMode ERROR");
    	return xok;
	}
	@Override
	public boolean save(XmlSerializer xml){
		boolean xok = false;
    	if(xml != null){
			try{
				xml.startTag(null, TAG);
	                
	                // Attributes have to be written before controls.save emits child elements.
	                xml.attribute(null, "TP", Integer.toString(this.type));
	                xml.attribute(null, "NM", this.name);  
	                xml.attribute(null, "DE", (this.defaultMode ? "T" : "F") );
	                xml.attribute(null, "IT", (this.ignoreTouch ? "T" : "F") );
	                this.controls.save( xml );        
	                
				xml.endTag(null, TAG);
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
	/**
	 * Only controls whose table has at least two states give a status, so a single-state table
	 * produces nothing. Each status gets this mode's type and a reference to this mode in its
	 * meta.
	 */
	public List buildStatuses(){
    	List statuses = new ArrayList();
    	for(ControlEntry cont : controls){
			if(cont != null){
		        AcTable tbl = cont.getTable();
		        if( tbl != null && tbl.states.size() >= 2 ){
					StatusDefinition s = cont.buildStatus();  // Get main status label
					if(s != null){ // Update fields and add to array
						s.meta.type = this.type;
						s.meta.mode = this;
						statuses.add( s );
					}
		        }
			}
    	}
    	return statuses;
    }

    /**
     * Same filtering and meta fields as buildStatuses, using each control's alternate status.
     */
    public List buildAltStatuses(){
    	List astatuses = new ArrayList();
    	for(ControlEntry cont : controls){
			if(cont != null){
		        AcTable tbl = cont.getTable();
		        if( tbl != null && tbl.states.size() >= 2 ){
					StatusDefinition s = cont.buildAltStatus();  // Get alt status label
					if(s != null){ // Update fields and add to array
						s.meta.type = this.type;
						s.meta.mode = this;
						astatuses.add( s );
					}
		        }
			}
    	}
    	return astatuses;
    }
    /**
     * Before any sendKey both the modifier and the last table are null, so the list is empty.
     */
    public List retrieveFrames(){
    	List frames = new ArrayList();
    	AppLogger.getInstance().developer("[Retrieve Frame] ");
        AcBehavior act = getCurrentModifier();
        // Only the first non-empty source is used: modifier txList, then table txFrames, then table
        // dataFrames.
        if( act != null && act.txList.size() > 0 ){
        	AppLogger.getInstance().developer("[MOD - ");
        	collectFrames(frames, act.txList);
        	AppLogger.getInstance().developer("] ");
        }
        else if(lastKeyTable != null && lastKeyTable.txFrames.size() > 0){               
                collectFrames(frames, lastKeyTable.txFrames);
        }
        else if(lastKeyTable != null && lastKeyTable.dataFrames.size() > 0){
        	collectFrames(frames, lastKeyTable.dataFrames);
        }
        return frames;
    }
}
