/*
 * Sprite-sheet animation that loops through three frame rows, moving to the next row each time
 * accumulated elapsed time exceeds the duration of 20. reposition() restarts it at row 0 and
 * places it centred horizontally, 10 pixels above the bottom of the game's board rectangle.
 */
import javax.microedition.lcdui.Image;

final class LoopAnimation extends SpriteSheet {
	public LoopAnimation() {
		rows = 1;
		columns = 3;
		currentRow = 0;
		currentColumn = 0;
		cellHeight = 1;
		cellWidth = 1;
	}

	public LoopAnimation(TilesCanvas game, Image image) {
		this.game = game;
		setPosition(0, 0);
		setImage(image);
		setTime(0);
		setDuration(20);
		setAlive(false);
		setRows(3);
		setColumns(1);
		setCurrentRow(0);
		setCurrentColumn(0);
		setAlive(true);
	}

	public final void reposition() {
		setRows(3);
		setColumns(1);
		setCurrentRow(0);
		setCurrentColumn(0);
		time = 0;
		setPosition(
				game.boardRect.left + ((game.boardRect.width() - getCellWidth()) / 2),
				game.boardRect.top + ((game.boardRect.height() - getCellHeight() - 10)));
		setAlive(true);
		setDuration(20);
	}

	public final void update(long elapsedTime) {
		super.update(elapsedTime);
		time += elapsedTime;
		if (time > duration) {
			time = 0;
			currentRow++;
			// Wraps the row: with rows 3, row 2 advances to 3, then becomes 0.
			currentRow %= rows;
		}
	}
}
