/**
 * Mutable pair of public integer coordinates, defaulting to the origin.
 */
public final class Point {
	public Point() {
		posX = posY = 0;
	}

	public Point(int x, int y) {
		posX = x;
		posY = y;
	}

	public int posX, posY;
}
