/*
 * Parcelable result of one setup mapping step, carrying a status, a function ID, three progress
 * counters and a function label across binder calls. writeToParcel and readFromParcel use the same
 * order, five ints then one string. CREATOR rebuilds an instance through the Parcel constructor.
 */
package com.elvora.control;

import android.os.Parcel;
import android.os.Parcelable;

public class SetupMapResult implements Parcelable
{
	public SetupMapResult()
	{
		
	}
	
	public SetupMapResult(int _status, int _funcId, int _bestCodeIdx, int _testKeyIdx, int _candidatesCount, String _funcLabel)
	{
		Status = _status;
		FunctionId = _funcId;
		CurrentBestMatchCodeIndex = _bestCodeIdx;
		CurrentTestKeyIndex = _testKeyIdx;
		CurrentCandidatesCount = _candidatesCount;
		FunctionLabel = _funcLabel;
	}
	
	public SetupMapResult(Parcel in)
	{
		readFromParcel(in);
	}

	/**
	 * Each int stays -1 to mark it unset until a constructor or a parcel read fills it.
	 */
	public int Status = -1;
	public int FunctionId = -1;
	public int CurrentBestMatchCodeIndex = -1;
	public int CurrentTestKeyIndex = -1;
	public int CurrentCandidatesCount = -1;
	public String FunctionLabel = "";
	
    @Override
	public int describeContents()
	{
		return 0;
	}
	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side without the
	 * other shifts every later field. If a read throws, it is printed, and fields not yet read
	 * keep their earlier values.
	 */
	public void readFromParcel(Parcel in)
	{
		try
		{
			Status = in.readInt();
			FunctionId = in.readInt();
			CurrentBestMatchCodeIndex = in.readInt();
			CurrentTestKeyIndex = in.readInt();
			CurrentCandidatesCount = in.readInt();

			FunctionLabel = in.readString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(Status);
		out.writeInt(FunctionId);
		out.writeInt(CurrentBestMatchCodeIndex);
		out.writeInt(CurrentTestKeyIndex);
		out.writeInt(CurrentCandidatesCount);

		out.writeString(FunctionLabel);
	}
	/**
	 * Parcel-reading code finds this by the field name CREATOR, so it has to stay public, static
	 * and named exactly so.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		@Override
		public SetupMapResult createFromParcel(Parcel in)
		{
			return new SetupMapResult(in);
		}
		@Override
		public SetupMapResult[] newArray(int size)
		{
			return new SetupMapResult[size];
		}
	};
}
