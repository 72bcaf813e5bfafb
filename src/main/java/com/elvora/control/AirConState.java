/*
 * Holds one selectable air-conditioner state: display text, id, state category, numeric value, its
 * index and the highest index. AirConDefines.updateStateValue uses StateType and Display, and
 * StateIndex for "cont" texts, to fill Value. Parcel reads and writes keep the order Id, Display,
 * StateType, Value, StateIndex, MaxState, Enabled.
 */
package com.elvora.control;

import android.os.Parcel;
import android.os.Parcelable;

public class AirConState implements Parcelable {
	
	public String Display = "";
	public int Id = 0;
	public int StateType = 0;
	public int Value = 0;
	public int StateIndex = 0;
	public int MaxState = 0;
	public boolean Enabled = false;
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		
	    public AirConState createFromParcel(Parcel in) {
	        return new AirConState(in); 
	    }
	    
	    public AirConState[] newArray(int size) {
	        return new AirConState[size];
	    }
	};
	
	AirConState(Parcel in) {
		readFromParcel(in);
	}

	public AirConState() {
		
	}
	
	public AirConState(int id, String display, int type, int value, int stateIndex, int maxState, boolean enabled) {
		
		Id = id;
		Display = display;
		StateType = type;
		Value = value;
		Enabled = enabled;
		
		StateIndex = stateIndex;
		MaxState = maxState;
	}

	public void readFromParcel(Parcel parcel) {

		try {
			Id = parcel.readInt();
			Display = parcel.readString();
			StateType = parcel.readInt();
			Value = parcel.readInt();
			
			StateIndex = parcel.readInt();
			MaxState = parcel.readInt();
			// Enabled travels as an int, with only 1 meaning true.
			Enabled = (parcel.readInt() == 1);
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString() {
		return Display;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		try {
			parcel.writeInt(Id);
			
			// Replaces a null Display on this object itself, so the written text is never null and
			// the object keeps the replacement.
			if (Display == null) {
				Display = "";
			}
			
			parcel.writeString(Display);
			parcel.writeInt(StateType);
			parcel.writeInt(Value);
			
			parcel.writeInt(StateIndex);
			parcel.writeInt(MaxState);
			parcel.writeInt(Enabled ? 1 : 0);

		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
}
