import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts TCMIDlet in MicroEmulator's headless mode, with fresh record stores, and plays it through
 * the canvas's own key handlers and the name form's command.
 */
public abstract class HeadlessGame {
	/** TilesCanvas's game states */
	static final int TITLE = 3, MENU = 4, PLAY = 6, OVER = 7, KEY_HELP = 9, CREDITS = 10, RANKING = 11;

	TCMIDlet midlet;
	TilesCanvas game;

	@Before
	public final void startMidlet() throws Exception {
		// The casts below need TCMIDlet to be loaded by the test's own class loader.
		Headless.main(new String[] {"--usesystemclassloader", "--quiet", "TCMIDlet"});
		// Start is asynchronous, so this polls for up to about 5 s.
		for (int i = 0; i < 250 && !(MIDletBridge.getCurrentMIDlet() instanceof TCMIDlet); i++) {
			Thread.sleep(20);
		}
		midlet = (TCMIDlet) MIDletBridge.getCurrentMIDlet();
		game = (TilesCanvas) current();
	}

	/** Stops the game and waits until its loop has told MicroEmulator, before the next start. */
	@After
	public final void destroyMidlet() throws Exception {
		// This is unconditional because a conditional request is refused.
		midlet.destroyApp(true);
		waitForLauncher();
	}

	/**
	 * Waits until MicroEmulator's launcher has replaced the MIDlet and shows its list. After the
	 * tile sound has played, closing it on the null sound device takes Java Sound about 2 s.
	 */
	void waitForLauncher() throws Exception {
		// It gives up silently after about 5 s.
		for (int i = 0; i < 250; i++) {
			MIDlet shown = MIDletBridge.getCurrentMIDlet();
			// The launcher counts as ready only once another MIDlet also has a displayable.
			if (shown != midlet && Display.getDisplay(shown).getCurrent() != null) {
				return;
			}
			Thread.sleep(20);
		}
	}

	Displayable current() {
		return Display.getDisplay(midlet).getCurrent();
	}

	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField sees only one class's own fields, so the search climbs to superclasses
		// and the lowest match wins.
		for (Class c = owner.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner);
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** Calls one of the canvas's own private methods. */
	Object call(String name, Object... args) throws Exception {
		// Methods are matched by name only, so with overloads whichever one getDeclaredMethods
		// lists first is called.
		for (Method m : TilesCanvas.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(game, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	int state() throws Exception {
		return ((Integer) field(game, "state")).intValue();
	}

	MenuView menu() throws Exception {
		return (MenuView) field(game, "menu");
	}

	NameForm nameForm() throws Exception {
		return (NameForm) field(game, "nameForm");
	}

	ScoreTable storedScores() throws Exception {
		return new ScoreTable(nameForm(), game.getWidth(), game.getHeight(), Font.getDefaultFont());
	}

	/** A key press as a player makes it: the game loop reads it on its next frames. */
	void press(int key) throws Exception {
		// Two frames each way let the loop see the key held and then released.
		game.keyPressed(key);
		frames(2);
		game.keyReleased(key);
		frames(2);
	}

	/** Waits until the game loop has begun this many more frames. */
	void frames(int count) throws Exception {
		Object last = field(game, "lastTime");
		// lastTime changes once a frame, and the wait stops after about 2.5 s without failing.
		for (int i = 0; i < 500 && count > 0; i++) {
			Thread.sleep(5);
			if (!last.equals(field(game, "lastTime"))) {
				last = field(game, "lastTime");
				count--;
			}
		}
	}

	void waitFor(int wanted) throws Exception {
		// It fails only after about 5 s without the wanted state.
		for (int i = 0; i < 250 && state() != wanted; i++) {
			Thread.sleep(20);
		}
		assertEquals(wanted, state());
	}

	/** Types a name into the form and chooses its OK command. */
	void enterName(NameForm form, String name) throws Exception {
		((TextField) form.get(0)).setString(name);
		// This runs the form's handler with its own save command, as choosing OK does.
		form.commandAction((Command) field(form, "saveCommand"), form);
		// It waits up to 1 s for the canvas to be shown again and never fails.
		for (int i = 0; i < 50 && current() != game; i++) {
			Thread.sleep(20);
		}
	}

	/** From the title: 5 opens the name form, OK with the name opens the menu. */
	void toMenu(String name) throws Exception {
		waitFor(TITLE);
		press(Canvas.KEY_NUM5);
		assertTrue(current() instanceof NameForm);
		enterName((NameForm) current(), name);
		assertEquals(MENU, state());
	}

	/** Moves the menu selection down to the entry and runs it with 5. */
	void choose(int entry) throws Exception {
		// At most 9 steps down, enough to pass every entry, and then 5 runs whatever is selected.
		for (int i = 0; i < 9 && menu().selected != entry; i++) {
			press(Canvas.KEY_NUM8);
		}
		press(Canvas.KEY_NUM5);
	}

	void newGame() throws Exception {
		toMenu("Ann");
		choose(1);
		assertEquals(PLAY, state());
	}

	OneShotAnimation tile(int x, int y) {
		return game.grid[y][x];
	}

	/** Every tile is still on the board but the one under the cursor. */
	void assertFreshBoard() {
		// The board is 16 columns by 17 rows, and grid is indexed [y][x].
		for (int y = 0; y < 17; y++) {
			for (int x = 0; x < 16; x++) {
				boolean cursorCell = x == game.cursorPos.posX && y == game.cursorPos.posY;
				assertEquals(!cursorCell, tile(x, y).isIdle() && tile(x, y).isUneaten());
			}
		}
	}

	/** A known board: every tile fresh with the value given, the cursor on its own used cell. */
	void layBoard(int value, int cursorX, int cursorY) throws Exception {
		// The canvas monitor is held so code synchronized on it never sees a half-laid board.
		synchronized (game) {
			for (int y = 0; y < 17; y++) {
				for (int x = 0; x < 16; x++) {
					tile(x, y).reset();
					tile(x, y).setFrame(value);
				}
			}
			call("setCursor", cursorX, cursorY);
			// The used cell is hidden, as assertFreshBoard expects.
			tile(cursorX, cursorY).setVisible(false);
			call("computeMoves");
		}
	}

	void setTile(int x, int y, int value) throws Exception {
		synchronized (game) {
			tile(x, y).setFrame(value);
			call("computeMoves");
		}
	}

	String text() {
		return text(game);
	}

	/** The strings and the logo that a canvas paints in its current state. */
	static String text(final TilesCanvas canvas) {
		final StringBuffer out = new StringBuffer();
		// Only drawn strings and the logo are recorded, and other drawing calls do nothing.
		canvas.paint(new Graphics() {
			public void drawString(String s, int x, int y, int anchor) {
				out.append(s).append('\n');
			}

			public void drawImage(Image image, int x, int y, int anchor) {
				out.append(image == canvas.logo ? "<logo>\n" : "");
			}

			public void setColor(int rgb) {
			}

			public void setFont(Font font) {
			}

			public void setClip(int x, int y, int w, int h) {
			}

			public void fillRect(int x, int y, int w, int h) {
			}
		});
		return out.toString();
	}
}
