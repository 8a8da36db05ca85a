/*
 * Profile with an id, type, flags, name and sort order, parceled field by field. Equality and
 * hashing use the id only, and toString shows the name.
 */
package gal.tic.gapp.elementos;

import android.os.Parcel;
import android.os.Parcelable;

import app.callback.RuntimeMarker;

import org.jetbrains.annotations.NotNull;

@RuntimeMarker
public class Profile implements Parcelable {
  private int       id;
  private int       type;
  private int       flags;
  private String    name;
  private int       sortOrder;

  /**
   * Only the id is set. The name stays null, so toString returns null, and type, flags and
   * sortOrder are 0.
   */
  public Profile(int id) { this.id = id; }
  public Profile(int id, String name, int type, int sortOrder) {
    this.id = id;
    // Flags always start at 0 here and are set later with setFlags.
    this.flags = 0;
    this.name = name;
    this.type = type;
    this.sortOrder = sortOrder;
  }

  public int getType() {
    return this.type;
  }
  public int getSortOrder() {
    return this.sortOrder;
  }
  public int getId() {
    return this.id;
  }
  public int getFlags() {
    return this.flags;
  }
  public String getName() {
    return this.name;
  }
  @Override
  public boolean equals(Object obj) {
    // Only the id is compared, so two profiles with equal ids and different names are equal.
    return (obj instanceof Profile) && (((Profile)obj).id == this.id);
  }
  @Override
  public int hashCode() {
    return this.id;
  }
  public void setId(int id) {
    this.id = id;
  }
  public void setFlags(int flags) { this.flags = flags; }
  public void setName(String name) {
    this.name = name;
  }

  @NotNull @Override
  public String toString() {
    return this.name;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.id);
    dest.writeInt(this.type);
    dest.writeString(this.name);
    dest.writeInt(this.sortOrder);
    dest.writeInt(this.flags);
  }

  public Profile(Parcel source) {
    // The read order matches writeToParcel: id, type, name, sortOrder, flags.
    id = source.readInt();
    type = source.readInt();
    name = source.readString();
    sortOrder = source.readInt();
    flags = source.readInt();
  }

  public static final Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator<Profile>() {
    public Profile createFromParcel(Parcel source) {
      return new Profile(source);
    }

    public Profile[] newArray(int size) {
      return new Profile[size];
    }
  };
}
