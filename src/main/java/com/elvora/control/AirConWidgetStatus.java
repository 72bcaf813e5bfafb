/*
 * Parcels a widget's id, name and enabled flag in that order, with Enabled carried as 1 or 0.
 */
package com.elvora.control;

import android.os.Parcel;
import android.os.Parcelable;

public class AirConWidgetStatus implements Parcelable {

	public String Name = "";
	public int Id = 0;
	public boolean Enabled = true;
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		
	    public AirConWidgetStatus createFromParcel(Parcel in) {
	        return new AirConWidgetStatus(in); 
	    }
	    
	    public AirConWidgetStatus[] newArray(int size) {
	        return new AirConWidgetStatus[size];
	    }
	};
	
	AirConWidgetStatus(Parcel in) {
		readFromParcel(in);
	}

	public AirConWidgetStatus() {
		
	}
	
	public AirConWidgetStatus(int id, String name, boolean enabled) {
		
		Id = id;
		Name = name;
		Enabled = enabled;
	}

	/**
	 * Must read in the same order as writeToParcel; an exception is printed and leaves only the
	 * fields read so far.
	 */
	public void readFromParcel(Parcel parcel) {

		try {
			Id = parcel.readInt();
			Name = parcel.readString();
			Enabled = (parcel.readInt() == 1);
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	@Override
	public String toString() {
		return Name;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		try {
			parcel.writeInt(Id);
			
			// A null Name is replaced on this object as well, so the written string is never null.
			if (Name == null) {
				Name = "";
			}
			
			parcel.writeString(Name);
			parcel.writeInt(Enabled ? 1 : 0);
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
}
