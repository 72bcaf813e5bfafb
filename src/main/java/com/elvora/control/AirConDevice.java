/*
 * Carries one air-conditioner device's identity strings and its list of AirConFunction objects
 * between Android components as a Parcelable. writeToParcel and readFromParcel must keep the same
 * order: Id, Name, Brand, Model, DeviceTypeName, Version, a function count, then the function
 * array only when the count is above zero. Both steps print and swallow any error, so a failed
 * read leaves only the fields read so far.
 */
package com.elvora.control;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvora.util.AppLogger;

import java.util.ArrayList;
import java.util.List;

public class AirConDevice implements Parcelable {

	public String Name = "";
	public String Brand = "";
	public String Model = "";
	public String DeviceTypeName = "";
	public String Version = "";
	public int Id = 0;
	
	/**
	 * Raw list expected to hold AirConFunction items; readFromParcel casts each unparcelled
	 * element to that type.
	 */
	public List AirConFunctions = new ArrayList();
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		
	    public AirConDevice createFromParcel(Parcel in) {
	        return new AirConDevice(in); 
	    }
	    
	    public AirConDevice[] newArray(int size) {
	    	
	    	AppLogger.getInstance().developer("------- create AirCon device: " + size);
	    	
	    	return new AirConDevice[size];
	    }
	};
	
	AirConDevice(Parcel in) {
		readFromParcel(in);
	}
	
	public AirConDevice(int id, String name, String type, String brand, String model, String version, ArrayList acfunctions) {
		
		Id = id;
		Name = name;
		
		DeviceTypeName = type;
		
		Brand = brand;
		Model = model;
		
		Version = version;
		
		// A null list keeps the default empty list, so AirConFunctions is not null after this
		// constructor.
		if (acfunctions != null) {
			AirConFunctions = acfunctions;
		}
		
	}
	
	public void readFromParcel(Parcel in) {

		try {
			Id = in.readInt();
			Name = in.readString();
			Brand = in.readString();
			Model = in.readString();
			DeviceTypeName = in.readString();
			Version = in.readString();

			// The count only tells whether an array follows; the number of functions added comes
			// from the array itself, and they are appended to the current list.
			int size = in.readInt();
			
			if (size > 0) {
				
				Parcelable[] parcels = null;
				
				try {
				
					parcels = in.readParcelableArray(AirConFunction.class.getClassLoader());
					
					if (parcels != null) {
						
						for(Parcelable p : parcels) {
							
							AirConFunctions.add((AirConFunction)p);
						}
					}
				}
				catch(Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		catch (Exception e) {
			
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
			parcel.writeString(Name);
			parcel.writeString(Brand);
			parcel.writeString(Model);
			parcel.writeString(DeviceTypeName);
			parcel.writeString(Version);
			
			if (AirConFunctions != null && AirConFunctions.size() > 0) {
				
				AppLogger.getInstance().developer("------- write AirCon Functions...");

				parcel.writeInt(AirConFunctions.size());
				
				AirConFunction[] parceled = new AirConFunction[AirConFunctions.size()];

		        AirConFunctions.toArray(parceled);

		        parcel.writeParcelableArray(parceled, 0);
		        
				AppLogger.getInstance().developer("------- write AirCon Functions: " + parceled.length);
   
			}
			else {
				// A zero count with no array tells readFromParcel to skip the array read.
				parcel.writeInt(0);
			}

		}
		catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
}
