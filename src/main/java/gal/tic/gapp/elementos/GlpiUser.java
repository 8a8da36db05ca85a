package gal.tic.gapp.elementos;

import android.os.Parcel;
import android.os.Parcelable;

import app.callback.RuntimeMarker;
import app.gapp.AppState;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Objects;

@RuntimeMarker
public class GlpiUser implements Parcelable {
  private String                              login;
  private String                              profileName;
  private String                              notes = "";
  private String                              phone;
  private String                              email;
  private int                                 groupId;
  private int                                 profileId;
  private int                                 entityId;
  private Entity                              entity;
  private JsonElement                         rights;
  private boolean                             active;
  private boolean                             enabled = false;
  private Ticket                              ticket;
  private String                              imageUrl;

  /**
   * The login starts empty so that isLoginEmpty works before setLogin is called.
   */
  public GlpiUser() { login = ""; }
  public GlpiUser(Parcel source) {
    login = source.readString();
    profileName = source.readString();
    groupId = source.readInt();
    profileId = source.readInt();
    email = source.readString();
    phone = source.readString();
    entityId = source.readInt();
    // Each nested parcelable is read with its own class loader; a null written by writeToParcel
    // comes back as null.
    entity = source.readParcelable(Entity.class.getClassLoader());
    active = source.readByte() != 0;
    ticket = source.readParcelable(Ticket.class.getClassLoader());
    notes = source.readString();
    enabled = source.readByte() != 0;
    // The rights are always rebuilt from a JSON string. writeToParcel writes "{}" when rights is
    // null, and "null" for a JsonNull, which parses back to JsonNull, so full access survives a
    // round trip.
    this.rights = JsonParser.parseString(Objects.requireNonNull(source.readString()));
  }

  public void setProfileName(String profileName) {
    this.profileName = profileName;
  }
  /**
   * Also passes the login to AppState.setLastSessionToken, as getLogin does on every read.
   */
  public void setLogin(String login) { AppState.setLastSessionToken(login); this.login = login; }
  public void setGroupId(Integer groupId) {
    this.groupId = groupId;
  }
  /**
   * Returns true when any equals current, when rights is JsonNull, or when current has no entry;
   * otherwise true only if any is not listed under current. Example: with rights {"5":{"7":1}},
   * (5,7) gives false, while (5,8) and (6,7) give true. Rights must be non-null here.
   */
  public boolean canSeeEntity(int current, int any) {
    if (any == current)
      return true;

    //Full access
    if ((rights instanceof JsonNull))
      return true;

    JsonObject allRights = rights.getAsJsonObject();
    //First check the current entity for children rights
    if (!allRights.has(String.valueOf(current))) {
      return true;
    } else {
      JsonObject entityRights = allRights.get(String.valueOf(current)).getAsJsonObject();
      // Any is not a child
      return !entityRights.has(String.valueOf(any));
    }
  }

  public Ticket getTicket() {
    return this.ticket;
  }
  public Entity getEntity() {
    return entity;
  }
  public int getEntityId() {
    return this.entityId;
  }
  public String getNotes() {
    return this.notes;
  }
  public String getPhone() {
    return this.phone;
  }
  public String getEmail() {
    // A null email is replaced by "" and stored, so later reads also return "".
    if (this.email == null)
      this.email = "";
    return this.email;
  }
  public boolean isActive() {
    return this.active;
  }

  public int getProfileId() {
    return profileId;
  }
  public String getProfileName() {
    return profileName;
  }
  public String getLogin() {
    AppState.setLastSessionToken(this.login);
    return this.login;
  }
  public int getGroupId() {
    return this.groupId;
  }
  public String getImageUrl() {
    return this.imageUrl;
  }
  public boolean isRegularUser() { return !isHelpdesk(); }
  public boolean isLoginEmpty() { return this.login.isEmpty(); }
  /**
   * profileName must be non-null. The match ignores case.
   */
  public boolean isHelpdesk() {  return this.profileName.equalsIgnoreCase("helpdesk"); }


  public boolean isEnabled() {
    return this.enabled;
  }
  public void setTicket(Ticket ticket) {
    this.ticket = ticket;
  }
  public void setEntity(Entity entity) {
    this.entity = entity;
  }
  public void setEntityId(Integer entityId) {
    this.entityId = entityId;
  }
  public void setNotes(String notes)  {
    this.notes = notes;
  }
  public void setPhone(String phone) {
    this.phone = phone;
  }
  public void setEmail(String email) {
    this.email = email;
  }
  public void setActive(boolean active) {
    this.active = active;
  }
  @Override
  public int describeContents() {
    return 0;
  }
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.login);
    dest.writeString(this.profileName);
    dest.writeInt(this.groupId);
    dest.writeInt(this.profileId);
    dest.writeString(this.email);
    dest.writeString(this.phone);
    dest.writeInt(this.entityId);
    dest.writeParcelable(entity, flags);
    dest.writeByte((byte)(this.active?1:0));
    dest.writeParcelable(ticket, flags);
    dest.writeString(this.notes);
    dest.writeByte((byte)(this.enabled?1:0));
    // Falls back to "{}" so the reading constructor always gets a string it can parse.
    try {
      if (this.rights != null)
        dest.writeString(this.rights.toString());
      else
        dest.writeString("{}");
    } catch (Exception ignore) {
      dest.writeString("{}");
    }
  }
  public void setRights(JsonElement rights) {
    this.rights = rights;
  }
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
  public void setProfileId(int profile) {
    this.profileId = profile;
  }

  public static final Parcelable.Creator<GlpiUser> CREATOR = new Parcelable.Creator<GlpiUser>() {
    public GlpiUser createFromParcel(Parcel source) {
      return new GlpiUser(source);
    }
    public GlpiUser[] newArray(int size) {
      return new GlpiUser[size];
    }
  };
}
