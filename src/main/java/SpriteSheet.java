/*
 * Draws one cell of a sprite-sheet image laid out as a grid, where rows are animation phases and
 * columns are frames. setImage must come before setRows and setColumns, since they divide the
 * image size by the count to get the cell size and reset the current index to zero. paint clips to
 * one cell and shifts the whole image so the chosen cell appears at the sprite position.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class SpriteSheet extends Sprite {
    protected int rows;
    protected int columns;
    protected int currentRow;
    protected int currentColumn;

    protected int cellHeight;
    protected int cellWidth;

    public SpriteSheet() {
        super();
        rows = 1;
        columns = 1;
        currentRow = 0;
        currentColumn = 0;

        cellHeight = 1;
        cellWidth = 1;
        
        setVisible(true);
    }

    /**
     * Cell size becomes the full image until setRows or setColumns divides it again.
     */
    public final void setImage(Image image) {
        this.image = image;

        cellHeight = this.image.getHeight();
        cellWidth = this.image.getWidth();
    }

    public final int getColumns() {
        return columns;
    }

    public final int getCurrentColumn() {
        return currentColumn;
    }

    public final int getCellHeight() {
        return cellHeight;
    }

    public final int getCellWidth() {
        return cellWidth;
    }

    public final boolean setRows(int numRows) {
        if (numRows < 1) {
            return false;
        }

        // Integer division drops the remainder: a 50-pixel-high image in 3 rows gives 16-pixel
        // cells, so the last 2 pixels never show. A count above the image height yields 0 and is
        // refused.
        int newHeight = image.getHeight() / numRows;
        if (newHeight < 1) {
            return false;
        }

        rows = numRows;
        currentRow = 0;
        cellHeight = newHeight;
        
        return true;
    }

    public final boolean setColumns(int numColumns) {
        if (numColumns < 1) {
            return false;
        }

        int newWidth = image.getWidth() / numColumns;
        if (newWidth < 1) {
            return false;
        }

        columns = numColumns;
        currentColumn = 0;
        cellWidth = newWidth;
        
        return true;
    }

    public final boolean setCurrentRow(int currentRow) {
        if (currentRow >= rows || currentRow < 0) {
            return false;
        }
        // Also returns false when the index is unchanged, so true means the cell actually changed.
        if (currentRow == this.currentRow) {
            return false;
        }        
        this.currentRow = currentRow;

        return true;
    }

    public final boolean setCurrentColumn(int currentColumn) {
        if (currentColumn >= columns || currentColumn < 0) {
            return false;
        }
        if (currentColumn == this.currentColumn) {
            return false;
        }
        this.currentColumn = currentColumn;
        return true;
    }

    /** Rows are the animation phases. */
    public final void setPhase(int phase) {
        setCurrentRow(phase);
    }

    /** Columns are the frames. */
    public final void setFrame(int frame) {
        setCurrentColumn(frame);
    }

    public final int getFrameCount() {
        return columns;
    }

    public void update(long elapsedTime) {
        super.update(elapsedTime);
    }

    public final void paint(Graphics g) {
    	if(isAlive() == false) {
    		return;
    	}
		// Clipping to one cell and shifting the image left by cellWidth times the column hides the
		// other cells. For example, column 2 of 16-pixel cells draws the image 32 pixels left of
		// posX.
		g.setClip(posX, posY, getCellWidth(), getCellHeight());
		g.drawImage(image, posX - getCellWidth()*currentColumn, posY-getCellHeight()*currentRow ,
				Graphics.TOP | Graphics.LEFT);
		// Restores the clip to the full game area so later drawing is not confined to this cell.
		g.setClip(0,0,game.getWidth(),game.getHeight());

    }

}
