/*
 * Holds a follow-up in the fields it inherits from Event plus its own privacy value and
 * request-type id, all set once by the constructor; the two own fields have no setters.
 */
package gal.tic.gapp.elementos;

import android.text.Spanned;

import app.callback.RuntimeMarker;

import org.threeten.bp.LocalDateTime;

@RuntimeMarker
public class FollowUp extends Event {
  /**
   * Kept as the raw int; isPrivate turns it into a flag, so 0 reads as public and 1 or 2 as
   * private.
   */
  private int                       privacy;
  private String                    sourceId;

  /**
   * Parameters map to fields under other names: name goes to author, click to id, source to
   * sourceId (the request type), and flag to priority (the author's user id).
   */
  public FollowUp(LocalDateTime date,
                  String name,
                  Spanned content,
                  int privacy,
                  int click,
                  String source,
                  int flag) {
    this.author = name;
    this.date = date;
    this.content = content;
    this.id = click;
    this.priority = flag;
    this.privacy = privacy;
    this.sourceId = source;
  }

  /**
   * Any value other than 0 counts as private.
   */
  public boolean isPrivate() {
    return this.privacy != 0;
  }
  public String getSourceId() {
    return sourceId;
  }
}
