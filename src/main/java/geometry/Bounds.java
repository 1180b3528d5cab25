/*
 * Immutable rectangle given by its four edge coordinates, with a readable text form.
 */
package geometry;

public final class Bounds {

  public final int left;
  public final int top;
  public final int right;
  public final int bottom;

  public Bounds(int left, int top, int right, int bottom) {
     this.left = left;
     this.top = top;
     this.right = right;
     this.bottom = bottom;
  }

  @Override
  public final String toString() {
     // For edges 1, 2, 3 and 4 this yields Rect(left=1, top=2, right=3, bottom=4).
     return "Rect(left=" + this.left + ", top=" + this.top + ", right=" + this.right + ", bottom=" + this.bottom + ')';
  }
}
