/*
 * Pair of flags built only through its two factories, each of which sets exactly one of first and
 * second to true. No method changes either flag after construction.
 */
package gal.tic.gapp.elementos;

import app.callback.RuntimeMarker;

@RuntimeMarker
public class CategoryFilter {
  private boolean first;
  private boolean second;

  private CategoryFilter(boolean first, boolean second) {
    this.first = first;
    this.second = second;
  }

  public static CategoryFilter createSecondOnly() {
    return new CategoryFilter(false, true);
  }

  public static CategoryFilter createFirstOnly() {
    return new CategoryFilter(true, false);
  }

  public boolean getSecond() {
    return second;
  }

  public boolean getFirst() {
    return first;
  }
}
