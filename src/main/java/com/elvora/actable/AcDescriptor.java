/*
 * Parses an air conditioner descriptor from a DC XML element into modes, defined keys and data
 * tables, then turns key presses into frames and tracks which mode is active. fromBytes runs a
 * pull parser up to a DC tag and calls load, which reads modes, defined keys and data in that
 * order, links keys to defined keys and tables (marking tables ready or not), then applies the
 * data. sendKey finds the mode holding a key, lets a mode process it, may switch the active mode,
 * and returns frames. The static sharedData is the data the last load or activateData installed,
 * and flush acts on it. getCurrentStates and restoreStates round-trip the active mode and table
 * states as text.
 */
package com.elvora.actable;

import com.elvora.control.AirConDefines;
import com.elvora.control.AirConFunction;
import com.elvora.control.core.ACDevice;
import com.elvora.control.core.KeyLabelTable;
import com.elvora.util.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class AcDescriptor implements XmlNode{
	/**
	 * Replaced by the constructor, by load and by activateData, so it always refers to whichever
	 * of those ran last across all instances.
	 */
	public static DescriptorData 			sharedData = new DescriptorData();
	
	/**
	 * Key ids above this are treated as unusable by linkKeysToTables.
	 */
	public static final int 				maxKeyCode			= 30 ;
	/**
	 * Compared case-insensitively in fromBytes and load.
	 */
	public static final String 				descriptorTag 		= "DC";
	/**
	 * Separates a number from its value in the state string, as in "3-2" for table 3 in state 2.
	 */
	public static final String 				valueSeparator 		= "-";
	/**
	 * Ends each entry of the state string, as in "1-Cool#3-2#".
	 */
	public static final String 				modeSeparator 		= "#";

	public String							version 			= "1.0" ;
	public String 							name 				= "";
	public String 							brand 				= "";
	public String 							model 				= "";
	public List<String>						regions 			= new ArrayList<String>();
	public List<String>						countries 			= new ArrayList<String>();

	public ModeList							modes 				= new ModeList();
	public DefinedKeyList 					definedKeys 		= new DefinedKeyList();
	/**
	 * Used only by saveStates; while null, saveStates stores nothing.
	 */
	public ACDevice							stateStorage		= null;
			
	/**
	 * Field initializers run before the constructor body, so this captures the shared instance
	 * that existed before construction. load later points both this field and sharedData at one
	 * new instance.
	 */
	public DescriptorData					data 				= sharedData	;
			
	/**
	 * Only sendKey sets this, to true, before any of its early returns.
	 */
	private boolean							keySent 			= false;
				
	/**
	 * Stays null until getActiveMode, getActiveKeys, restoreStates or a mode switch in sendKey
	 * assigns it.
	 */
	private ModeDefinition					activeMode 			= null;
	/**
	 * Set by setLists; getFunctionList turns null into an empty list.
	 */
	private List							functionList 		= null;
	private List							stateList 			= null;

	/**
	 * The bit position the NEC check value (coding scheme 10) leaves out; -1 leaves none out.
	 */
	public static final class Cursor {
		/**
		 * Static, so one value is shared by every descriptor.
		 */
		public static int position = -1;
	}
	        
	/**
	 * After this runs, sharedData and this instance's data are different objects until load
	 * assigns both.
	 */
	public AcDescriptor () {
		
		sharedData = new DescriptorData();
	}
    
	static public AcDescriptor fromBytes (byte[] bytes) {
		
		// Null or empty input returns null without building a parser.
		if (bytes == null || bytes.length <= 0) {
			return null;
		}
		else {
			AcDescriptor output = null;
			
			try {
				ByteArrayInputStream input = new ByteArrayInputStream(bytes);
				
				XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
				pullParserFactory.setNamespaceAware(false);			
				
				XmlPullParser pullParser = pullParserFactory.newPullParser();
				pullParser.setInput(input, "UTF-8");	
				// Every event up to the end of the document is visited, so if several DC elements
				// appear, the result comes from the last one.
				int eventType = pullParser.next();
				AppLogger.getInstance().developer(" ------ loading...");

				while (eventType != XmlPullParser.END_DOCUMENT) 
				{
				    switch (eventType) 
				    {
				        case XmlPullParser.START_TAG:
				        	if (pullParser.getName().equalsIgnoreCase(descriptorTag)){
				        		//load descriptor
								AppLogger.getInstance().developer(" ------ create new AcDescriptor...");
				        		output = new AcDescriptor();
				        		
				        		// A failed load discards the partly built descriptor, but a later
				        		// DC element can still set output.
				        		if (!output.load(pullParser)){
				        			output = null;
				        		}
				        	}
				            break;
				        case XmlPullParser.END_TAG:
				            break;
				    }
				    
				    eventType = pullParser.next();
				}
				
				// On a parser or IO exception the error is logged and whatever output holds at
				// that point is returned.
				input.close();				
			}
			catch (XmlPullParserException e) {
				e.printStackTrace();
				AppLogger.getInstance().error(e.toString());
			}
			catch (IOException e) {
				e.printStackTrace();
				AppLogger.getInstance().error(e.toString());
			}
			return output;

		}
	}	
	
	
    /**
     * The active mode wins whenever it holds the key, whatever its type. Otherwise the first mode
     * of the requested type that holds the key is used, for example the first type-2 mode with key
     * 5 when the active mode lacks key 5.
     */
    private ModeDefinition findModeForKey (int mode, int keyId) {
		
    	if ((activeMode == null) || (activeMode.findKey(keyId) == null)){
    		for (ModeDefinition current : modes) {
    			if (current.type != mode) 	continue ;
    			if (current.findKey(keyId) == null) 	continue ;
    		
    			AppLogger.getInstance().developer("[Using Mode : \"" + current.name + "\"]");
    			return current;
    		}
    		
    		AppLogger.getInstance().developer("[Descriptor Error Mode Not Found!]");

    		return null;
    	}
    	else {
    		AppLogger.getInstance().developer("[Using Mode : \"" + activeMode.name + "\"]");
    		return activeMode;
    		
    	}
	}
	
	private void setActiveMode (ModeDefinition newMode){
		activeMode = newMode;
	}
	
	/**
	 * fromMode.sendKey returns a mode name. The name is matched case-insensitively against modes
	 * that are not internal (ignoreTouch); if nothing matches, the active mode is unchanged.
	 */
	private void selectMode (final ModeDefinition fromMode, final KeyDefinition modeChangeKey){
		
		String newModeName = fromMode.sendKey (modeChangeKey);
		// payload type 0 switches the mode
		if (modeChangeKey.payload.type == 0){

			for (ModeDefinition newMode : modes) {
				AppLogger.getInstance().developer(" -- Check " + newMode.name);
				
				if (newMode.name.equalsIgnoreCase(newModeName) && (newMode.ignoreTouch == false)){
					setActiveMode(newMode);
					AppLogger.getInstance().developer("[Set \"" + activeMode.name + "\" Mode]");
					break;
				}
			}
		}
	}
	
    /**
     * Picks the first mode flagged as default, else the first mode; returns null for a null or
     * empty list.
     */
    private ModeDefinition defaultMode () {
		if ((modes == null) || (modes.size() == 0))		return null;
		
		for (ModeDefinition current : modes) {
			if (!current.defaultMode)	continue;        					
			return current;
		}
		
		return modes.get(0);		
	}

	private void applyData () {
		if (data == null)	return;		
		data.applyChanges();
	}
	
	private void selectNextMode () {
		// With no matching active mode, indexOf gives -1, so stepping starts from index 0.
		int current = modes.indexOf(getActiveMode());
		
		if(current<0)	current = 0;
		
		// The loop runs at most size-1 steps, wrapping from the last index to 0. With three modes
		// and current 2 it tries 0, then 1. If every other mode is internal, it stops after size-1
		// steps. A single mode stays selected.
		int last = modes.size()-1;
		
		// step to the next mode that is not internal, wrapping around
		for (int loop = 0; loop < last; loop++){
			
			if(current < last)
				current++;
			else
				current=0;
			
			if (!modes.get(current).ignoreTouch)	break;
		}
		
		setActiveMode(modes.get(current));		
	}

	private void updateDefinedKeys () {
		if ((definedKeys == null)||(definedKeys.size()<=0))	return;		

    	for (DefinedKey current : definedKeys) {
    		
    		if (current == null) 	continue ;

			// Rewritten on every load from the label table, by the defined key's name.
			current.keyId = KeyLabelTable.findKeyId(current.getName());
			AppLogger.getInstance().developer(" ###### AcDefinedKey: " + current.getName() + " - " + current.keyId + " -> " + current.getCode());
			
		}
	}
	
	/**
	 * Matches each mode key to its defined key, adopts that key id, enables or disables the key
	 * and its table by id range, and fixes the kind of plain button controls. A table's ready flag
	 * is set per key, so when several keys share a table, the last key processed decides it.
	 */
	private void linkKeysToTables () {
		updateDefinedKeys ();
	
		AcTable		timerTable		= null ;

    	for (ModeDefinition mode : modes) {
    		if (mode == null)				continue ;
    		if (mode.controls == null)			continue ;
    		
    		// Type 8 modes are skipped, so their keys and tables keep the state they were loaded
    		// with.
    		if (mode.type == 8){
    			AppLogger.getInstance().developer(" ----- > timer is not supported!");    			
    			continue ;
    		}
    		
    		// Not reset per control: one usable key anywhere in the mode lets the second pass
    		// below enable the tables of key-less controls.
    		boolean exists = false;
    		
        	for (ControlEntry control : mode.controls) {
        		
        		if (control == null)			continue ;
        		if (control.keys == null)		continue ;

				// check for servicable key 
	        	for (KeyDefinition keyFound : control.keys) {
	        		if (keyFound == null)		continue ;
	        		
	    			AppLogger.getInstance().developer(" ###### AcKey: " + keyFound.name + " - " + keyFound.definedKeyCode);
					
	        		// load, override keyId with valid value
	        		DefinedKey belongsTo = definedKeys.findKey (keyFound.definedKeyCode);
	        		// Keys with no matching defined key are skipped here and keep their loaded
	        		// enabled state.
	        		if (belongsTo == null)	continue ;
	        		
    				AppLogger.getInstance().developer(" ------ Updating AcKey Key Id : " + keyFound.keyId + " -> " + belongsTo.keyId);

        			if (keyFound.keyId != belongsTo.keyId){
        				AppLogger.getInstance().developer(" ------------- Key intron : " + belongsTo.getLabel() + " - " + keyFound.name);	        				
	        		    keyFound.keyId = belongsTo.keyId;
	        		}
        			
	        		// A table named "function", compared case-insensitively, is remembered here
	        		// and disabled after all modes are linked, which overrides any enable it gets
	        		// in the loop.
	        		AcTable lTable = data.tables.getTableByNumber(control.tableId);
	        		if ((lTable!=null)&&(lTable.name!=null)&&(lTable.name.compareToIgnoreCase("function")==0)){
	        			timerTable = lTable; 
	        		}
	        		
					
	        		// skip if unusable key id (reserved or unsupported)
	        		if (	(keyFound.keyId > maxKeyCode) 
		        		||	(keyFound.keyId <= 0) 
		        		||	(keyFound.keyId == 8) 
		        		||	(keyFound.keyId == 9) ) {
		        		
		        		keyFound.setEnabled(false);

		        		if(lTable!=null){
		        			AppLogger.getInstance().developer(" ------------- Disable AcTable: " + control.tableId + " - " + lTable.name);	        				
		        			lTable.setReady(false);
		        		}
		        		
	        			continue ;		// skip this key
	        		}
	        		else {
	        			keyFound.setEnabled(true);
	    				exists = true;
	    				
	        			// a plain button takes its control kind from the key id
	        			if (control.kind == 1){
	        				// Key id 1 makes the control kind 11, which checkModeChange reads as
	        				// the mode selector. Ids 2 and 3 give 8, 4 gives 4, 5 gives 6, and 6
	        				// and 7 give 7. Other ids leave kind 1, so only the first usable key
	        				// of a control can change its kind.
	        				switch(keyFound.keyId){
	        				case 1:
		        				control.kind = 11;
	        				break;
	        					
	        				case 2:case 3:
		        				control.kind = 8;
	        				break;
	        				
	        				case 4:
		        				control.kind = 4;
	        				break;
	        					
	        				case 5:
		        				control.kind = 6;
	        				break;
	        				
	        				case 6: case 7:
		        				control.kind = 7;
	        				break;
	        				}
	        			}

	        			
	        			if(lTable!=null){
	        				AppLogger.getInstance().developer(" ------------- Enable AcTable: " + control.tableId + " - " + lTable.name);	        				
	        				lTable.setReady(true);
	        			}
	        			
	        		}
	        	}            		
    		}
    		
        	// Controls with an empty key list have their table marked ready, but only in modes
        	// where some key was usable.
        	for (ControlEntry control : mode.controls) {
	
        		if (control == null)			continue ;
        		if (exists == false)			continue ;        		
        		if (control.keys.size() == 0){
	        		AcTable lTable = data.tables.getTableByNumber(control.tableId);
        			AppLogger.getInstance().developer(" ------------- Control AcTable: " + control.tableId);	        				

        			if(lTable!=null){
        				AppLogger.getInstance().developer(" ------------- Enable AcTable: " + control.tableId + " - " + lTable.name);	        				
        				lTable.setReady(true);
        			}        			
        		}
	        			
        	}

    	}
		
		// Only the last "function" table seen across all modes is disabled here.
		if(timerTable!=null){
			AppLogger.getInstance().developer(" ------------- Disable AcTable: " + timerTable.getTableNumber() + " - " + timerTable.name);	        				
			timerTable.setReady(false);
		}
		
	}

	/**
	 * Resolves the default mode on first use and keeps it.
	 */
	public ModeDefinition	getActiveMode (){
		if (activeMode == null)		activeMode = defaultMode();
		return activeMode;
	}
	
	/**
	 * Returns "" while activeMode is null, since it does not resolve the default. With active mode
	 * type 1 named Cool and tables 3 and 4 in states 2 and 0, it returns "1-Cool#3-2#4-0#".
	 */
	public String getCurrentStates () {
		
		AppLogger.getInstance().developer("############## " + "ACDescriptor.getCurrentStates...");

		StringBuilder builder = new StringBuilder();
		if (activeMode!=null){
			
			builder.append(activeMode.type);
			builder.append(valueSeparator);		
			builder.append(activeMode.name);
			builder.append(modeSeparator);
			
			AppLogger.getInstance().developer("\t\t\t" + "Active mode: " + builder.toString());

			if (data!=null){
				if(data.tables!=null)
					for (AcTable table : data.tables) {
						
						builder.append(table.getTableNumber());
						builder.append(valueSeparator);		
						builder.append(table.getCurrentState());
						builder.append(modeSeparator);

						AppLogger.getInstance().developer("\t\t\t" + "Table: " + builder.toString());
				    }
			}
		}
		
		return builder.toString();	
	}
	
	//functions
	public List	 getFunctions(){

		List stateFunctions = new ArrayList (); 
		AirConFunction stateFunction;   //To aviod identical activity and state function.
		// Maps key id to the function already built for it, so only the first enabled key with a
		// given id, across all modes, yields a function, carrying that mode's type and ignoreTouch
		// flag.
		Hashtable functionKeyCodes = new Hashtable();
		
    	for (ModeDefinition mode : modes) {
    		
        	for (ControlEntry control : mode.controls) {
        		
	        	if (control.keys != null)            	
		        	for (KeyDefinition action : control.keys) {
		        		AppLogger.getInstance().developer(" +++++++++ Adding new key: " + action.keyId + " - " + action.name + " - " + action.getEnabled());


		        		if (!action.getEnabled())	continue ;
		    			// Disabled keys and ids of zero or below produce no function.
		    			if (action.keyId <=0)		continue ;
							
		    			stateFunction = null;
		        		if (functionKeyCodes.containsKey(action.keyId)){
		        			stateFunction = (AirConFunction)functionKeyCodes.get(action.keyId);
		        		}
		        		if(stateFunction!=null) 	continue ;
		        		
		        		// display name from key code 
		        		String keyName = KeyLabelTable.getKey (action.keyId);
		        		// Falls back to the key's own name when the label table has no text for
		        		// the id.
		        		if((keyName==null)||(keyName.length()==0)){
		        			//if none, then change to key name
		        			keyName = action.name;
		        		}
		        		
		        		stateFunction = new AirConFunction (action.keyId, keyName, AirConEngine.KEY_WIDGET_TYPE, mode.type, mode.ignoreTouch);		        			
			        	AppLogger.getInstance().developer(" +++++++++ Adding new key: " + action.keyId + " - " + action.name + " - " + action.getEnabled() + " - Internal = " + stateFunction.isFixed());

		        		functionKeyCodes.put(action.keyId, stateFunction);
		        		stateFunctions.add(stateFunction);			        		
		        	}
            	
        	}    		
    	}

    	
		if (data!=null){
			if(data.tables!=null)
				for (AcTable table : data.tables) {
					
					// Tables with stateType 7 or 0 produce no state function, and neither do
					// tables that are not ready.
					if(table.stateType==7)	continue;
					if(table.stateType==0)	continue;
					
					// State functions use table number plus 100, so table 3 becomes 103.
					int stateId = table.getTableNumber()+100;					
					
					if(table.isReady()==false)	continue;
					
					int ftype = AirConDefines.findFunctionTypeByTable (modes, table, definedKeys);
					String fstype = AirConDefines.getStateTypeName (ftype);
					
    				// The table name is used when the type name is null or empty, or when the
    				// function type is 1.
    				if((fstype == null)||(fstype.length()==0)||(ftype==1)){
    					fstype = table.name;
    				}

    				boolean modeInternal = false;
    				boolean modeFound = false;
		        	
					// modeInternal is the ignoreTouch flag of the first mode with a control bound
					// to this table; it stays false when no control refers to it.
					for (ModeDefinition mode : modes) {
						
						modeFound = false;
			        	if (mode.controls != null)            	
				        	for (ControlEntry control : mode.controls) {
				        		if (control.tableId == table.getTableNumber()){
				        			modeInternal = mode.ignoreTouch;
				        			modeFound = true;
				        			break;
				        		}
				        	}
			        	if(modeFound)	break;
					}
						
					// Type 2 marks a state function, where key functions use the engine's key
					// widget type.
					stateFunction = new AirConFunction (stateId, fstype, 2, ftype, modeInternal);
					AppLogger.getInstance().developer(" +++++++++ Adding State table: " + stateId + " - " + table.name + " - "  + table.isReady() + " -->" +ftype);
        			stateFunctions.add(stateFunction);

			    }
		}
		
		return stateFunctions;

	}
	
		
	/**
	 * An internal mode (ignoreTouch) handles mode keys: payload type 0 first steps to the next
	 * non-internal mode, then selectMode may jump to the mode it names. Any other key goes to the
	 * active mode, then checkModeChange brings activeMode in line with the mode selector table.
	 */
	public List	 sendKey (int mode, int keyId) {
		
		AppLogger.getInstance().debug("------ " + "ACDescriptor.sendKey: " + mode + " - " + keyId);

		ModeDefinition toMode = findModeForKey (mode, keyId);
		List result = null;
		
		keySent = true;
		
		// No mode of the requested type holds the key, so null is returned.
		if (toMode == null){
			AppLogger.getInstance().developer("------ " + "ACDescriptor.Mode : NO ACTIVE MODE");
			return null;
		}
		else {
			
			AppLogger.getInstance().developer("------ " + "ACDescriptor.Mode : " + toMode.name); 
			KeyDefinition key = toMode.findKey(keyId);
			
			if (key == null){
				AppLogger.getInstance().developer("------ " + "No valiud key found!" + keyId); 
				return null;
			}
			
			AppLogger.getInstance().developer("------ " + "ACDescriptor.Mode Internal : " + toMode.ignoreTouch); 
			AppLogger.getInstance().developer("------ " + "ACDescriptor.Mode AcKey : " + key.payload.type); 
			
			if (toMode.ignoreTouch){
				if (key.payload.type == 0){
					AppLogger.getInstance().developer("------ " + "ACDescriptor.Mode :  set active mode");
					selectNextMode (); 
				}

				AppLogger.getInstance().developer("------ " + "ACDescriptor.Mode : select active mode");
				selectMode 	(toMode, key);
				AppLogger.getInstance().developer("------ " + "ACDescriptor.Mode : select active mode");
				
			}
			else{
				AppLogger.getInstance().developer("------ " + "Active mode sendkey...");				
				// This may differ from toMode when toMode came from the type search, yet frames
				// are still read from toMode below.
				ModeDefinition current = getActiveMode();
				if (current != null)	current.sendKey (key);
				checkModeChange ();
			}
			
			
			AppLogger.getInstance().developer("------ " + "Supress IR : " + key.suppressIr );
			// Frames come from toMode only when suppressIr is false. Otherwise null is returned.
			if(!key.suppressIr){
				AppLogger.getInstance().developer("------ " + "ACDescriptor get send key data");
	    		result	= toMode.retrieveFrames();    		            		
			}
			
			return result;
		}
	}
	
	/**
	 * Collects statuses from every internal mode first, then from the active mode, so an internal
	 * active mode is listed twice.
	 */
	public List getStateData (boolean isAlternate) {
		List complete = new ArrayList ();
		
    	for (ModeDefinition current : modes) {
			if (current.ignoreTouch){
    			if (isAlternate)
    				complete.addAll(current.buildAltStatuses());
    			else 
    				complete.addAll(current.buildStatuses());
			}
    	}
    	
		ModeDefinition toMode = getActiveMode ();
		if (toMode != null){
			if (isAlternate)
				complete.addAll(toMode.buildAltStatuses());
			else 
				complete.addAll(toMode.buildStatuses());
			
		}
		return complete;
	}

	/**
	 * Makes this instance's data the shared one, so flush then applies its changes.
	 */
	public void activateData () {
		sharedData = data;
	}
	
	/**
	 * Parses text from getCurrentStates. In "1-Cool#3-2#" the first entry selects the first mode
	 * with type 1 (the name is not compared), and "3-2" puts table 3 in state 2. A first entry
	 * whose name contains "-" splits into more than two parts and leaves the mode unchanged.
	 * Non-numeric numbers throw NumberFormatException out of this method.
	 */
	public void restoreStates (String states) {
		if ((states == null)||(states.length()<=0))	return;
		
		String modeInfo[] = states.split(modeSeparator);
		if ((modeInfo == null)||(modeInfo.length <= 0))	return;
			
		String temp[] = modeInfo[0].split(valueSeparator);
		if ((temp != null)&&(temp.length == 2)){

			int modeType = Integer.parseInt(temp[0]);
			
			for (ModeDefinition current : modes){
				if(current.type==modeType){
					setActiveMode(current);
					break;
				}
			}	
		}
		
		if ((data != null)&&(data.tables != null)){
			
			for (int i=1; i<modeInfo.length; i++){
				String tableInfo = modeInfo[i];
				if ((tableInfo == null)||(tableInfo.length() <= 0))	continue;
				
				temp = tableInfo.split(valueSeparator);
				if ((temp != null)&&(temp.length == 2)){
					
					int tableNumber = Integer.parseInt(temp[0]);
					
					AcTable table = data.tables.getTableByNumber(tableNumber);
					if (table == null)	continue;
					
					table.applyState (Integer.parseInt(temp[1]));	
					// Each restored table is disabled here; the loop below re-enables only those
					// bound to the active mode's controls.
					table.setEnabled(false);
				}
			}	
		}
		
		//set all active table's status states
		if ((activeMode != null)&&(activeMode.controls != null))
        	for (ControlEntry control : activeMode.controls){            		
        		
        		if (control == null)			continue ;
        		AcTable lTable = control.getTable();
        		if (lTable == null)				continue ;

        		lTable.setEnabled(true);
        	}
    	
	}

	/**
	 * Stores the given lists as they are.
	 */
	public void setLists (List functions, List states) {
		stateList = states;
		functionList = functions;
	}
	
	public boolean isKeySent () {
		return keySent;
	}
	
	@Override
	public boolean load (XmlPullParser in){
		
		// Both fields receive the new data before the tag is checked, so even a failed load
		// replaces the shared data.
		data = sharedData = new DescriptorData ();
		
		if ((in != null) && in.getName().equalsIgnoreCase(descriptorTag)){
	        		
			version = in.getAttributeValue(null, "VS");
			AppLogger.getInstance().developer(" ------ loading Version: " + version);
			
			try{
				
				// Takes the text before the first ".", so "1.0" gives 1. A version with no "." or
				// a missing VS attribute throws, which is caught below and makes load return
				// false.
				int versionNumber = (int)Math.floor(Float.parseFloat(version.substring(0, version.indexOf("."))));
				AppLogger.getInstance().developer(" ------ loading Version #: " + versionNumber);
				
				// Only major versions 1 and below are accepted.
				if (versionNumber <= 1){
					this.name = in.getAttributeValue(null, "NM");
					this.brand = in.getAttributeValue(null, "BR");
					this.model = in.getAttributeValue(null, "MD");	        		
				
					this.regions = XmlHelper.splitList (in.getAttributeValue(null, "RG"));
					this.countries = XmlHelper.splitList (in.getAttributeValue(null, "CY"));

					AppLogger.getInstance().developer(" ------ loading Modes");
					// Modes, defined keys and data are read from the parser in this fixed order.
					// Linking needs all three loaded, and applyData runs last so it includes the
					// ready flags set by linking.
					this.modes.load (in);
				
					AppLogger.getInstance().developer(" ------ loading Defined keys");
					this.definedKeys.load (in);
		
					AppLogger.getInstance().developer(" ------ loading Data");
					this.data.load (in);

					AppLogger.getInstance().developer(" ------ loading Data: " + this.data.tables.size());
					linkKeysToTables ();	
					
					applyData ();
					return true;
				}
				else {
					AppLogger.getInstance().error ("--- Incompatible Descriptor version: " + versionNumber + " > ACEngine 1");
					return false;
				}
				
			}
			catch(Exception ex){
				ex.printStackTrace();
				return false;
			}								
		}
		
		return false;
	}
	
	/**
	 * Writes the attributes load reads, then modes, defined keys and data in load's order. After a
	 * child fails, later children are skipped, but the DC tag is still closed.
	 */
	@Override
	public boolean save (XmlSerializer out){

		if (out == null)	return false;
		
		boolean success = false;
		try {
			out.startTag(null, descriptorTag);
			
			out.attribute(null, "VS", version);
			out.attribute(null, "NM", this.name);
			out.attribute(null, "BR", this.brand);
			out.attribute(null, "MD", this.model);	        		
		
			out.attribute(null, "RG", XmlHelper.joinList (this.regions));
			out.attribute(null, "CY", XmlHelper.joinList (this.countries));

			success = modes.save (out);
			if(success)
				success = definedKeys.save (out);

			if(success)
				success = data.save (out);
	      		
			out.endTag(null, descriptorTag);
		} 
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		} 
		catch (IllegalStateException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
               		
		return success;		
	}
	
	/**
	 * Collects keys only from internal (ignoreTouch) modes; other modes are skipped.
	 */
	public KeyDefinition[]	getAllKeys () {
		List allKeys = new ArrayList ();
		
		if (modes != null){
			for (ModeDefinition mode : modes) {
				if ((mode==null)||(mode.ignoreTouch == false))	continue;
				for (ControlEntry control : mode.controls) {
					if (control == null)	continue;
					allKeys.addAll(control.keys);
				}
			}
		}
		
		return (KeyDefinition[])allKeys.toArray(new KeyDefinition[allKeys.size()]);
	}

	public ModeDefinition getMode () {
		return getActiveMode ();
	}
	
	public String getActiveModeName () {
		ModeDefinition current = getActiveMode ();
		return (current != null) ? current.name : "";
	}

	/**
	 * @return the functionList
	 */
	public List getFunctionList() {
		if (functionList==null){
			functionList = new ArrayList (0);
		}	    			
		return functionList;
	}

	/**
	 * Stores the getCurrentStates text with the engine's timeout. Any exception is logged and not
	 * rethrown.
	 */
	public void saveStates () {
		try {
			if (stateStorage != null){
				String states = getCurrentStates();
				long timeout = AirConEngine.getInstance ().getTimeoutMillis ();
				stateStorage.store (states, timeout);
				AppLogger.getInstance ().debug ("--- saving Aircon device states...");
			}
		} catch (Exception e) {
			e.printStackTrace();
			AppLogger.getInstance ().error ("ACDescriptor.unload(): " + e.toString());
		}
	}

	/**
	 * Resolves the default mode the same way getActiveMode does, then lists every key of the
	 * active mode's controls.
	 */
	public KeyDefinition[]	getActiveKeys () {
		List allKeys = new ArrayList ();

		if (activeMode == null)	activeMode = defaultMode ();
		if (activeMode != null){
			for (ControlEntry control : activeMode.controls) {
				if (control==null)	continue;
				for (KeyDefinition key : control.keys) {
					if (control == null)	continue;
					allKeys.add(key);
				}
			}
		}
		
		return (KeyDefinition[])allKeys.toArray(new KeyDefinition[allKeys.size()]);
	}

	/**
	 * @return the stateList
	 */
	public List getStateList() {
		if (stateList==null){
			stateList = new ArrayList (0);
		}	    			
		return stateList;
	}
	
    /**
     * Reads the current state of the mode selector table (kind 11) in type 0 modes and takes the
     * text of that state's entry as a mode name. If it differs from the active mode, the first
     * mode with that name, compared case-insensitively, becomes active. For example, active Cool
     * with entry text "Heat" switches to Heat. Nothing changes while activeMode is null or when no
     * mode has that name.
     */
    public void checkModeChange () {
    	
    	ModeDefinition lastActiveMode = activeMode;
    	boolean found = false;

    	for (ModeDefinition mode : modes) {
    		if (mode.type != 0)			continue ;
    		
        	for (ControlEntry control : mode.controls) {
        		
        		// only the mode selector control carries the mode state
        		if (control.kind != 11)	continue ;
        		AcTable lTable = control.getTable();
        		
        		if ((lTable == null)||(lTable.states==null))		continue ;
        		
        		KeyEntry modeKey = lTable.states.get(lTable.getCurrentState());
        		String switchedMode = modeKey.text;
        		
        		if(activeMode != null)
        			if (activeMode.name.compareToIgnoreCase(switchedMode) != 0){
	    				AppLogger.getInstance().error("###### Mode has changed: " + activeMode.name  + " -> " + switchedMode);
	    				
	    				for (ModeDefinition current : modes) {
	    					if(current.name.compareToIgnoreCase(switchedMode)==0){
        	    				AppLogger.getInstance().error("###### Selecting new Mode to: " + current.name);    				
        	    				setActiveMode(current);
        	    				found = true;
        	    				break;    						
	    					}
	    				}
        	    		if(found)	break;
        			};
        	}		//end for control loop
        	        	
        	if(found)	break;
    	}
	}	
	
    /**
     * Acts on the current shared data, which may belong to another descriptor if that one loaded
     * or was activated later.
     */
    public void flush () {
		sharedData.applyChanges();	
    }
}
