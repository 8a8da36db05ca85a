/*
 * Base element with a numeric id, a code, a label and an optional description. The fields are
 * public, so subclasses such as Category read and write them directly when parceling.
 */
package gal.tic.gapp.elementos;

import androidx.annotation.Nullable;

import app.callback.RuntimeMarker;

import org.jetbrains.annotations.NotNull;

@RuntimeMarker
public class DefaultElement {
  public String                  label;
  public String                  description;
  public String                  code;
  public int                     id;

  /**
   * Leaves the strings null and id 0 for callers that fill the fields afterwards.
   */
  public DefaultElement() { super(); }
  public DefaultElement(int id, String code, String label, @Nullable String description) {
    this.id = id;
    this.code = code;
    this.label = label;
    this.description = description;
  }

  public String getLabel() {
    return label;
  }
  public String getCode() {
    return code;
  }
  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }
  public void setCode(String code) {
    this.code = code;
  }

  @NotNull @Override
  public String toString() {
    // The label is the text given wherever the element is turned into a string.
    return this.label;
  }
}
