/*
 * Keeps one table's list of states with a cursor into it, moves that cursor in answer to keys, and
 * writes into a frame's bit list either the current state's value or a checksum computed from the
 * frame's own bits. Frames hold one list entry per bit, where any non-zero entry means 1, and the
 * positions written come from bitFields. setState marks the table enabled; consumeStateInfo, while
 * the table is also ready, returns one snapshot and clears that mark. load and save map the fields
 * to an AT element's attributes, with the states nested inside it.
 */
package com.elvora.actable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.elvora.util.AppLogger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class AcTable implements XmlNode {
    public static final String TAG_NAME = "AT";
    public ArrayList<Integer> dataFrames;
    public ArrayList<Integer> txFrames;
    public String name;
    /**
     * 1 wraps stepping past either end, 2 jumps straight to defaultState when stepping toward it,
     * and other values stop at the ends.
     */
    public int scanMode;
    private int tableNumber;
    /**
     * 0 and 1 write the current state's value into the frame, 2 to 15 write a checksum instead,
     * and any other value writes nothing.
     */
    public int codingScheme;
	/**
	 * Start and end bit index of the range a checksum reads; the end is exclusive except under
	 * scheme 8. Schemes 2 to 15 need at least two entries here, or the array access throws.
	 */
	public int[] criteria;
    public int stateType;
    /**
     * Turned into frame positions by XmlHelper.toIndexList for insertData; scheme 8 also leaves
     * these positions out of its count.
     */
    public int[] bitFields;
	public StateTable states;
    public int defaultState;
    /**
     * -1 means not yet chosen; getCurrentState then substitutes defaultState.
     */
    private int currentState;
    private boolean enabled;
	private boolean ready;
	/**
	 * Set by load for state types 0 and 7; while set, ready reads as false, so isActive and
	 * consumeStateInfo stay off.
	 */
	private boolean fixedState;
	
	public AcTable() {   
		super();
		dataFrames = new ArrayList<Integer>();
        txFrames = new ArrayList<Integer>();
        name = "";
        scanMode = 0;
        tableNumber = -1;
        codingScheme = 0;
        criteria = new int[] { };
        stateType = 0;
        bitFields = new int[] { };
        states = new StateTable();
        defaultState = 0;
        currentState = -1;
        enabled = true;
        ready = false;
        fixedState = false;
	}

	/**
	 * Reverses the low numToDo bits by moving numIn's lowest bit into result from the right on
	 * each pass. With 0b0011 and 4 passes, result grows 1, 11, 110, 1100.
	 */
	private byte reverseBits(byte nVal, int numToDo) {
		byte result = 0;
		byte numIn = nVal;
		for(int j=0;j<numToDo;j++){
			result <<= 1;
			result |= numIn & 0x01; //copy the LSB of numIn to result
			numIn >>>= 1; //shift down and get ready to write the next new numIn
		}
		return result;
	}

	/**
	 * Reads length entries from start onward, with the first entry as the highest bit. Entries
	 * 1,0,1,1 give 0b1011, which is 11. Callers use lengths 1, 4 and 8, so the value fits the
	 * byte.
	 */
	private byte packBits(int start, int length, List<Byte> data) {
		int counter;
		byte bits;
		bits = 0;
		for(counter=start;counter<(start+length);counter++){
			bits <<= 1;
			bits |= data.get(counter).byteValue() == 0x00 ? 0 : 1;
		}
		return bits;
	}

	/**
	 * In scanMode 2 a default above the current index is reached in one jump. Otherwise the index
	 * steps up by one; at the last index only scanMode 1 wraps to 0, and other modes leave both
	 * the index and enabled alone. With 4 states at index 3, mode 1 gives 0 and mode 0 keeps 3.
	 */
	private void incrementState() { 
		int nextIndex;
		int cstate = getCurrentState();
		if(scanMode == 2 && defaultState > cstate) {
			//Default State Scan Mode
			setState(defaultState);
		} else {
			//AMX or No Scan Mode
			AppLogger.getInstance().developer("[Increment State] ");
			
			nextIndex = cstate;
			if(nextIndex < (states.size() - 1)){
				nextIndex++;
				// The current index is re-set first; the net result is the index plus one, with
				// the table enabled.
				setState(nextIndex - 1);
				setState(nextIndex);
			} else {
				if(scanMode == 1) {
					//No Scan Mode
					setState(0);
				}
			}
		}		
	}
	
	/**
	 * Mirrors incrementState: scanMode 2 jumps down to a lower default, otherwise the index steps
	 * down by one, and at index 0 only scanMode 1 wraps to the last state.
	 */
	private void decrementState() {
		int nextIndex;
		int cstate = getCurrentState();
		if(scanMode == 2 && defaultState < cstate) {
			//Default State Scan Mode
			setState(defaultState);
		} else {
			//AMX or No Scan Mode
			AppLogger.getInstance().developer("[Decrement State] ");
			
			nextIndex = cstate;
			if(nextIndex > 0) {
				nextIndex--;
				setState(nextIndex);
			} else {
				if(scanMode == 1) {
					//No Scan Mode
					setState(states.size() - 1);
				}
			}
		}		
	}

	/**
	 * Computes one checksum over the bits from criteria[0] to criteria[1] and hands it to
	 * insertData, which writes its low bits into the bitFields positions; packed keeps the result
	 * for the closing log line.
	 */
	private void applyCoding(List<Byte> bits) {
		int packed;
		int temp;
		int k;
		int checksum;
		
		packed = 0;

		switch(codingScheme) {
		case 2:
			//One's complement of the packed data bytes
			k =  criteria[0];
			// Takes one byte every 16 bits and packs them high to low, so criteria 0 and 32 give
			// (byte at 0 << 8) | byte at 16, which is then complemented.
			while(k < criteria[1]){
				packed = ((packed << 8) + (packBits(k,8,bits) & 0xff));
				k = k + 16;
			}
			insertData(bits, ~packed);
			break;
			
		case 3:
			//Power Line Control

			//Swap bits within Power Line nibbles
			k = 0;
			checksum = 0;
			k = criteria[0];
			while(k < criteria[1]) {
				// Each nibble is bit-reversed before it is added, so 0001 counts as 8; the low
				// byte of the sum is then reversed over 8 bits.
				checksum = checksum + (0xff & reverseBits(packBits(k, 4, bits), 4));
				k = k + 4;
			}		
			checksum = reverseBits((byte)(checksum & 0xff),8);
			packed = checksum;
			
			insertData(bits, packed & 0xff);
			break;
			
		case 4:
			//Sum up data bytes
			k = criteria[0];
			packed = 0;
			while(k < criteria[1]){
				packed = packed + (0xff & packBits(k, 8, bits));
				k = k + 8;
			}
			insertData(bits, (packed & 0xff));
			break;
			
		case 5: 
		case 6:
			//Coding Scheme selects sum up or XOR of Nibbles	
			temp = 0;
			k = criteria[0];
			checksum = (codingScheme == 5 ? 0x00 : 0x00);
			// Scheme 5 adds the nibbles and scheme 6 XORs them, and only the low 4 bits are
			// written; nibbles 3 and 5 give 8 under 5 and 6 under 6.
			while(k < criteria[1]){
				if(codingScheme == 5){
					checksum = checksum + (0xff & packBits(k, 4, bits));
				}else{
					checksum = checksum ^ packBits(k, 4, bits);
				}
					
				k = k + 4;
			}
			packed = checksum;
			insertData(bits, (checksum & 0x0f));
			break;
			
		case 7:
			//Power Line Control Check Sum (Reverse the bits of each byte)	
			k = 0;
			checksum = 0;
			k = criteria[0];
			// Works like scheme 3 over whole bytes: each byte is reversed, the bytes are summed,
			// and the low byte of the sum is reversed back.
			while(k < criteria[1]){
				temp = packBits(k, 8, bits);
				checksum = checksum + (0xff & reverseBits((byte)temp, 8));
				k = k + 8;
			}		
			checksum = reverseBits((byte)(checksum & 0xff), 8);
			packed = checksum;
			insertData(bits, checksum & 0xff);
			break;

		case 8:
			//Sum up and negate using check sum bit fields
			k =  criteria[0];
			List<Integer> excludeIndices;
			
			// Counts set bits from criteria[0] to criteria[1] inclusive, skipping the positions
			// the checksum itself will occupy.
			excludeIndices = XmlHelper.toIndexList(bitFields);
			packed = 0;
			while(k <= criteria[1]){
				if( ! excludeIndices.contains(k)) {
					packed = packed + (0xff & packBits(k, 1, bits));
				}
				k++;
			}		
			
			// A count of 5 with 4 output positions gives ~5 = 0xFA; its low bits 1010 reverse to
			// 0101, which is 5.
			packed = reverseBits((byte)(~(byte)(packed & 0xff)),excludeIndices.size());
			insertData(bits, packed & 0xff);
			break;
		
		case 9:
			//Similar to coding of 3 but subtracts 8 before reversing the sum
			k = criteria[0];
			packed = 0x00;
			while(k < criteria[1]){
				temp = packBits(k, 4, bits);
				temp = reverseBits((byte)temp, 4);
				packed += temp & 0xff;
				k = k + 4;
			}
			// Nibbles 0001 and 0001 reverse to 8 each and sum to 16; less 8 that is 8, which
			// reverses over 8 bits to 0x10.
			packed -= 8;
			insertData(bits, reverseBits((byte)(packed & 0xff), 8));			
			break;
		
		case 10:
			//Handle NEC coding scheme - check sum of every other nibble, dropping the bit under the cursor
			int offset;
			int cursorPosition;
			byte nibble;
			
			// Reads one nibble per byte starting at criteria[0]; cursorPosition is compared with k
			// as a frame bit index.
			cursorPosition = AcDescriptor.Cursor.position;
			k =  criteria[0];
			packed = 0;
			
			//Do    This   loop   for   each   nibble   in   data
			while(k < criteria[1]){
				nibble = packBits(k, 4, bits);

				//Remove the pointed bit, shift the lower bits up and set the bit freed at the cursor
				if((cursorPosition >= k) && (cursorPosition < (k + 4))){
					// With the cursor at offset o inside this nibble, the bits before it stay, a 1
					// is placed at the cursor, and the cursor bit and the bits after it move one
					// place toward the end, so the last bit drops out. Nibble 1010 with o = 1
					// becomes 1101.
					offset = cursorPosition - k;
					nibble = (byte)(((nibble >>> 1) & (0x07 >>> offset))
							| ((0x0F << (4 - offset)) & nibble)
							| (1 << (3 - offset)));
				}
				
				//The cursor lies in this byte, so the next nibble starts one bit earlier
				if((cursorPosition >= k) && (cursorPosition < (k + 8))){
					// When the cursor lies in the current byte, the next nibble is read from k + 7
					// instead of k + 8.
					k--;
				}
								
				//Reverse this nibble and add it to the existing checksum
				packed = packed + (0xff & reverseBits(nibble, 4));
				k = k + 8; //skip over current nibble and next nibble     
			}
			// Only the low 4 bits of the sum are kept, then they are reversed over 4 bits and
			// written.
			packed &= 0x0F;
			packed = reverseBits((byte)packed, 4);
			insertData(bits, packed & 0x0f);
			break;

		case 11:
			// Read all data bits and form complement of sum;this is like 4 instead of 1
			k =  criteria[0];
			packed = 0;
			while(k < criteria[1]){
				packed += (0xff & reverseBits(packBits(k, 8, bits), 8));					
				k = k + 8;
				}			
				packed = reverseBits((byte)(~(packed & 0xff)),8);
				insertData(bits, packed & 0xff);
				break;
		case 12:
			//Read   all   data   bits   and   add   3.
			k = criteria[0];
			packed = 0;
			while(k < criteria[1]){
				// reverseBits' result is added unmasked, so bytes of 0x80 and above add as
				// negatives, but the final & 0xff leaves the same low byte an unsigned sum would.
				packed += reverseBits(packBits(k, 8,bits), 8);
				k = k + 8;
			}     
      
			packed = reverseBits((byte)((packed + 3) & 0xff), 8);
			insertData(bits, packed & 0xff);
			break;
      
		case 13:
		case 14:
			{
				//Similar to 4 but sum up the complement of each byte
				k = criteria[0];
				packed = 0;
				while(k < criteria[1]){
					temp = packBits(k, 8, bits);
					temp = reverseBits((byte)temp, 8);
					temp = ~temp;
					packed += temp & 0xff;	
					k = k + 8;
				}

				// After the complements are summed, scheme 13 subtracts 209 and scheme 14
				// subtracts 205; the low byte is then reversed and written.
				if(codingScheme ==13){
					packed -= 209;
				}
          
				if(codingScheme == 14){
					packed -= 205;
				}
		      
				packed = reverseBits((byte)(packed & 0xff), 8);
				insertData(bits, packed & 0xff);
			}
			break;

		case 15:
          	//Sum   up   data   bits   and   add   117
			k =  criteria[0];
			packed = 0;
			while(k < criteria[1]){
				temp = packBits(k, 8, bits);
				temp = reverseBits((byte)temp, 8);
				packed += temp & 0xff;
				k = k + 8;
			}     
			
			packed = reverseBits ((byte)((packed + 117) & 0XFF), 8);
			insertData(bits, packed & 0xff);
			break;
		}
		// For a scheme with no case above, nothing is written and packed logs as 00.
		AppLogger.getInstance().developer("[" + codingScheme + " " + String.format("%02X] ", packed));		
	}

	/**
	 * Writes data's bits, lowest first, from the last listed position backwards, so the first
	 * position gets the highest bit. Positions 10, 11, 12 with data 6 (110) set 12 to 0, 11 to 1
	 * and 10 to 1. Bits above the position count are dropped, and each stored entry is 0 or 1.
	 * With only a default branch, every scheme writes the same way.
	 */
	private void insertData(List<Byte> bits, int data)  {
		int resultIndex;
		int i;
		int len;

		List<Integer> bitList;
		bitList = XmlHelper.toIndexList(bitFields);
		
		int[] positions = new int[bitList.size()];
		for(i=0;i<bitList.size();i++){
			positions[i] = bitList.get(i);
		}
		
		switch(codingScheme) {
		default:
			resultIndex =  positions.length - 1;
			len =   positions.length;
			for(i=0;i<len;i++) {
				bits.set(positions[resultIndex - i], (byte)((data >>> i) & 0x01));
				AppLogger.getInstance().developer("### AcTable.insertData : " + positions[resultIndex - i] + " - " + bits.get(positions[resultIndex - i]));
			}
			break;
		}
	}
	
	public int getTableNumber() {
		return tableNumber;
	}
	
	/**
	 * Builds the same snapshot as consumeStateInfo, but it ignores ready and leaves enabled
	 * untouched.
	 */
	public StatusDefinition getStateInfo(){
		StatusDefinition status = new StatusDefinition();
		status.meta.stateType = this.stateType;
		status.state = this.states.get(this.getCurrentState());
		status.meta.currentIndex = this.getCurrentState();
		status.meta.stateCount = this.states.size();
		return status;
	}
	
	
	/**
	 * Codes 0 and 1 step, 2 goes to targetState via changeState, 3 and others leave the state. The
	 * current state's text is always returned.
	 */
	public String sendKey(KeyDefinition key) {
			AppLogger.getInstance().debug("-- AcTable.SendKey: " + key.name);
		
		AppLogger.getInstance().developer("[Key ");
		switch(key.functionCode) {
		case 0:
			this.incrementState();
			AppLogger.getInstance().developer("Inc] ");
			break;
		case 1:
			this.decrementState();
			AppLogger.getInstance().developer("Dec] ");
			break;
		case 2:
			this.changeState(key.targetState);
			AppLogger.getInstance().developer("Exact] ");
			break;
		case 3:
			AppLogger.getInstance().developer("Confirm] ");
			break;
		}
		return states.get(this.getCurrentState()).text;
	}
	
	/**
	 * Stores the index without a range check and enables the table, so the next consumeStateInfo
	 * reports it.
	 */
	public void setState(int newStateIndex) {
		currentState = newStateIndex;
		this.setEnabled(true);
		AppLogger.getInstance().developer(" ------------------- [SetState " + this.getCurrentState() + "] ");
	}

	/**
	 * The current state's skipData flag blocks any write before a scheme is chosen. The null-state
	 * check guards only the scheme 0 and 1 path, which writes the state's value; the other schemes
	 * compute from the frame alone.
	 */
	public void processData(DataFrame df){
		if(df != null) {
			KeywordEntry state = states.get(getCurrentState());
			if(state != null && state.meta != null && state.meta.skipData){
				AppLogger.getInstance().developer("[M Skip Data] ");
				return;
			}
			
			if(codingScheme != 0 && codingScheme !=1) {
				applyCoding(df.data);
			}else if(state == null) {
				return;
			} else {
				AppLogger.getInstance().developer("[State:" + getCurrentState() + String.format(" = %02X] ", state.value));
				insertData(df.data, (int)state.value);
			}
		}
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	
	public boolean isActive() {
		return (enabled && ready);
	}

	/**
	 * Reads the attributes, then the nested states, then advances to the next tag. Fields read
	 * before a failure stay set, and the result is true only when no parser or I/O exception was
	 * caught. fixedState is only set here and never cleared.
	 */
	@Override
	public boolean load(XmlPullParser parser) {
		XmlHelper.expectStart(parser, TAG_NAME);		
			boolean result = false;
		
		AppLogger.getInstance().developer("--------- loading acTable: ");
		if(parser.getName().equalsIgnoreCase(TAG_NAME)) {
			try{
				this.name = parser.getAttributeValue(null, "NM");
				this.tableNumber = XmlHelper.readInt(parser, "TN");
				this.codingScheme = XmlHelper.readInt(parser, "CS");
				this.scanMode = XmlHelper.readInt(parser, "AE");
				this.defaultState = XmlHelper.readInt(parser, "DS");
				this.stateType = XmlHelper.readInt(parser, "NT");
				
				this.dataFrames = (ArrayList<Integer>) XmlHelper.splitList(parser.getAttributeValue(null, "DFS"));
				this.txFrames = (ArrayList<Integer>) XmlHelper.splitList(parser.getAttributeValue(null, "TX"));
				
				this.criteria = XmlHelper.parseIntArray(parser.getAttributeValue(null, "CR"));
				this.bitFields = XmlHelper.parseIntArray(parser.getAttributeValue(null, "BF"));

				AppLogger.getInstance().developer("--------- loading acTable: " + this.name + " - " + String.valueOf(this.ready));
				
				this.states.load(parser);
				
				parser.nextTag();
				if(this.stateType ==7 || this.stateType==0){
					this.fixedState=true;
				}	
				result = true;
			}catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
		} else {
			AppLogger.getInstance().error(" @@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@ loading acTable ERROR");
		}
			
		return result;
	}
	
	/**
	 * Writes the attributes load reads, leaving out CR and BF when their arrays are null. The
	 * result is whatever saving the states returned, or false on a null serializer or a caught
	 * exception.
	 */
	@Override
	public boolean save(XmlSerializer serializer) {
		boolean result = false;
		
		if(serializer != null){
			try {
				serializer.startTag(null, TAG_NAME);
                serializer.attribute(null, "NM", name);
                serializer.attribute(null, "TN", Integer.toString(tableNumber));
                serializer.attribute(null, "CS", Integer.toString(codingScheme));
                serializer.attribute(null, "AE", Integer.toString(scanMode));
                serializer.attribute(null, "DS", Integer.toString(defaultState));
                serializer.attribute(null, "NT", Integer.toString(stateType));
                
                serializer.attribute(null, "DFS", XmlHelper.joinList(dataFrames));
                serializer.attribute(null, "TX", XmlHelper.joinList(txFrames));
                
                if(criteria != null){
                	serializer.attribute(null, "CR", XmlHelper.joinIntArray(criteria));
                }
                
                if(bitFields != null){
                	serializer.attribute(null, "BF", XmlHelper.joinIntArray(bitFields));
                }
                boolean written = XmlHelper.saveList(serializer, StateTable.TAG, states);
            
				serializer.endTag(null, TAG_NAME);
				
				result = written;
				
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}

	/**
	 * Any stored -1, whether from construction, setState(-1) or applyState(-1), reads back as
	 * defaultState, so -1 acts as a reset to the default.
	 */
	public int getCurrentState() {
		if(currentState == -1) {
			currentState = defaultState;
		}
		return currentState;
	}
	
	/**
	 * Returns null unless the table is both enabled and ready; otherwise it returns a snapshot and
	 * disables the table until the next setState or setEnabled(true).
	 */
	public StatusDefinition consumeStateInfo() {
		StatusDefinition status = null;
		if(this.isActive()) {
			status = new StatusDefinition();
			status.meta.stateType = this.stateType;
			status.state = this.states.get(this.getCurrentState());
			status.meta.currentIndex = this.getCurrentState();
			status.meta.stateCount = this.states.size();
			this.setEnabled(false);
		}
		return status;
	}
	
	/**
	 * Moves the cursor without enabling the table, so this change produces no snapshot.
	 */
	public void applyState(int targetIndex) {
		currentState = targetIndex;
		AppLogger.getInstance().developer(" ------------------- [ApplyState " + this.getCurrentState() + "] ");		
	}

	/**
	 * A fixed table ignores the value and stays not ready.
	 */
	public void setReady(boolean value) {
		if(fixedState){
			this.ready = false;
		} else {
			this.ready = value;
		}
	}
	public boolean isReady() {
		if(fixedState) {
			ready = false;
		}
		return ready;
	}

	/**
	 * Negative targets are commands: -1 goes to the default, -2 makes no change, -10 steps up and
	 * -11 steps down; any other negative returns with no effect. A non-negative index at or past
	 * the state count is ignored but still reaches the closing log line.
	 */
	public void changeState(int targetIndex) {
		if(targetIndex < 0) {
			switch(targetIndex) {

			case -1:
				AppLogger.getInstance().developer("[Set Default State] ");
				this.setState(defaultState);
				break;

			case -2:
				AppLogger.getInstance().developer("[No State Change] ");
				return;

			case -10:
				AppLogger.getInstance().developer("[Increment State] ");
				this.incrementState();
				break;

			case -11:
				AppLogger.getInstance().developer("[Decrement State] ");
				this.decrementState();
				break;

			default:
				return;
			}
		} else {
			AppLogger.getInstance().developer("[Set State] ");
			if(targetIndex < states.size()) {
				this.setState(targetIndex);
			}
		}
		AppLogger.getInstance().developer("[SetState " + this.getCurrentState() + "] ");		
	}
}
