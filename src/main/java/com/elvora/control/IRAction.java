/*
 * Carries one key press across a binder as three ints.
 */
package com.elvora.control;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One key to send: the device, its function (key id) and how long to hold it in ms.
 * Parcel order: DeviceId, Function, Duration.
 */
public class IRAction implements Parcelable {

	public int DeviceId = 0;
	public int Function = 0;
	public int Duration = 0;

	public static final Parcelable.Creator<IRAction> CREATOR = new Parcelable.Creator<IRAction>() {

		public IRAction createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so the three reads fill DeviceId, Function
			// and Duration in the order writeToParcel wrote them.
			return new IRAction(in.readInt(), in.readInt(), in.readInt());
		}

		public IRAction[] newArray(int size) {
			return new IRAction[size];
		}
	};

	public IRAction(int deviceId, int function, int duration) {
		DeviceId = deviceId;
		Function = function;
		Duration = duration;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// These writes must stay in the order createFromParcel reads them.
		parcel.writeInt(DeviceId);
		parcel.writeInt(Function);
		parcel.writeInt(Duration);
	}
}
