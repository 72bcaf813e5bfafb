package com.elvora.control;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Builds instances through the package-private Parcel constructor, and newArray sizes typed
 * arrays.
 */
class IRFunction$1 implements Parcelable.Creator {
    IRFunction$1() {
        super();
    }

    @Override
    public IRFunction createFromParcel(Parcel parcel) {
        return new IRFunction(parcel);
    }

    @Override
    public IRFunction[] newArray(int size) {
        return new IRFunction[size];
    }
}
