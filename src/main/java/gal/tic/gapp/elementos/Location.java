/*
 * Location element whose equality and hash depend only on the id, so two locations with the same
 * id but different labels are equal in sets and maps.
 */
package gal.tic.gapp.elementos;

import app.callback.RuntimeMarker;

@RuntimeMarker
public class Location extends DefaultElement {
  public Location(int id, String code, String label, String description) {
    super(id, code, label, description);
  }

  @Override
  public boolean equals(Object obj) {
    return (obj instanceof Location) && (this.getId() == ((Location)obj).getId());
  }
  @Override
  public int hashCode() {
    return this.getId();
  }
}
