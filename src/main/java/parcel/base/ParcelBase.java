/*
 * Base class that fixes describeContents to return 0 for every subclass.
 */
package parcel.base;

public abstract class ParcelBase implements ParcelableContract {
    @Override
    public final int describeContents() {
        return 0;
    }
}
