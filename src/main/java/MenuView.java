/*
 * Draws a vertically centred stack of labels with a drop shadow and moves a highlighted index
 * through it from the game's latched key flags, passing the chosen index to the game's menu action
 * on select. layout() derives the top of the stack from the visible entry count, font height and
 * 5-pixel gaps, so it must run again whenever startAtZero changes; resetSelection() does this.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Vertical text menu; unless startAtZero is set, label 0 is hidden and selection cycles over
 * 1..count-1.
 */
public final class MenuView {

	private String[] labels;
	private int count;
	public int selected = 0;
	private Rect bounds;
	private Font font;
	private int top;
	public boolean startAtZero = false;
	
	public MenuView(String[] labels, int count, Rect bounds, Font font) {
		this.labels = labels;
		this.count = count;
		this.bounds = bounds;
		this.font = font;
		startAtZero = false;
		layout();
		resetSelection();
	}

	public final void resetSelection() {
		// Index 0 is skipped when startAtZero is false, so the first visible entry is 1.
		selected = (startAtZero ? 0 : 1);
		layout();
	}

	// Centers the visible entries vertically inside the bounds.
	private void layout() {
		// Example: startAtZero false, count 7, font height 12, bounds height 200 gives six rows,
		// 6*12 + 5*5 = 97, so top = (200 - 97) / 2 = 51 before bounds.top is added.
		top = (bounds.height() - ((font.getHeight() * (count - (startAtZero ? 0 : 1))) + (5 * ((count - (startAtZero ? 0 : 1)) - 1)))) / 2;
		top += bounds.top;
	}

	// Key slots: 4 = up, 5 = down, 10 = select.
	public final void handleKeys(TilesCanvas game) {
		if (startAtZero) {
			if (game.keyLatched[4]) {
				// Each flag is cleared once handled, so one latched press moves the selection by
				// only one step.
				game.keyLatched[4] = false;
				selected--;
				if (selected < 0) {
					selected = count - 1;
				}
			}
			
			if (game.keyLatched[5]) {
				game.keyLatched[5] = false;
				selected++;
				if (selected >= count) {
					selected = 0;
				}
			}
			
			if (game.keyLatched[10]) {
				game.keyLatched[10] = false;
				game.runMenuAction(selected);
			}
		}
		else {
			if (game.keyLatched[4]) {
				game.keyLatched[4] = false;
				selected--;
				// Wraps from entry 1 straight to the last entry, so hidden index 0 is never
				// selected.
				if (selected < 1) {
					selected = count - 1;
				}
			}

			if (game.keyLatched[5]) {
				game.keyLatched[5] = false;
				selected++;
				if (selected >= count) {
					selected = 1;
				}
			}

			if (game.keyLatched[10]) {
				game.keyLatched[10] = false;
				game.runMenuAction(selected);
			}
		}
	}

	public final void paint(Graphics g) {
		int y = top;
		int begin = (startAtZero ? 0 : 1);
		for (int i = begin; i < count; i++) {
			int x = bounds.left + ((bounds.width() - font.stringWidth(labels[i])) / 2);
			g.setFont(font);
			
			// Each label is drawn twice: a dark copy, then one offset by a pixel in white if
			// selected or light grey otherwise, giving a shadow.
			g.setColor(64, 64, 64);
			g.drawString(labels[i], x, y, Graphics.LEFT | Graphics.TOP);

			if (i == selected) {
				g.setColor(255, 255, 255);
			}
			else {
				g.setColor(200, 200, 200);
			}
			
			g.drawString(labels[i], x + 1, y + 1, Graphics.LEFT | Graphics.TOP);

			y += font.getHeight() + 5;
		}
	}
}
