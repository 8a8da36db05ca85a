/*
 * Solution entry on the Event timeline that adds a text, an end date, a reference, a rank and a
 * state. States 2, 3 and 4 answer isPending, isInProgress and isClosed.
 */
package gal.tic.gapp.elementos;

import android.text.Spanned;

import app.callback.RuntimeMarker;

import org.threeten.bp.LocalDateTime;

@RuntimeMarker
public class Solution extends Event {
  private String                    text;
  private LocalDateTime             endDate;
  private String                    reference;
  private int                       rank;
  private int                       state;

  public Solution(LocalDateTime date,
                  String name,
                  Spanned content,
                  int state,
                  int click,
                  LocalDateTime end,
                  String reference,
                  int rank,
                  String type,
                  int flag) {
    // Parameters map by position, not by name: name is the author, click the id, flag the priority
    // and type the text.
    this.author = name;
    this.date = date;
    this.content = content;
    this.id = click;
    this.priority = flag;
    this.text = type;
    // end is stored as endDate, while date is the Event date used for sorting.
    this.endDate = end;
    this.reference = reference;
    this.rank = rank;
    this.state = state;
  }

  public boolean isInProgress() {
    // Any other state value, such as 1 or 5, makes all three checks false.
    return this.state == 3;
  }
  public boolean isPending() {
    return this.state == 2;
  }
  public boolean isClosed() {
    return this.state == 4;
  }

  public void setState(int state) {
    this.state = state;
  }

  public String getText() {
    return text;
  }
  public LocalDateTime getEndDate() {
    return endDate;
  }
  public int getState() {
    return state;
  }
  public String getReference() { return reference; }
  public int getRank() {
    return rank;
  }
}
