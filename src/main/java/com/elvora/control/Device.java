/*
 * Carries a saved device across a binder. writeToParcel and the Parcel constructor must change
 * together, because a parcel is read back purely by position.
 */
package com.elvora.control;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A saved IR device as the IControl and ISetup binders hand it to clients. Parcel order: Id,
 * Name, Brand, Model, DeviceTypeName, the function count, then the IRFunction array when the
 * count is positive (as AirConDevice, without Version).
 */
public class Device implements Parcelable {

	public int Id = 0;
	public String Name = "";
	public String Brand = "";
	public String Model = "";
	public String DeviceTypeName = "";
	/**
	 * Raw list; writeToParcel copies it into an IRFunction array, so it may hold only IRFunction
	 * objects.
	 */
	public List Functions = new ArrayList();

	public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {

		public Device createFromParcel(Parcel in) {
			return new Device(in);
		}

		public Device[] newArray(int size) {
			return new Device[size];
		}
	};

	Device(Parcel in) {
		Id = in.readInt();
		Name = in.readString();
		Brand = in.readString();
		Model = in.readString();
		DeviceTypeName = in.readString();
		// The count is only tested for being positive, since the parcelable array that follows
		// carries its own length.
		if (in.readInt() > 0) {
			for (Parcelable p : in.readParcelableArray(IRFunction.class.getClassLoader())) {
				Functions.add(p);
			}
		}
	}

	/**
	 * In this constructor, type comes before brand and model, unlike the order of the fields and
	 * the parcel.
	 */
	public Device(int id, String name, String type, String brand, String model, ArrayList functions) {
		Id = id;
		Name = name;
		DeviceTypeName = type;
		Brand = brand;
		Model = model;
		if (functions != null) {
			// The caller's list is kept, not copied, so later changes to it show here; null leaves
			// the empty list.
			Functions = functions;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(Id);
		parcel.writeString(Name);
		parcel.writeString(Brand);
		parcel.writeString(Model);
		parcel.writeString(DeviceTypeName);
		parcel.writeInt(Functions.size());
		if (Functions.size() > 0) {
			IRFunction[] parceled = new IRFunction[Functions.size()];
			Functions.toArray(parceled);
			parcel.writeParcelableArray(parceled, 0);
		}
	}
}
