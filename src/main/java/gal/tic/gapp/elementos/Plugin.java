/*
 * Describes a plugin through its title, version, url, icon and info Uris, description and a
 * numeric status, and carries it between components as a Parcelable. Nested holders group the
 * mode, level and link constants, and the outer class keeps the code, status and plugin-slot
 * numbers. Only status 1 makes a plugin active or enabled.
 */
package gal.tic.gapp.elementos;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import app.callback.RuntimeMarker;

@RuntimeMarker
public class Plugin implements Parcelable {
  /**
   * Mode constants: one string and five ints counting 0 to 4.
   */
  public static class Modes {
    public static final String  ACTUAL_TIME             = "ACTUALTIME";
    public final static int     KIND_NONE               = 0;
    public final static int     KIND_ONE                = 1;
    public final static int     KIND_TWO                = 2;
    public final static int     KIND_THREE              = 3;
    public final static int     KIND_FOUR               = 4;
  }
  public static class Levels {
    public final static int     LEVEL_LOW               = 0;
    public final static int     LEVEL_MEDIUM            = 1;
    public final static int     LEVEL_HIGH              = 2;
  }
  public static class DeepLink {
    /**
     * Prefix string that ends in a "data=" query parameter, so data is appended directly after it.
     */
    public final static String  DEEP_LINK_PREFIX        = "https://glpi-project.github.io/android-inventory-agent/deeplink?data=";
  }

  /**
   * -1 marks no code; the other CODE values are positive.
   */
  public final static int       CODE_NONE               = -1;
  public final static int       CODE_1                  = 1;
  public final static int       CODE_4                  = 4;
  public final static int       CODE_2                  = 2;
  public final static int       CODE_6                  = 6;
  public final static int       CODE_10                 = 10;
  public final static int       CODE_20                 = 20;
  /**
   * Each of STATUS_1 to STATUS_8 equals its own suffix; isActive compares status with the literal
   * 1, the same value as STATUS_1.
   */
  public final static int       STATUS_1                = 1;
  public final static int       STATUS_2                = 2;
  public final static int       STATUS_3                = 3;
  public final static int       STATUS_4                = 4;
  public final static int       STATUS_5                = 5;
  public final static int       STATUS_6                = 6;
  public final static int       STATUS_7                = 7;
  public final static int       STATUS_8                = 8;
  // Keys of the plugin slots in ConfigGapp.plugins.
  public final static int       ACTUALTIME_ID           = 5;
  public final static int       TAM_ID                  = 3;
  public final static int       CREDIT_ID               = 6;
  public final static int       FUSION_ID               = 7;
  /**
   * Read by isActive and isEnabled, where 1 means active; the first constructor sets it to 2.
   */
  private int                   status;
  private int                   id;
  /**
   * Set only by setOrder or by the parcel; both public constructors leave it at 0.
   */
  private int                   order;
  private String                packageName;
  private String                title;
  private String                version;
  private String                url;
  private Uri                   iconUri;
  private Uri                   infoUri;
  private String                description;

  public Plugin(int order, String title, String version, String url, Uri iconUri, Uri infoUri, @Nullable String description) {
    // Defaults to 2, so a plugin built here is not active until setStatus(1) is called.
    this.status = 2;
    // The order argument is stored as id, not as order. Example: new Plugin(5, ...) gives getId 5
    // and getOrder 0.
    this.id = order;
    // The package name starts empty and is filled by setPackageName.
    this.packageName = "";
    this.title = title;
    this.version = version;
    this.url = url;
    this.iconUri = iconUri;
    this.infoUri = infoUri;
    this.description = description;
  }

  public Plugin(int id, String title, String version, String url, Uri iconUri, Uri infoUri, @Nullable String description, int status) {
    // Same as the other constructor, except that the caller picks the status and the first
    // argument is named id.
    this.status = status;
    this.id = id;
    this.packageName = "";
    this.title = title;
    this.version = version;
    this.url = url;
    this.iconUri = iconUri;
    this.infoUri = infoUri;
    this.description = description;
  }

  public Plugin(Parcel source) {
    // Fields are read back in the exact order writeToParcel writes them: order, status, id,
    // package name, title, version, url, icon Uri, info Uri, description.
    order = source.readInt();
    status = source.readInt();
    id = source.readInt();
    packageName = source.readString();
    title = source.readString();
    version = source.readString();
    url = source.readString();
    // Each Uri is read with Uri's class loader so that its Parcelable can be rebuilt.
    iconUri = source.readParcelable(Uri.class.getClassLoader());
    infoUri = source.readParcelable(Uri.class.getClassLoader());
    description = source.readString();
  }

  public String getTitle() {
    return title;
  }
  public Uri getInfoUri() {
    return this.infoUri;
  }
  public int getOrder() {
    return this.order;
  }
  public String getUrl() {
    return this.url;
  }
  public int getId() {
    return id;
  }
  public String getDescription() {
    return description;
  }
  public String getVersion() {
    return version;
  }
  public Uri getIconUri() {
    return this.iconUri;
  }
  public int getStatus() {
    return this.status;
  }
  public String getPackageName() {
    return this.packageName;
  }
  public boolean isActive() {
    return this.status == 1;
  }
  public boolean isEnabled() {
    // Same test as isActive: true only when status is 1.
    return isActive();
  }

  public void setTitle(String title) {
    this.title = title;
  }
  public void setOrder(int order) {
    this.order = order;
  }
  public void setId(int id) {
    this.id = id;
  }
  public void setVersion(String version) {
    this.version = version;
  }
  public void setStatus(int status) {
    this.status = status;
  }
  public void setPackageName(String name) {
    this.packageName = name;
  }

  @Override
  public int describeContents() {
    return 0;
  }
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Any change to this order needs the same change in the Parcel constructor, or every later
    // field is read into the wrong member.
    dest.writeInt(order);
    dest.writeInt(status);
    dest.writeInt(id);
    dest.writeString(packageName);
    dest.writeString(title);
    dest.writeString(version);
    dest.writeString(url);
    dest.writeParcelable(iconUri, flags);
    dest.writeParcelable(infoUri, flags);
    dest.writeString(description);
  }

  public static final Parcelable.Creator<Plugin> CREATOR = new Parcelable.Creator<Plugin>() {
    public Plugin createFromParcel(Parcel source) {
      return new Plugin(source);
    }
    public Plugin[] newArray(int size) {
      return new Plugin[size];
    }
  };
}
