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
  private String                              sessionToken;
  private String                              profileName;
  private String                              notes = "";
  private String                              loginName;
  private String                              realName;
  private int                                 userId;
  private int                                 ticketRights;
  private int                                 activeProfileId;
  private Entity                              entity;
  private JsonElement                         ticketStatusRights;
  private boolean                             recursive;
  private boolean                             enabled = false;
  private Ticket                              ticket;
  private String                              imageUrl;

  /**
   * The session token starts empty so that isSessionTokenEmpty works before setSessionToken is called.
   */
  public GlpiUser() { sessionToken = ""; }
  public GlpiUser(Parcel source) {
    sessionToken = source.readString();
    profileName = source.readString();
    userId = source.readInt();
    ticketRights = source.readInt();
    realName = source.readString();
    loginName = source.readString();
    activeProfileId = source.readInt();
    // Each nested parcelable is read with its own class loader; a null written by writeToParcel
    // comes back as null.
    entity = source.readParcelable(Entity.class.getClassLoader());
    recursive = source.readByte() != 0;
    ticket = source.readParcelable(Ticket.class.getClassLoader());
    notes = source.readString();
    enabled = source.readByte() != 0;
    // The status rights are always rebuilt from a JSON string. writeToParcel writes "{}" when they
    // are null, and "null" for a JsonNull, which parses back to JsonNull, so full access survives a
    // round trip.
    this.ticketStatusRights = JsonParser.parseString(Objects.requireNonNull(source.readString()));
  }

  public void setProfileName(String profileName) {
    this.profileName = profileName;
  }
  /**
   * Also passes the session token to AppState.setLastSessionToken, as getSessionToken does on every read.
   */
  public void setSessionToken(String sessionToken) { AppState.setLastSessionToken(sessionToken); this.sessionToken = sessionToken; }
  public void setUserId(Integer userId) {
    this.userId = userId;
  }
  /**
   * Returns true when to equals from, when ticketStatusRights is JsonNull, or when from has no
   * entry; otherwise true only if to is not listed under from. Example: with ticketStatusRights
   * {"5":{"7":1}}, (5,7) gives false, while (5,8) and (6,7) give true. ticketStatusRights must be
   * non-null here.
   */
  public boolean canChangeStatus(int from, int to) {
    if (to == from)
      return true;

    //Full access
    if ((ticketStatusRights instanceof JsonNull))
      return true;

    JsonObject allRights = ticketStatusRights.getAsJsonObject();
    //First check the current status for its row of rights
    if (!allRights.has(String.valueOf(from))) {
      return true;
    } else {
      JsonObject fromRights = allRights.get(String.valueOf(from)).getAsJsonObject();
      // To is not listed under from
      return !fromRights.has(String.valueOf(to));
    }
  }

  public Ticket getTicket() {
    return this.ticket;
  }
  public Entity getEntity() {
    return entity;
  }
  public int getActiveProfileId() {
    return this.activeProfileId;
  }
  public String getNotes() {
    return this.notes;
  }
  public String getLoginName() {
    return this.loginName;
  }
  public String getRealName() {
    // A null realName is replaced by "" and stored, so later reads also return "".
    if (this.realName == null)
      this.realName = "";
    return this.realName;
  }
  public boolean isRecursive() {
    return this.recursive;
  }

  public int getTicketRights() {
    return ticketRights;
  }
  public String getProfileName() {
    return profileName;
  }
  public String getSessionToken() {
    AppState.setLastSessionToken(this.sessionToken);
    return this.sessionToken;
  }
  public int getUserId() {
    return this.userId;
  }
  public String getImageUrl() {
    return this.imageUrl;
  }
  public boolean isRegularUser() { return !isHelpdesk(); }
  public boolean isSessionTokenEmpty() { return this.sessionToken.isEmpty(); }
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
  public void setActiveProfileId(Integer activeProfileId) {
    this.activeProfileId = activeProfileId;
  }
  public void setNotes(String notes)  {
    this.notes = notes;
  }
  public void setLoginName(String loginName) {
    this.loginName = loginName;
  }
  public void setRealName(String realName) {
    this.realName = realName;
  }
  public void setRecursive(boolean recursive) {
    this.recursive = recursive;
  }
  @Override
  public int describeContents() {
    return 0;
  }
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(this.sessionToken);
    dest.writeString(this.profileName);
    dest.writeInt(this.userId);
    dest.writeInt(this.ticketRights);
    dest.writeString(this.realName);
    dest.writeString(this.loginName);
    dest.writeInt(this.activeProfileId);
    dest.writeParcelable(entity, flags);
    dest.writeByte((byte)(this.recursive?1:0));
    dest.writeParcelable(ticket, flags);
    dest.writeString(this.notes);
    dest.writeByte((byte)(this.enabled?1:0));
    // Falls back to "{}" so the reading constructor always gets a string it can parse.
    try {
      if (this.ticketStatusRights != null)
        dest.writeString(this.ticketStatusRights.toString());
      else
        dest.writeString("{}");
    } catch (Exception ignore) {
      dest.writeString("{}");
    }
  }
  public void setTicketStatusRights(JsonElement ticketStatusRights) {
    this.ticketStatusRights = ticketStatusRights;
  }
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
  public void setTicketRights(int rights) {
    this.ticketRights = rights;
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
