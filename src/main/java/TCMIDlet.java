/*
 * MIDlet entry point: startApp() builds a new TilesCanvas, then showGame() makes it the current
 * display and starts it. exit() stops the game, ignoring any state-change exception, and tells the
 * platform the MIDlet is destroyed. destroyApp() stops the game and refuses destruction by
 * throwing when ExitPolicy says to block exit for the given flag.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TCMIDlet extends MIDlet {
	private TilesCanvas game;
	private boolean started;
	public boolean exitRequested;

	protected void showGame() throws MIDletStateChangeException {
		if (started) {
			return;
		}
		started = true;
		exitRequested = false;

		Display.getDisplay(this).setCurrent(game);

		game.start();
	}

	
	public void pauseApp() {
	}

	public void pauseGame(boolean unconditional) throws MIDletStateChangeException {
		if (game != null) {
			game.stop();
		}
	}
	
	final void exit() {
		pauseSafely(false);
		// notifyDestroyed() does not call destroyApp(), so exit() stops the game itself first.
		terminate();
	}
	
	protected static Image loadImage(String name) {
		Image img = null;
		
		try {
			// A name is passed without slash or extension, so "x" loads "/x.png"; on IOException
			// null is returned and callers must handle it.
			img = Image.createImage("/" + name + ".png");
		} catch (IOException ioe) {
			System.out.println("Image " + name + " could not be loaded.");
		}

		return img;
	}

	public void initialize() {
		game = null;

		started = false;
		exitRequested = false;

		game = new TilesCanvas(this, Display.getDisplay(this));
	}

	protected final void startApp() throws MIDletStateChangeException {
		initialize();
		showGame();
	}

	protected final void destroyApp(boolean unconditional)
			throws MIDletStateChangeException {
		pauseGame(unconditional);
		if (ExitPolicy.shouldBlockExit(unconditional)) {
			throw new MIDletStateChangeException();
		}
	}
	
	public final void pauseSafely(boolean unconditional) {
		try {
			pauseGame(unconditional);
		} catch (MIDletStateChangeException ignore) {
		}
	}

	public final void terminate() {
		notifyDestroyed();
	}
	
}
