/*
 * Category element that can be written to and rebuilt from a Parcel, holding active and editable
 * as 1/0 ints next to the DefaultElement fields. Equality and hashing use the id alone, so two
 * copies with different labels are equal.
 */
package gal.tic.gapp.elementos;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import app.callback.RuntimeMarker;

@RuntimeMarker
public class Category extends DefaultElement implements Parcelable {
  private int     active;
  private int     editable;

  public Category(int id, String name, @Nullable String alias, int active, int editable) {
    // The code is fixed to "vacio"; name becomes the label and alias the description.
    super(id, "vacio", name, alias);
    this.active = active;
    this.editable = editable;
  }

  public Category(SearchableCategory cat) {
    // The mapping differs from the other constructor: the searchable name becomes the code, the
    // alias becomes the label, and the description is null.
    super(cat.getNumericId(), cat.getName(), cat.getAlias(), null);
    // Example: expanded and not selected gives active 1 and editable 0.
    this.active = cat.isExpanded()?1:0;
    this.editable = cat.isSelected()?1:0;
  }

  public boolean isEditable() {
    // Only exactly 1 counts as true; 2 or -1 read as false.
    return editable == 1;
  }
  public boolean isActive() {
    return (active == 1);
  }

  public void setEditable(int editable) {
    this.editable = editable;
  }
  public void setActive(int active) {
    this.active = active;
  }

  @Override
  public boolean equals(Object obj) {
    return ((obj instanceof Category) && (getId() == ((Category) obj).getId()));
  }
  @Override
  public int hashCode() {
    return getId();
  }

  /**
   * super() leaves every field empty, and readFromParcel then fills them all.
   */
  public Category(Parcel source) { super(); readFromParcel(source); }
  public void readFromParcel(Parcel source) {
    // Read order must match writeToParcel: id, code, label, description, active, editable.
    id = source.readInt();
    code = source.readString();
    label = source.readString();
    description = source.readString();
    active = source.readInt();
    editable = source.readInt();
  }

  @Override public void writeToParcel(Parcel dest, int flag) {
    dest.writeInt(id);
    dest.writeString(code);
    dest.writeString(label);
    dest.writeString(description);
    dest.writeInt(active);
    dest.writeInt(editable);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
    public Category createFromParcel(Parcel source) {
      return new Category(source);
    }
    public Category[] newArray(int size) {
      return new Category[size];
    }
  };
}
