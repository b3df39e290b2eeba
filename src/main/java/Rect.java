/**
 * Mutable rectangle stored as edges; width and height are right minus left and bottom minus top,
 * unchecked.
 */
public final class Rect {
	public Rect() {
		bottom = top = right = left = 0;
	}
	
	public Rect(int l, int t, int r, int b) {
		this.left = l;
		this.top = t;
		this.right = r;
		this.bottom = b;
	}
	
	public final int width() {
		return right - left;
	}
	
	public final int height() {
		return bottom - top;
	}
	
	public int left, top, right, bottom;
}
