/*
 * Base state for on-screen objects: position, alive and visible flags, an image, and a time
 * accumulator with a duration (15 by default) that subclasses compare in update(). The base
 * update() only returns early for a dead sprite; the animation subclasses call it first and then
 * advance their own frames.
 */
import javax.microedition.lcdui.Image;

public class Sprite {
	protected TilesCanvas game = null;
	
	protected int posX = 0;
	protected int posY = 0;

	protected boolean alive;
	
	protected long time;

	protected long duration;

	protected Image image;
	
	protected boolean visible;
	
	public final void setVisible(boolean flag) {
		visible = flag;
	}
	
	public final boolean isVisible() {
		return visible;
	}
	
	public Sprite() {
		posX = 0;
		image = null;
		alive = true;
		time = 0;
		duration = 15;
		setVisible(true);
	}
	
	public final void setTime(long t) {
		time = t;
	}

	public final void setDuration(long d) {
		duration = d;
	}
	
	public final void setAlive(boolean val) {
		alive = val;
	}
	
	public final boolean isAlive() {
		return alive;
	}
	
	public final void setPosX(int x) {
		posX = x;
	}
	
	public final void setPosY(int y) {
		posY = y;
	}
	
	public final void setPosition(int x, int y)	{
		setPosX(x);
		setPosY(y);
	}

	public void update(long elapsedTime) {
		if (!isAlive()) {
			return;
		}
	}
}
