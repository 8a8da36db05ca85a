/*
 * Timestamped entry with an author, rich-text content, a priority and an id. It is sorted by date
 * and compared by id. Solution, Task and Document extend it and set its public fields directly in
 * their constructors.
 */
package gal.tic.gapp.elementos;

import android.text.Spanned;

import app.callback.RuntimeMarker;

import org.jetbrains.annotations.NotNull;
import org.threeten.bp.LocalDateTime;

@RuntimeMarker
public class Event implements Comparable<Event> {
  public LocalDateTime         date;
  public Spanned               content;
  public String                author;
  public int                   priority;
  public int                   id;

  public Event() { }
  /**
   * The id stays 0 here and is set later through setId.
   */
  public Event(String creator, LocalDateTime date, Spanned content, int priority) {
    this.priority = priority;
    this.date = date;
    this.author = creator;
    this.content = content;
  }

  @Override
  public int compareTo(@NotNull Event other) {
    //Comparison is based on the date
    if ((this.getDate() == null) || (other.getDate() == null))
      return 0;

    // If either date is null the result above is 0, so a null-dated event ties with every other
    // event. Otherwise earlier dates sort first; for example, a 1 March event comes before a 2
    // March one.
    return this.getDate().compareTo(other.getDate());
  }

  public LocalDateTime getDate() {
    return this.date;
  }

  @Override
  public boolean equals(Object obj) {
    // Returns true only when obj is a Solution, Task, FollowUp or Document with the same id. The
    // runtime class of obj must be the class of this.
    if (obj instanceof  Event && obj.getClass() == getClass()) {
      // Each branch compares the same id field, so a listed subclass with an equal id and the same
      // runtime class is equal. Any other subclass falls through to false.
      if (obj instanceof Solution)
        return ((Solution) obj).getId() == this.id;
      else if (obj instanceof Task)
        return ((Task) obj).getId() == this.id;
      else if (obj instanceof FollowUp)
        return ((FollowUp) obj).getId() == this.id;
      else if (obj instanceof Document)
        return ((Document) obj).getId() == this.id;
    }

    return false;
  }
  @Override
  public int hashCode() {
    // Uses the id, matching equals.
    return this.id;
  }
  public String getAuthor() {
    // author must be non-null; exactly "0" is shown as "Anonymous User".
    if (this.author.equalsIgnoreCase("0"))
      return "Anonymous User";
    else
      return this.author;
  }
  public Spanned getContent() { return this.content; }
  public int getId() { return this.id; }
  public int getPriority() { return this.priority; }

  public void setAuthor(String author) {
    this.author = author;
  }
  public void setContent(Spanned content) { this.content = content; }
  public void setId(int id) { this.id = id; }
  public void setPriority(int priority) { this.priority = priority; }
}
