import javax.microedition.lcdui.Image;

/**
 * Plays its frames once after start, then marks itself dead; it is hidden while running.
 */
final class OneShotAnimation extends SpriteSheet {
	public OneShotAnimation()
	{
		rows = 1;
		columns = 1;
		currentRow = 0;
		currentColumn = 0;
		cellHeight = 1;
		cellWidth = 1;
		running = false;
	}

	public OneShotAnimation(TilesCanvas game, Image image) {
		this.game = game;
		setPosition(0, 0);
		setImage(image);
		setTime(0);
		setDuration(60);
		setAlive(false);
		setRows(4);
		setColumns(9);
		setCurrentRow(0);
		setCurrentColumn(0);
		setAlive(true);
		running = false;
	}
	
	public final void reset() {
		time = 0;
		running = false;
		setAlive(true);
		setVisible(true);
	}
	
	final void start() {
		running = true;
		// Hidden as soon as it starts running.
		setVisible(false);
	}
	
	/** The tile's number is its frame, 0 to 8. */
	public final int getValue() {
		return currentColumn;
	}

	/** False from start() until reset(). */
	public final boolean isIdle() {
		return !running;
	}

	/** True until the tile is eaten: start() hides it. */
	public final boolean isUneaten() {
		return isVisible();
	}
	
	public final void update(long elapsedTime) {
		super.update(elapsedTime);
		
		if (running)
		{
			time += elapsedTime;
			
			// Advances one row per frame; dies after the last row.
			if (time > duration)
			{
				// After the last row the sprite dies instead of wrapping, staying on the final
				// frame.
				int row = currentRow + 1;
				if (row >= rows)
				{
					alive = false;
				}
				else
				{
					currentRow = row;
				}
				
				time = 0;
			}
		}
	}

	boolean running;
}
