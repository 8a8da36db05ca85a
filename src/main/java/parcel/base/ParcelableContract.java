/*
 * Adds nothing beyond Parcelable; describeContents is only declared again here.
 */
package parcel.base;

import android.os.Parcelable;

/**
 * The Parcelable contract that ParcelBase fills in.
 */
public interface ParcelableContract extends Parcelable {
    @Override
    int describeContents();
}
