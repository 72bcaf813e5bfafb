/*
 * Classifies air-conditioner table controls into numeric function-type codes, names those codes,
 * and turns a state's display text into its numeric value. findFunctionTypeByTable picks a code
 * from the mode controls and keys tied to a table. updateStateValue then combines that code with
 * the state's own StateType to choose one of the converter objects. The converters live in a
 * single static instance, built by initialize or on the first updateStateValue call, and every
 * caller shares it.
 */
package com.elvora.control;

import com.elvora.actable.AcTable;
import com.elvora.actable.ControlEntry;
import com.elvora.actable.DefinedKey;
import com.elvora.actable.DefinedKeyList;
import com.elvora.actable.KeyDefinition;
import com.elvora.actable.KeywordEntry;
import com.elvora.actable.ModeDefinition;
import com.elvora.actable.ModeList;
import com.elvora.control.acstates.AirConStateBase;
import com.elvora.control.acstates.AirConStateBoolean;
import com.elvora.control.acstates.AirConStateFanSpeed;
import com.elvora.control.acstates.AirConStateHorizontalSwing;
import com.elvora.control.acstates.AirConStateModes;
import com.elvora.control.acstates.AirConStateSleep;
import com.elvora.control.acstates.AirConStateSwing;
import com.elvora.control.acstates.AirConStateTemperatureCelsius;
import com.elvora.control.acstates.AirConStateTemperatureFahrenheit;
import com.elvora.control.acstates.AirConStateTemperatureLevel;
import com.elvora.control.acstates.AirConStateVerticalSwing;
import com.elvora.util.AppLogger;

import java.util.Hashtable;
import java.util.Locale;

public class AirConDefines extends AirConStateBase {

	/**
	 * Shared by the static methods; each call to initialize replaces it and rebuilds every
	 * converter.
	 */
	private static AirConDefines instance = null;
	
	private AirConStateBoolean booleanState = null;
	private AirConStateFanSpeed fanSpeedState = null;
	private AirConStateHorizontalSwing horizontalSwingState = null;
	private AirConStateVerticalSwing verticalSwingState = null;
	private AirConStateModes modesState = null;
	private AirConStateSleep sleepState = null;
	private AirConStateSwing swingState = null;
	private AirConStateTemperatureCelsius celsiusState = null;
	private AirConStateTemperatureFahrenheit fahrenheitState = null;
	private AirConStateTemperatureLevel temperatureLevelState = null;
	
	public AirConDefines() {

		createStates();
	}
	
	/**
	 * Null gives false; "-3.5" and "+12" match, while "1." does not because a decimal point must
	 * be followed by digits.
	 */
	private static boolean isNumeric(String str)
	{
	    return str != null ? str.matches("[+-]?\\d*(\\.\\d+)?") : false;
	}

	/**
	 * Builds one converter per value category; updateStateValue reads these fields, so they must
	 * exist before any conversion.
	 */
	private void createStates() {
		
		modesState = new AirConStateModes();
		booleanState = new AirConStateBoolean();
		sleepState = new AirConStateSleep();
		swingState = new AirConStateSwing();
		celsiusState = new AirConStateTemperatureCelsius();
		fahrenheitState = new AirConStateTemperatureFahrenheit();
		temperatureLevelState = new AirConStateTemperatureLevel();
		fanSpeedState = new AirConStateFanSpeed();
		horizontalSwingState = new AirConStateHorizontalSwing();
		verticalSwingState = new AirConStateVerticalSwing();
	}
	
	/**
	 * Returns 0 when table or modes is null or no control points at the table. Otherwise a control
	 * whose tableId equals the table number supplies its kind, which is then refined: kind 7
	 * becomes a swing variant, kind 1 may become a swing variant or Turbo (16), and kind 8 may
	 * become Temp Heat (15) or Temp Level (17).
	 */
	public static int findFunctionTypeByTable(ModeList modes, AcTable table, DefinedKeyList keys) {
		
		int newType = 0;
		
		String tableName = "";
		
		if ((table != null) && (modes != null)) {
			
			if (table.name != null) {
				tableName = table.name.toLowerCase(Locale.US);
			}
			
			AppLogger.getInstance().developer(" ++++++++ findFunctionTypeByTable - " + tableName);
			
			// Each break below ends only the scan of the current mode's controls; later modes are
			// still scanned, so a matching control in a later mode replaces the type found
			// earlier.
			for(ModeDefinition md : modes) {

				if (md == null) {
					continue;
				}
				
				for(ControlEntry ce : md.controls) {
					
					if (ce == null) {
						continue;
					}
					
					if (ce.tableId == table.getTableNumber()) {
						
						String controlName = ce.name.toLowerCase(Locale.US);
						
						newType = ce.kind;
						
						AppLogger.getInstance().developer(" ++++++++ control.ControlType - " + newType + " = " + controlName);
						
						// Kind 7 is Swing; the steps below try to narrow it to Swing H (13), Swing
						// V (14) or Swing Direction (12), and otherwise keep the plain swing type.
						if (newType == 7) {
							
							boolean foundSupportedSwing = false;
							
							// A single defined key decides the swing type by its code
							if ((ce.keys != null) && (ce.keys.size() == 1) && (keys != null)) {
								
								KeyDefinition kd = ce.keys.get(0);
								
								DefinedKey key = keys.findKey(kd.definedKeyCode);
								
								if (key != null) {
									
									AppLogger.getInstance().developer(" ++++++++ Swing Control key: " + key.keyId + " - " + key.getName());
									
									// Key ids other than these three leave foundSupportedSwing
									// false, so the keyword and name checks still run.
									switch (key.keyId) {
										
										case 0x06:
											newType = 7;
											foundSupportedSwing = true;
											break;
										case 0x07:
											newType = 13;
											foundSupportedSwing = true;
											break;
										case 0x1E:
											foundSupportedSwing = true;
											newType = 14;
											break;
									}
								}
							}
							
							if (!foundSupportedSwing) {
								
								// Otherwise look at the keywords of the table's states
								for(KeywordEntry ke : table.states) {
									
									if (ke.text == null) {
										continue;
									}
									
									if (AirConStateHorizontalSwing.hasKeyword(ke.text)) {
										newType = 13;
										foundSupportedSwing = true;
										break;
									}
									
									if (AirConStateVerticalSwing.hasKeyword(ke.text)) {
										newType = 14;
										foundSupportedSwing = true;
										break;
									}
									
									if (AirConStateSwing.hasKeyword(ke.text)) {
										newType = 7;
										foundSupportedSwing = true;
										break;
									}
								}
								
								if (!foundSupportedSwing) {
									
									AppLogger.getInstance().developer(" ++++++++ control.ControlType - Swing " + newType + " = " + controlName);
									
									// Last resort: guess from the table and control names
									if (tableName.contains("vertical") || controlName.contains("vertical")) {
										newType = 14;
									}
									else if (tableName.contains("horizontal") || controlName.contains("horizontal")) {
										newType = 13;
									}
									else if (tableName.contains("direction") || controlName.contains("direction")) {
										newType = 12;
									}
									else if (tableName.contains("flow") || controlName.contains("flow")) {
										newType = 14;
									}
								}
							}
							
							break;
						}
						else if (newType == 1) {
							
							// For kind 1 (Other), a single key with one of the swing ids still
							// turns the control into a swing type; otherwise a super or turbo name
							// makes it Turbo (16), so a control named "Turbo Mode" without such a
							// key gives 16.
							boolean foundSupportedSwing = false;
							
							if ((ce.keys != null) && (ce.keys.size() == 1) && (keys != null)) {
								
								KeyDefinition kd = ce.keys.get(0);
								
								DefinedKey key = keys.findKey(kd.definedKeyCode);
								
								if (key != null) {
									
									AppLogger.getInstance().developer(" ++++++++ Swing Control key: " + key.keyId + " - " + key.getName());
									
									switch (key.keyId) {
										
										case 0x06:
											newType = 7;
											foundSupportedSwing = true;
											break;
										case 0x07:
											newType = 13;
											foundSupportedSwing = true;
											break;
										case 0x1E:
											foundSupportedSwing = true;
											newType = 14;
											break;
									}
								}
							}
							
							if (!foundSupportedSwing && (tableName.contains("super") ||
								controlName.contains("super") ||
								tableName.contains("turbo") ||
								controlName.contains("turbo"))) {
								
								newType = 16;
							}
							
							break;
						}
						
						// A heat table name (15) wins over the state-type 5 check (17); any other
						// temperature control stays 8.
						if (newType == 8) {
								
							if (tableName.contains("heat")) {
								newType = 15;
								break;
							}
							
							if (table.stateType == 5) {
								newType = 17;
								break;
							}
						}
						
						break;
					}
				}
			}
		}
		
		AppLogger.getInstance().developer(" ++++++++ findFunctionTypeByTable - New Type =  " + newType);
		
		return newType;
	}
	
	/**
	 * Maps the codes produced above to labels; any code outside 1 to 17, such as the 0 returned
	 * for no match, gives "".
	 */
	public static String getStateTypeName(int stateType) {
		
		String stateName = "";
		
		switch (stateType) {
			
			case 1:
				stateName = "Other";
				break;
			case 2:
				stateName = "Clean";
				break;
			case 3:
				stateName = "Filter";
				break;
			case 4:
				stateName = "Power";
				break;
			case 5:
				stateName = "Sleep";
				break;
			case 6:
				stateName = "Speed";
				break;
			case 7:
				stateName = "Swing";
				break;
			case 8:
				stateName = "Temp";
				break;
			case 9:
				stateName = "Timer";
				break;
			case 10:
				stateName = "Select";
				break;
			case 11:
				stateName = "Mode";
				break;
			case 12:
				stateName = "Swing Direction";
				break;
			case 13:
				stateName = "Swing H";
				break;
			case 14:
				stateName = "Swing V";
				break;
			case 15:
				stateName = "Temp Heat";
				break;
			case 16:
				stateName = "Turbo";
				break;
			case 17:
				stateName = "Temp Level";
				break;
		}
		
		return stateName;
	}
	
	public static void initialize() {
		instance = new AirConDefines();
	}
	
	/**
	 * Only state.StateType selects the converter; functionType matters only for StateType 5. A
	 * null state or Display returns without change, and StateTypes not handled below, such as 4,
	 * leave Value untouched.
	 */
	public static void updateStateValue(int functionType, AirConState state) {
		
		// Creates the shared converters on first use if initialize has not been called.
		if (instance == null) {
			initialize();
		}
		
		if (state == null || state.Display == null) {
			return;
		}
		
		switch (state.StateType) {
		  
			case 1:
				state.Value = instance.modesState.getValue(state.Display);
				break;
			case 2:
				
				String lowerCase = state.Display.toLowerCase(Locale.US);
				
				// The Celsius converter does not handle a "cont" text: the state at index 0 gets
				// Value 0 and "Cont Down", any other index gets Value 1 and "Cont Up", and Display
				// is replaced.
				if (lowerCase.contains("cont") && (state.StateIndex == 0)) {
					state.Value = 0;
					state.Display = "Cont Down";
				}
				else if (lowerCase.contains("cont")) {
					state.Value = 1;
					state.Display = "Cont Up";
				}
				else {
					state.Value = instance.celsiusState.getValue(state.Display);
				}
				
				break;
			case 3:
				state.Value = instance.fahrenheitState.getValue(state.Display);
				break;
			case 5:
			{
				// The matching state set depends on the function type
				AirConStateBase smState = null;
				
				// Swing (7) and Swing Direction (12) share one converter; a function type not
				// listed here, such as 8, leaves smState null and Value unchanged.
				switch (functionType) {
					
					case 6:
						smState = instance.fanSpeedState;
						break;
					case 7:
						smState = instance.swingState;
						break;
					case 12:
						smState = instance.swingState;
						break;
					case 13:
						smState = instance.horizontalSwingState;
						break;
					case 14:
						smState = instance.verticalSwingState;
						break;
					case 5:
						smState = instance.sleepState;
						break;
					case 17:
						smState = instance.temperatureLevelState;
						break;
				}
				
				if (smState != null) {
					state.Value = smState.getValue(state.Display);
				}
			}
				break;
			case 6:
				state.Value = instance.booleanState.getValue(state.Display);
				break;
		}
	}

	@Override
	protected void initValues() {
		
		displayValues = new Hashtable<Integer, String>();
		displayValues.put(1, "Other");
		displayValues.put(2, "Clean");
		displayValues.put(3, "Filter");
		displayValues.put(4, "Power");
		displayValues.put(5, "Sleep");
		displayValues.put(6, "Speed");
		displayValues.put(7, "Swing");
		displayValues.put(8, "Temp");
		displayValues.put(10, "Select");
		displayValues.put(11, "Mode");
		displayValues.put(12, "Swing Direction");
		displayValues.put(13, "Swing H");
		displayValues.put(14, "Swing V");
		displayValues.put(15, "Temp Heat");
		displayValues.put(17, "Temp Level");
		displayValues.put(16, "Turbo");
		displayValues.put(18, "Plasma");
	}
}
