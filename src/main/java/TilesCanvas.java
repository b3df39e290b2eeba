/*
 * Runs a full game screen for a mobile device: one worker thread started by start() calls
 * updateState for input and then repaints, at most fifty times a second, while paint draws
 * whichever screen the state field selects and also advances the timed screens. The key handlers
 * only record presses and releases in keyHeld and keyLatched, and updateState and handlePlayKeys
 * read those flags each frame. During play the cursor hops over a 16 by 17 grid of tiles, each hop
 * covering as many cells as the neighbouring tile's value plus one, and computeMoves keeps canMove
 * and possibleMoves current after every hop. When no direction is left open, drawBoard saves the
 * move count as a score and the game-over, ranking and menu screens follow. initGame must finish
 * before the thread starts, since the loop and painting use the images, grid, menu and players it
 * creates.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/** The main game screen */
final class TilesCanvas extends Canvas implements CommandListener, Runnable {

	/** Size of the playing area */
	private static final int GAME_WIDTH = 176;
	/**
	 * The board art is laid out for a 176 by 208 area; initGame centres it on larger screens
	 * through offsetX and offsetY.
	 */
	private static final int GAME_HEIGHT = 208;

	/** Number of tile columns and rows */
	private static final int TILE_WIDTH_COUNT = 16;
	/**
	 * The grid holds 16 columns by 17 rows, indexed grid[row][column] with rows as y, so valid x
	 * runs 0 to 15 and valid y 0 to 16.
	 */
	private static final int TILE_HEIGHT_COUNT = 17;

	/** Text colours */
	private static final int SHADOW_COLOR = 0x404040;
	/**
	 * Text is drawn twice: once in the dark shadow colour, then in white one pixel right and one
	 * pixel down.
	 */
	private static final int SHADOW_TXT = 0xFFFFFF;

	/** Game states */
	private static final int GS_INIT = 0;
	/**
	 * paint and updateState switch on these values; state starts at GS_INIT, which paint uses for
	 * the loading text until run moves to GS_SPLASH.
	 */
	private static final int GS_SPLASH = 1;
	private static final int GS_LOGO = 2;
	private static final int GS_TITLE = 3;
	private static final int GS_MENU = 4;
	private static final int GS_INFO = 5;
	private static final int GS_PLAY = 6;
	private static final int GS_GAME_OVER = 7;
	private static final int GS_RESULT = 8;
	private static final int GS_HELP_KEYS = 9;
	private static final int GS_CREDITS = 10;
	private static final int GS_RANKING = 11;

	/** Indexes into keyHeld / keyLatched */
	private static final int Q_KEY = 0;
	/**
	 * Q_KEY is set by the star key and opens the menu; P_KEY is set by the pound key and toggles
	 * pause.
	 */
	private static final int P_KEY = 1;
	private static final int L_KEY = 2;
	private static final int R_KEY = 3;
	private static final int U_KEY = 4;
	private static final int D_KEY = 5;
	private static final int UL_KEY = 6;
	private static final int UR_KEY = 7;
	private static final int DL_KEY = 8;
	private static final int DR_KEY = 9;
	private static final int FIRE_KEY = 10;

	/** Menu option ids */
	private static final int ID_MENU_BACK = 0;
	/**
	 * runMenuAction dispatches on these ids, and the two toggle ids also index menuLabels so their
	 * labels can be swapped in place.
	 */
	private static final int ID_MENU_RESTART = 1;
	private static final int ID_MENU_TOGGLE_MUSIC = 2;
	private static final int ID_MENU_TOGGLE_SOUND = 3;
	private static final int ID_MENU_RANKING = 4;
	private static final int ID_MENU_HELP = 5;
	private static final int ID_MENU_ABOUT = 6;
	private static final int ID_MENU_CREDITS = 7;
	private static final int ID_MENU_EXIT = 8;

	/** The application we belong to */
	private final TCMIDlet midlet;
	
	/** Display used by the application */
	private final Display display;
	
	/** Time of the last frame */
	private long lastTime;
	
	/** The polling thread */
	private volatile Thread thread = null;

	/** Elapsed time since the last frame, in milliseconds */
	private long frameTime;

	/** Is the game currently paused? */
	private boolean paused = false;

	/**
	 * Remembers that the pause key was already seen down, so holding it toggles pause once instead
	 * of on every frame.
	 */
	private boolean pauseKeyHeld = false; 

	/** The current game state */
	private int state = 0;
	
	/** The last game state (to return to from the menu screen etc.) */
	public int lastState = 0;
	
	/** The board background image */
	public Image buffer;
	/**
	 * Loaded once by initGame; logo is shown on the splash and credits screens, titleImage on the
	 * title screen.
	 */
	public Image logo;
	public Image titleImage;
	
	/**
	 * Refers to the same image as buffer, the blue board backdrop, once initGame has run;
	 * drawBackground paints it behind the non-play screens.
	 */
	public Image stage;

	public Image spriteSheet;
	public Image tileSheet;
	
	/**
	 * keyHeld is true while a key is down; keyLatched becomes true on release and stays set until
	 * a state handler clears it, so menus and screens act on release rather than on press.
	 */
	public boolean[] keyHeld = new boolean[11];
	public boolean[] keyLatched = new boolean[11];

	/** Full-screen black backdrop */
	private Image offscreen = null;

	/**
	 * The small font serves menus, help, credits and scores, the bold font level and pause
	 * messages, the large font the game-over and result messages.
	 */
	private Font smallFont;
	private Font boldFont;
	private Font titleFont;

	/**
	 * Shared source for tile frames and cursor placement through randomInt.
	 */
	private Random random;

	/**
	 * Millisecond accumulators for the timed screens and the blinking text; each is set back to
	 * zero when its screen advances.
	 */
	private long splashTimer = 0L;
	private long infoTimer = 0L;
	private long exitTimer = 0L;
	private long gameOverTimer = 0L;
	private long introTimer = 0L;
	private long blinkTimer = 0L;
	private boolean blinkOn = true;

	/** The main menu options */
	private String[] menuLabels = {
			Strings.getString(0),		// back to game
			Strings.getString(1),		// restart game
			Strings.getString(31),	// music toggle
			Strings.getString(29),	// sound toggle
			Strings.getString(2),		// ranking
			Strings.getString(3),		// key help
			Strings.getString(4),		// about
			Strings.getString(5),		// credits
			Strings.getString(6)		// exit
	};
	
	/** For displaying the menu */
	private MenuView menu;
	
	/** The music player */
	public MusicPlayer music;

	/**
	 * Top of the first credits line; showCredits starts it at the screen height and drawCredits
	 * moves it up one pixel per paint.
	 */
	private int creditsY;

	/** For displaying the list of high scores */
	private ScoreTable scoreboard;

	/** For displaying the name input prompt */
	private NameForm nameForm;

	/**
	 * Checked together with the ranking when leaving the credits; startLevel clears it.
	 */
	private boolean won = false;

	/**
	 * Bar object created in initGame six pixels inside the board's top-left corner; startLevel
	 * sets its value back to 3.
	 */
	public BoundedValue progress;

	/**
	 * Starts as the unshifted board area and is moved by the offsets in initGame so it covers the
	 * board's screen position.
	 */
	public Rect boardRect = new Rect(0, 0, GAME_WIDTH, GAME_HEIGHT);

	/**
	 * Sum of the spans of all moves made; it carries over between levels and is reset only by
	 * buildGrid and when level 1 starts.
	 */
	public int moveCount;
	
	/**
	 * Current level; the result screen after level 1 leads to the credits, after any other level
	 * to the next level.
	 */
	private int level;

	/**
	 * One flag per play action, set when the action fires and cleared on a frame when its key is
	 * up, so each press gives one move. Order: 0 left, 1 right, 2 up, 3 down, 4 fire, 5 up-left, 6
	 * up-right, 7 down-left, 8 down-right.
	 */
	private boolean[] actionLatched = new boolean[9];

	/**
	 * Pixel offsets that centre the 176 by 208 area on the screen; they are added to every tile,
	 * the cursor, the backdrop and the text positions.
	 */
	private int offsetX = 0, offsetY = 0;
	
	/** Can the current game be continued? */
	private boolean continuable = false;

	/**
	 * Clip played for each move; it stays null if loading failed, and playSound then does nothing.
	 */
	public Player sound;

	/**
	 * Its music and sound flags gate all playback and are saved whenever they are toggled from the
	 * menu.
	 */
	public Settings settings;

	/** The cursor sprite */
	LoopAnimation cursor;

	/** The tiles, indexed [row][column] */
	OneShotAnimation[][] grid;

	/** Which of the eight directions can currently be moved in */
	boolean[] canMove;

	/** Logical position of the cursor */
	Point cursorPos;

	/** Number of directions that can currently be moved in */
	int possibleMoves;

	////////////////////////////////////////////////

	private static final int PROGRESS_H = 4;
	/**
	 * Size in pixels of the bar created in initGame.
	 */
	private static final int PROGRESS_W = 40;

	////////////////////////////////////////////////

	/** Construct the canvas */
	public TilesCanvas(TCMIDlet app, Display d) {
		// Only fonts, the grid array and the cursor position are set up here; images, players and
		// the tiles themselves wait for initGame, which start calls.
		super();

		sound = null;
		grid = new OneShotAnimation[TILE_HEIGHT_COUNT][TILE_WIDTH_COUNT];
		canMove = new boolean[8];
		cursorPos = new Point(0, 0);
		possibleMoves = 0;
		
		///////////////////////////////////////////////

		// check for fullscreen mode 
		if (getHeight() <= 182) {
			// Screens 182 pixels tall or less switch to full-screen mode to gain the height
			// otherwise taken by the title and command areas.
			setFullScreenMode(true); 
		}

	    smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	    // This early repaint shows the loading text: state is still GS_INIT and offscreen is null,
	    // so paint fills the screen black and prints the message.
	    repaint();

		boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		
		titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

		///////////////////////////////////////////////

		// set what we need
		this.midlet = app;
		this.display = d;
		this.frameTime = 0;

		this.random = new Random();
	}

/////////////////////////////////////////////////////////////

	/** construct the level graphics */
	private void buildGrid() {
		// Creates one tile animation per cell with a random frame and places it on screen;
		// tileSheet, spriteSheet and both offsets must already be set, which is why initGame calls
		// this last among its graphics steps.
		int posX = 0, posY = 0;
		for (int y = 0; y < TILE_HEIGHT_COUNT; y++) {
			for (int x = 0; x < TILE_WIDTH_COUNT; x++) {
				// select a random tile from the tile sheet ...

				grid[y][x] = new OneShotAnimation(this,
						tileSheet);

				// The tile sheet is cut into 9 columns by 4 rows, and the random frame is drawn
				// from all of its frames.
				grid[y][x].setColumns(9);
				grid[y][x].setRows(4);
				grid[y][x].setFrame(
						randomInt(
								grid[y][x].getFrameCount()));

				// find the physical coordinate of the logical one ...
				posX = (grid[y][x].getCellWidth()-1) * x;
				// Cells step by one pixel less than their size so neighbouring tiles share an
				// edge; with a cell width of 12, column 3 starts at pixel 33 before the offset is
				// added.
				posY = (grid[y][x].getCellHeight()-1) * y;

				// adjust for the stage offset ...
				posX += offsetX;
				posY += offsetY;

				// set the cell coordinate
				grid[y][x].setPosition(posX, posY);
			}
		}

		// The cursor animation uses the sprite sheet cut into 3 rows.
		cursor = new LoopAnimation(this, spriteSheet);
		cursor.setRows(3);

		setCursor(randomInt(TILE_WIDTH_COUNT), randomInt(TILE_HEIGHT_COUNT));
		// The tile under the starting cursor is hidden so the cursor does not sit on top of a
		// drawn tile.
		grid[cursorPos.posY][cursorPos.posX].setVisible(false);

		moveCount = 0;
	}

/////////////////////////////////////////////////////////////

	/** Called once to initialize all the game's resources. */
	private void initGame() {

		// Settings come first because the run loop, the sound helper and the menu all read its
		// music and sound flags.
		settings = new Settings();

		// create the music player object
		music = new MusicPlayer();
		
		// A failed load leaves sound null, which playSound tolerates.
		sound = loadPlayer("/tile.wav", "audio/x-wav");

		////////////////////////////////////////////////

		// load the non-stage images
		logo = TCMIDlet.loadImage("condetsoft");
		titleImage = TCMIDlet.loadImage("title");
		spriteSheet = TCMIDlet.loadImage("player");
		tileSheet = TCMIDlet.loadImage("tiles");

		// create the background and make the stage image out of it
		createBoard(GAME_WIDTH, GAME_HEIGHT);
		// stage and buffer are the same image, so both backdrops show the same blue board.
		this.stage = buffer;

		// now create the off-screen image
		int w = getWidth(), h = getHeight();
		// offscreen is a full-screen black image, painted first on the non-play screens to clear
		// everything outside the board.
		createOffscreen(w, h);

		////////////////////////////////////////////////

		// centre the playing area on the screen
		offsetX = (getWidth()-GAME_WIDTH)/2;
		// Example: on a 240 by 320 screen offsetX is (240-176)/2 = 32 and offsetY is (320-208)/2 =
		// 56; a screen narrower or shorter than the board gives a negative offset.
		offsetY = (getHeight()-GAME_HEIGHT)/2;

		// boardRect moves by the same offsets so it matches where the board is drawn.
		boardRect.left += offsetX;
		boardRect.top += offsetY;
		boardRect.right += offsetX;
		boardRect.bottom += offsetY;

		////////////////////////////////////////////////

		int progressX = offsetX+6;
		int progressY = offsetY+6;
		// The bar sits six pixels in from the board's top-left corner.
		progress = new BoundedValue(progressX, progressY,
				PROGRESS_W, PROGRESS_H,
				255, 255, 255,
				0, 0, 255,
				3);

		////////////////////////////////////////////////
		
		buildGrid();
		
		////////////////////////////////////////////////

		// create the menu now so it is ready when needed
		menu = new MenuView(menuLabels, 9,
				new Rect(0, 0, w, h), smallFont);

		// nameForm is created before scoreboard because the score table takes it as an argument.
		nameForm = new NameForm(display, this);

		// initialize the scoreboard screen
		scoreboard = new ScoreTable(nameForm, w, h, smallFont);

		////////////////////////////////////////////////

		// initialize the input system
		for (int i = 0; i < 9; i++) {
			// All nine action latches start released so the first press of each key acts.
			actionLatched[i] = false;
		}
	}

	/** Constructs the off-screen image object */
	private void createOffscreen(int w, int h) {
		// Filled black once; no other code in this class draws on it, so drawOffscreen just blanks
		// the screen.
		offscreen = Image.createImage(w, h);

		Graphics g = offscreen.getGraphics();
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, w, h);
	}
	
	/**
	 * Fills a w by h image with dark blue; initGame calls it with the board size and keeps the
	 * result in buffer.
	 */
	private void createBoard(int w, int h) {
		buffer = Image.createImage(w, h);
		Graphics bufferGraphics = buffer.getGraphics();
		bufferGraphics.setColor(0, 0, 128);
		bufferGraphics.fillRect(0, 0, w, h);
	}

	/********************************************************************/

	/** Starts the screen handling thread. */
	public final synchronized void start() {
		// initGame runs before the thread exists, so the loop starts only after every resource it
		// touches has been created.
		initGame();

		// create the thread
		thread = new Thread(this);

		// start the timer now
		lastTime = System.currentTimeMillis();

		// setup done; go!
		thread.start();
	}

	/** Used to tell the update thread to stop. */
	public final synchronized void stop() {
		// Clearing thread makes the run loop's identity check fail at its next pass, after at most
		// one frame's wait; run then closes the music and calls midlet.exit.
		thread = null;
	}

	/********************************************************************/

	/**
	 * Updates the various screen components, and repaints the game whenever
	 * possible.
	 */
	public final void run() {

		// Frames shorter than timeSkip milliseconds are padded by waiting; comparing currentThread
		// with thread lets stop() end the loop.
		long timeSkip = 20L;
		Thread currentThread = Thread.currentThread();

		/* move into intro mode */
		this.state = GS_SPLASH;

	    // The menu track is loaded right away so the splash and title screens have music when it
	    // is enabled.
	    music.load("menu.mid");
	    if (settings.music) music.start(true);

		try {
			// The loop ends when stop() clears thread, or when the Exit menu option sets
			// midlet.exitRequested. Either way, the music is closed and the midlet is told to exit.
			while ((currentThread == thread) && currentThread != null
					&& !midlet.exitRequested) {

				long currentTime = System.currentTimeMillis();

				// find time between last frame and this frame
				this.frameTime = currentTime - this.lastTime;
				
				// skip frames where no time has passed
				if (frameTime == 0)
					continue;
				
				// lastTime advances only on frames that run, so frameTime is the full gap since
				// the last drawn frame.
				this.lastTime = currentTime;

				updateState();

				// repaint followed by serviceRepaints makes paint finish before the wait, so each
				// pass of the loop draws exactly one frame.
				repaint(0, 0, getWidth(), getHeight());

				serviceRepaints();

				// Attempt to keep clocking the game at no faster
				// than 50 fps.
				if (frameTime < timeSkip) {
					synchronized (this) {
						// Example: a frame measured at 8 ms waits 12 ms more. wait needs this
						// object's monitor, which drawBoard also holds while drawing.
						this.wait(timeSkip - frameTime);
					}
				} else if (currentThread != null) {
					Thread.yield();
				}
			}

			music.close();

			// tell midlet to clean up
			if (midlet != null) {
				midlet.exit();
			}

		} catch (InterruptedException ie) {
			// exit the game
		}
	}
	
	/**
	 * Before initGame builds offscreen, the screen is filled black directly instead.
	 */
	private void drawOffscreen(Graphics g) {
		if (offscreen == null) {
			g.setColor(0, 0, 0);
			g.fillRect(0, 0, getWidth(), getHeight());			
			
			return;
		}

		g.drawImage(offscreen, 0, 0, Graphics.TOP
				| Graphics.LEFT);
	}

	////////////////////////////////////////////////////

	public final void paint(Graphics g) {

		// Draws the screen for the current state; several cases also change state, so the next
		// frame may draw a different screen.
		switch (this.state) {
		case GS_INIT:
			///////////////////////////////////

			drawOffscreen(g);

			// During GS_INIT only a loading message is shown on black.
			drawCenteredText(g, Strings.getString(7), smallFont);
			
			return;
		case GS_SPLASH:
			///////////////////////////////////
			
			drawOffscreen(g);
			drawBackground(g);

			drawCentered(g, this.logo);

			// The splash, logo, info, game-over and result screens time themselves by adding
			// frameTime during paint. Each screen advances after its threshold in milliseconds.
			this.splashTimer += this.frameTime;
			// Example: at 20 ms per frame the splash lasts 51 frames, since 51 x 20 = 1020 is the
			// first total over 1000.
			if (this.splashTimer > 1000) {
				this.state = GS_LOGO;
				this.splashTimer = 0;
				return;
			}
			break;
			
		case GS_LOGO:
			///////////////////////////////////

			drawOffscreen(g);
			drawBackground(g);

			drawCenteredText(g, Strings.getString(8), boldFont);

			this.introTimer += this.frameTime;
			if (this.introTimer > 1000) {
				// showTitle also resets the blink and clears a pending fire release, so a key
				// pressed during the intro does not skip past the title.
				showTitle();
				this.introTimer = 0;
				return;
			}
			break;
			
		case GS_TITLE:
			///////////////////////////////////

			drawOffscreen(g);

			drawTitle(g);
			
			break;

		case GS_MENU:
			///////////////////////////////////

			drawOffscreen(g);
			drawBackground(g);
			
			this.menu.paint(g);

			return;

		case GS_INFO:
			///////////////////////////////////
			
			drawOffscreen(g);
			drawBackground(g);

			// Shows the level number for three seconds before play begins.
			String levelString = Strings.getString(9) + " " + level;
			drawCenteredText(g, levelString, boldFont);

			infoTimer += frameTime;
			if (infoTimer > 3000) {
				infoTimer = 0L;
				startPlaying();
			}
			
			break;

		case GS_PLAY:
			///////////////////////////////////

			drawBoard(g);

			return;
			
		case GS_GAME_OVER:
			///////////////////////////////////

			drawBoard(g);

			// While paused, the game-over message is hidden and its timer does not advance.
			if (!paused) {
				drawCenteredText(g, Strings.getString(10), titleFont);
				
				gameOverTimer += frameTime;
				if (gameOverTimer > 3000) {
					gameOverTimer = 0L;
					
					if (this.scoreboard.findPlayer() != -1) {
						showScoreboard();
					} else {
						openMenu();
					}
				}
			}
			
			return;

		case GS_RESULT:
			///////////////////////////////////

			drawBoard(g);
	
			if (!paused) {
				String t;
				// Level 1 shows one message and then leads to the credits; any other level shows
				// another and moves on to the next level.
				if (level == 1) {
					t = Strings.getString(11);
				} else {
					t = Strings.getString(12);
				}

				drawCenteredText(g, t, titleFont);
				
				exitTimer += frameTime;
				if (exitTimer > 3000) {
					exitTimer = 0L;
					
					if (level == 1) {
						// continuable is cleared so the next openMenu passes false to the menu's
						// startAtZero.
						continuable = false;
						showCredits();
					} else {
						startLevel(level+1);
					}
				}
			}

			return;
			
		case GS_HELP_KEYS:
			drawOffscreen(g);
			drawBackground(g);

			drawKeyHelp(g);

			return;

		case GS_CREDITS:
			///////////////////////////////////
			
			drawOffscreen(g);
			drawBackground(g);
			
			drawCentered(g, logo);
			drawCredits(g);
			
			// The letterbox is drawn last so credits lines scrolling past the board's edges are
			// covered in black.
			drawLetterbox(g);
			
			return;
		
		case GS_RANKING:
			///////////////////////////////////
			
			drawOffscreen(g);
			drawBackground(g);
			
			this.scoreboard.paint(g);
			
			break;
			
		default:
			break;
		}

	}
	
	/**
	 * Starting with the prompt visible and the fire latch cleared means the title waits for a
	 * fresh release.
	 */
	private void showTitle() {
		blinkOn = true;
		blinkTimer = 0L;
		keyLatched[FIRE_KEY] = false;
		state = GS_TITLE;
	}
	
	private void showKeyHelp() {
		this.state = GS_HELP_KEYS;
	}
	
	private void showScoreboard() {
		// A fire release left over from play must not leave the ranking on its first frame.
		keyLatched[FIRE_KEY] = false;
		this.state = GS_RANKING;
	}

	////////////////////////////////////////////////////////////////////////////

	private void drawTitle(Graphics g) {
		// The title image is centred on the whole screen, and the blinking prompt sits at y 197
		// within the board, centred across the screen width.
		int posX = (getWidth() - titleImage.getWidth())/2;
		int posY = (getHeight() - titleImage.getHeight())/2;
		g.drawImage(titleImage, posX, posY, Graphics.TOP|Graphics.LEFT);
		
		if (blinkOn) {
			drawShadowText(g, Strings.getString(13), smallFont, getWidth()/2, 197+offsetY);
		}
		
		// The blink flips every 500 ms; blinkTimer and blinkOn are shared with blinkText, so the
		// title and pause blinks use one clock.
		blinkTimer += frameTime;
		if (blinkTimer > 500L) {
			blinkOn = !blinkOn;
			blinkTimer = 0L;
		}
	}

	/**
	 * Used for the pause message; updateState resets the shared blink state when pausing so the
	 * message appears on the first paused frame.
	 */
	private void blinkText(Graphics g, String text, Font textFont) {
		
		if (blinkOn) {
			drawCenteredText(g, text, textFont);
		}
		
		blinkTimer += frameTime;
		if (blinkTimer > 500L) {
			blinkOn = !blinkOn;
			blinkTimer = 0L;
		}
	}

	/**
	 * Centres on the whole screen, not on the board; odd leftover widths are split with the extra
	 * pixel on the right.
	 */
	private void drawCentered(Graphics g, Image image) {
		int x0 = (getWidth()-image.getWidth())/2;
		int y0 = (getHeight()-image.getHeight())/2;
		g.drawImage(image, x0, y0, Graphics.TOP | Graphics.LEFT);
	}

	private static void drawShadowText(Graphics g, String shadowText, Font selFont, int xc, int yc) {
		// xc and yc give the text's centre; example: a 40-pixel-wide string at xc 88 starts at x
		// 68.
		int txtX = xc - (selFont.stringWidth(shadowText) / 2);
		int txtY = yc - (selFont.getHeight() / 2); 

		g.setFont(selFont);
		g.setColor(SHADOW_COLOR);
		g.drawString(shadowText, txtX, txtY, Graphics.TOP | Graphics.LEFT);
		g.setColor(SHADOW_TXT);
		g.drawString(shadowText, txtX + 1, txtY + 1, Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * Same two-pass drawing as drawShadowText, but centred on the screen rather than on a given
	 * point.
	 */
	private void drawCenteredText(Graphics g, String text, Font textFont) {
		int tX = (getWidth()-textFont.stringWidth(text))/2;
		int tY = (getHeight()-textFont.getHeight())/2;

		g.setFont(textFont);
		g.setColor(SHADOW_COLOR);
		g.drawString(text, tX, tY, Graphics.TOP | Graphics.LEFT);
		g.setColor(SHADOW_TXT);
		g.drawString(text, tX + 1, tY + 1, Graphics.TOP | Graphics.LEFT);
	}	
	
	/**
	 * Lines are drawn downward from creditsY, 3 pixels apart, and the whole block moves up one
	 * pixel per paint.
	 */
	private void drawCredits(Graphics g) {
		String[] credits = {
			"Tiles Collector",
			"Version 1.0",
			"",
			"Design & Programming",
			"Alex Moreno",
			"",
			"Arts",
			"Robin and Alex",
			"",
			"Thanks to",
			"Sam & Chris B.",
		};

		int sp = 3;
		// h is the height of the whole block; with a 12-pixel font the 11 lines take 11 x 12 + 10
		// x 3 = 162 pixels.
		int h = (smallFont.getHeight()*credits.length)+(sp*(credits.length-1));
		int cY = creditsY;
		
		g.setFont(smallFont);

		for (int i = 0; i < credits.length; i++) {
			int txtX = (getWidth()-smallFont.stringWidth(credits[i]))/2;
			int txtY = cY;
			
			g.setColor(SHADOW_COLOR);
			g.drawString(credits[i], txtX, txtY, Graphics.TOP | Graphics.LEFT);
			g.setColor(SHADOW_TXT);
			g.drawString(credits[i], txtX+1, txtY+1, Graphics.TOP | Graphics.LEFT);
			cY += smallFont.getHeight()+sp;
		}
		
		// scroll up; restart from the bottom once all lines have left the screen
		creditsY--;
		// Example: with h of 162, creditsY reaching -162 means the last line has gone above the
		// top, and the block restarts at the screen height.
		if ((creditsY*-1) >= h) creditsY = getHeight();
	}

	/** Draws the list of keys and what they do */
	private void drawKeyHelp(Graphics g) {
		// Draws a title and nine rows pairing each key label with its action string, grey first
		// and white one pixel offset.
		String title = Strings.getString(14);
		String[] keys = {
			Strings.getString(15), "2", "8", "4", "6", "1,3,7,9", "5", "*", "#"
		};
		String[] actions = {
			Strings.getString(27),
			Strings.getString(17),
			Strings.getString(18),
			Strings.getString(19),
			Strings.getString(20),
			Strings.getString(34),
			Strings.getString(21),
			Strings.getString(22),
			Strings.getString(23)
		};

		// The block is 11 font heights tall, for the title, a gap and nine rows, plus 10 pixels of
		// spacing, and is centred vertically.
		int txtY = (getHeight()-(smallFont.getHeight()*11+10))/2;

		g.setFont(smallFont);

		int titleX = (getWidth()-smallFont.stringWidth(title))/2;
		g.setColor(128, 128, 128);
		g.drawString(title, titleX, txtY, Graphics.TOP | Graphics.LEFT);
		g.setColor(255, 255, 255);
		g.drawString(title, titleX+1, txtY+1, Graphics.TOP | Graphics.LEFT);

		// Leaves one blank line below the title.
		txtY += smallFont.getHeight()+smallFont.getHeight()+1;

		// the widest line decides where both columns start
		int keyX = (getWidth()
				- smallFont.stringWidth(Strings.getString(15)+"    "+actions[5]))/2;
		// Every action starts at the same x, one key label plus four spaces to the right of keyX,
		// so both columns line up.
		int actionX = keyX + smallFont.stringWidth(Strings.getString(15)+"    ");

		for (int i = 0; i < keys.length; i++) {
			g.setColor(128, 128, 128);
			g.drawString(keys[i], keyX, txtY, Graphics.TOP | Graphics.LEFT);
			g.setColor(255, 255, 255);
			g.drawString(keys[i], keyX+1, txtY+1, Graphics.TOP | Graphics.LEFT);
			g.setColor(128, 128, 128);
			g.drawString(actions[i], actionX, txtY, Graphics.TOP | Graphics.LEFT);
			g.setColor(255, 255, 255);
			g.drawString(actions[i], actionX+1, txtY+1, Graphics.TOP | Graphics.LEFT);
			txtY += smallFont.getHeight()+1;
		}
	}

////////////////////////////////////
	// EVENT HANDLERS
////////////////////////////////////

	/** No commands are used. */
	public final void commandAction(Command c, Displayable s) {
	}

	////////////////////////////////////

	public final void keyPressed(int keyCode) {
		
		// Pressing marks a key held and clears its latch, so a release recorded earlier but not
		// yet handled is dropped when the key goes down again.
		int gameAction = getGameAction(keyCode);
		switch (gameAction) {
		// getGameAction gives 0 when the key has no game action, and the direction and select
		// number keys are then matched by code.
		case 0:
			// no game action: check the number keys directly
			switch (keyCode) {
			case KEY_NUM4:
				this.keyHeld[L_KEY] = true;
				this.keyLatched[L_KEY] = false;
				break;
			case KEY_NUM6:
				this.keyHeld[R_KEY] = true;
				this.keyLatched[R_KEY] = false;
				break;
			case KEY_NUM2:
				this.keyHeld[U_KEY] = true;
				this.keyLatched[U_KEY] = false;
				break;
			case KEY_NUM8:
				this.keyHeld[D_KEY] = true;
				this.keyLatched[D_KEY] = false;
				break;
			case KEY_NUM5:
				this.keyHeld[FIRE_KEY] = true;
				this.keyLatched[FIRE_KEY] = false;
				break;			
			default:
				break;
			}
			break;
		case Canvas.LEFT:
			this.keyHeld[L_KEY] = true;
			this.keyLatched[L_KEY] = false;
			break;
		case Canvas.RIGHT:
			this.keyHeld[R_KEY] = true;
			this.keyLatched[R_KEY] = false;
			break;
		case Canvas.UP:
			this.keyHeld[U_KEY] = true;
			this.keyLatched[U_KEY] = false;
			break;
		case Canvas.DOWN:
			this.keyHeld[D_KEY] = true;
			this.keyLatched[D_KEY] = false;
			break;
		case Canvas.FIRE:
			this.keyHeld[FIRE_KEY] = true;
			this.keyLatched[FIRE_KEY] = false;
			break;
		default:
			break;
		}

		// These checks run after the game-action switch whatever its result, so star, pound and
		// the diagonal keys register even if the device gives them a game action.
		if (keyCode == KEY_STAR) {
			this.keyHeld[Q_KEY] = true;
			this.keyLatched[Q_KEY] = false;
		} else if (keyCode == KEY_POUND) {
			this.keyHeld[P_KEY] = true;
			this.keyLatched[P_KEY] = false;			
		} else if (keyCode == KEY_NUM1) {
			this.keyHeld[UL_KEY] = true;
			this.keyLatched[UL_KEY] = false;						
		} else if (keyCode == KEY_NUM3) {
			this.keyHeld[UR_KEY] = true;
			this.keyLatched[UR_KEY] = false;						
		} else if (keyCode == KEY_NUM7) {
			this.keyHeld[DL_KEY] = true;
			this.keyLatched[DL_KEY] = false;									
		} else if (keyCode == KEY_NUM9) {
			this.keyHeld[DR_KEY] = true;
			this.keyLatched[DR_KEY] = false;
		}
	}

	/**
	 * The mirror of keyPressed: held goes false and the latch goes true, and the latch stays set
	 * until a handler consumes it.
	 */
	public final void keyReleased(int keyCode) {

		int gameAction = getGameAction(keyCode);
		switch (gameAction) {
		case 0:
			// no game action: check the number keys directly
			switch (keyCode) {
			case KEY_NUM4:
				this.keyHeld[L_KEY] = false;
				this.keyLatched[L_KEY] = true;
				break;
			case KEY_NUM6:
				this.keyHeld[R_KEY] = false;
				this.keyLatched[R_KEY] = true;
				break;
			case KEY_NUM2:
				this.keyHeld[U_KEY] = false;
				this.keyLatched[U_KEY] = true;
				break;
			case KEY_NUM8:
				this.keyHeld[D_KEY] = false;
				this.keyLatched[D_KEY] = true;
				break;
			case KEY_NUM5:
				this.keyHeld[FIRE_KEY] = false;
				this.keyLatched[FIRE_KEY] = true;
				break;			
			default:
				break;
			}
			break;
		case Canvas.LEFT:
			this.keyHeld[L_KEY] = false;
			this.keyLatched[L_KEY] = true;
			break;
		case Canvas.RIGHT:
			this.keyHeld[R_KEY] = false;
			this.keyLatched[R_KEY] = true;
			break;
		case Canvas.UP:
			this.keyHeld[U_KEY] = false;
			this.keyLatched[U_KEY] = true;
			break;
		case Canvas.DOWN:
			this.keyHeld[D_KEY] = false;
			this.keyLatched[D_KEY] = true;
			break;
		case Canvas.FIRE:
			this.keyHeld[FIRE_KEY] = false;
			this.keyLatched[FIRE_KEY] = true;
			break;
		default:
			break;
		}

		if (keyCode == KEY_STAR) {
			this.keyHeld[Q_KEY] = false;
			this.keyLatched[Q_KEY] = true;			
		} else if (keyCode == KEY_POUND) {
			this.keyHeld[P_KEY] = false;
			this.keyLatched[P_KEY] = true;							
		} else if (keyCode == KEY_NUM1) {
			this.keyHeld[UL_KEY] = false;
			this.keyLatched[UL_KEY] = true;						
		} else if (keyCode == KEY_NUM3) {
			this.keyHeld[UR_KEY] = false;
			this.keyLatched[UR_KEY] = true;						
		} else if (keyCode == KEY_NUM7) {
			this.keyHeld[DL_KEY] = false;
			this.keyLatched[DL_KEY] = true;									
		} else if (keyCode == KEY_NUM9) {
			this.keyHeld[DR_KEY] = false;
			this.keyLatched[DR_KEY] = true;
		}
		
	}

	/**
	 * Draws the board backdrop at the board's screen position, leaving the border from
	 * drawOffscreen black.
	 */
	private void drawBackground(Graphics g) {
		g.drawImage(this.stage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
	}
	
////////////////////////////////////
	// UTILITY FUNCTIONS
////////////////////////////////////
	
	/** Loads and prefetches a sound resource; returns null on failure */
	private Player loadPlayer(String filename, String type) {
		// prefetch readies the clip so the first move's sound can start without a loading delay.
		Player p = null;
		InputStream is = null;

		try {
			is = getClass().getResourceAsStream(filename);
			p = Manager.createPlayer(is, type);
			p.prefetch();
			// On success the stream is not closed here, since the player reads from it.
			return p;
		} catch (IOException ioe) {
			System.out.println(ioe);
		} catch (MediaException me) {
			System.out.println(me);
		}			
		
		// A player that failed is closed with its stream, so none is returned half made.
		if (p != null) {
			p.close();
		}
		try {
			if (is != null) {
				is.close();
			}
		} catch (IOException ioe) {
		}
		return null;
	}
	
	/**
	 * The clip is stopped and rewound before start, so a move made while the last clip plays
	 * restarts it from the beginning; a MediaException just skips the sound.
	 */
	private void playSound(Player p) {
		if (!settings.sound) return;
		if (p != null) {
			try {
				p.stop();
				p.setMediaTime(0L);
				p.start();
			} catch (MediaException me) {
				return;
			}
		}
	}

//////////////////////////////////////////////////////////////////

	private void computeMoves() {
		// Each check clears its canMove slot and adds one to possibleMoves only when its direction
		// is open, so the count is rebuilt from zero; the order of checks does not matter since
		// they only read the grid.
		possibleMoves = 0;
		
		canMoveLeft();
		canMoveRight();
		canMoveUp();
		canMoveDown();
		
		canMoveUpLeft();
		canMoveDownLeft();
		canMoveUpRight();
		canMoveDownRight();
	}
	
	/**
	 * A move travels as many cells as the span of the tile next to the cursor. It is allowed only
	 * if the landing cell is on the board and every cell from the neighbour to the landing cell is
	 * idle and uneaten. Example: cursor at x=5, neighbour value 2, span 3, end x=2, so cells 4,
	 * 3 and 2 are checked.
	 */
	private void canMoveLeft() {
		// The slot is cleared first so every early return leaves the direction closed.
		canMove[2] = false;
		
		int startX = 0, endX = 0;
		
		startX = cursorPos.posX - 1;
		if (!(startX >= 0 && startX < TILE_WIDTH_COUNT)) {
			return;
		}
			
		// A tile value of 0 gives span 1, so the move lands on the neighbour itself.
		int tileSpan = tileSpan(grid[cursorPos.posY][startX]);

		endX = cursorPos.posX - tileSpan;
		if (!(endX >= 0 && endX < TILE_WIDTH_COUNT)) {
			return;
		}
		
		for (int x = startX; x >= endX; x--) {
			if (!grid[cursorPos.posY][x].isIdle() || !grid[cursorPos.posY][x].isUneaten()) {
				return;
			}
		}
		
		possibleMoves++;
		canMove[2] = true;
	}

	/**
	 * Mirror of canMoveLeft: from x=5 with neighbour value 2 the end is x=8 and cells 6, 7 and 8
	 * are checked; an end past column 15 closes the direction.
	 */
	private void canMoveRight() {
		canMove[3] = false;
		
		int startX = 0, endX = 0;

		startX = cursorPos.posX + 1;
		if (!(startX >= 0 && startX < TILE_WIDTH_COUNT)) {
			return;
		}
			
		int tileSpan = tileSpan(grid[cursorPos.posY][startX]);

		endX = cursorPos.posX + tileSpan;
		if (!(endX >= 0 && endX < TILE_WIDTH_COUNT)) {
			return;
		}
		
		for (int x = startX; x <= endX; x++) {
			if (!grid[cursorPos.posY][x].isIdle() || !grid[cursorPos.posY][x].isUneaten()) {
				return;
			}
		}
		
		possibleMoves++;
		canMove[3] = true;
	}

	/**
	 * Same rule along the column: from y=2 a neighbour value of 2 gives end y=-1, so up is
	 * refused.
	 */
	private void canMoveUp() {
		canMove[0] = false;
		
		int startY = 0, endY = 0;
		
		startY = cursorPos.posY - 1;
		if (!(startY >= 0 && startY < TILE_HEIGHT_COUNT)) {
			return;
		}
			
		int tileSpan = tileSpan(grid[startY][cursorPos.posX]);

		endY = cursorPos.posY - tileSpan;
		if (!(endY >= 0 && endY < TILE_HEIGHT_COUNT)) {
			return;
		}
		
		for (int y = startY; y >= endY; y--) {
			if (!grid[y][cursorPos.posX].isIdle() || !grid[y][cursorPos.posX].isUneaten()) {
				return;
			}
		}
		
		possibleMoves++;
		canMove[0] = true;
	}

	/**
	 * Example: from y=14 a neighbour value of 2 gives end y=17, past the last row 16, so down is
	 * closed.
	 */
	private void canMoveDown() {
		canMove[1] = false;
		
		int startY = 0, endY = 0;
		
		startY = cursorPos.posY + 1;
		if (!(startY >= 0 && startY < TILE_HEIGHT_COUNT)) {
			return;
		}
			
		int tileSpan = tileSpan(grid[startY][cursorPos.posX]);

		endY = cursorPos.posY + tileSpan;
		if (!(endY >= 0 && endY < TILE_HEIGHT_COUNT)) {
			return;
		}
		
		for (int y = startY; y <= endY; y++) {
			if (!grid[y][cursorPos.posX].isIdle() || !grid[y][cursorPos.posX].isUneaten()) {
				return;
			}
		}
		
		possibleMoves++;
		canMove[1] = true;
	}

	/**
	 * Diagonals read the tile one step away on both axes and travel the same span on each; from
	 * (5,5) a neighbour value of 1 gives span 2, end (3,3), and cells (4,4) and (3,3) are checked.
	 */
	private void canMoveUpLeft() {
		canMove[4] = false;
		
		int startX = 0, startY = 0;
		int endX = 0, endY = 0;
		
		startX = cursorPos.posX - 1;
		if (!(startX >= 0 && startX < TILE_WIDTH_COUNT)) {
			return;
		}
		
		startY = cursorPos.posY - 1;
		if (!(startY >= 0 && startY < TILE_HEIGHT_COUNT)) {
			return;
		}
		
		int tileSpan = tileSpan(grid[startY][startX]);

		endX = cursorPos.posX - tileSpan;
		if (!(endX >= 0 && endX < TILE_WIDTH_COUNT)) {
			return;
		}
		
		endY = cursorPos.posY - tileSpan;
		if (!(endY >= 0 && endY < TILE_HEIGHT_COUNT)) {
			return;
		}
		
		// x and y step together, so both end bounds are reached on the same pass.
		for (int x = startX, y = startY; x >= endX && y >= endY; x--, y--) {
			if (!grid[y][x].isIdle() || !grid[y][x].isUneaten()) {
				return;
			}
		}
		
		possibleMoves++;
		canMove[4] = true;
	}

	/**
	 * Slot 5 is down-left: x falls while y rises.
	 */
	private void canMoveDownLeft() {
		canMove[5] = false;
		
		int startX = 0, startY = 0;
		int endX = 0, endY = 0;
		
		startX = cursorPos.posX - 1;
		if (!(startX >= 0 && startX < TILE_WIDTH_COUNT)) {
			return;
		}
		
		startY = cursorPos.posY + 1;
		if (!(startY >= 0 && startY < TILE_HEIGHT_COUNT)) {
			return;
		}
		
		int tileSpan = tileSpan(grid[startY][startX]);

		endX = cursorPos.posX - tileSpan;
		if (!(endX >= 0 && endX < TILE_WIDTH_COUNT)) {
			return;
		}
		
		endY = cursorPos.posY + tileSpan;
		if (!(endY >= 0 && endY < TILE_HEIGHT_COUNT)) {
			return;
		}
		
		for (int x = startX, y = startY; x >= endX && y <= endY; x--, y++) {
			if (!grid[y][x].isIdle() || !grid[y][x].isUneaten()) {
				return;
			}
		}
		
		possibleMoves++;
		canMove[5] = true;
	}

	/**
	 * Slot 6 is up-right: x rises while y falls.
	 */
	private void canMoveUpRight() {
		canMove[6] = false;
		
		int startX = 0, startY = 0;
		int endX = 0, endY = 0;
		
		startX = cursorPos.posX + 1;
		if (!(startX >= 0 && startX < TILE_WIDTH_COUNT)) {
			return;
		}
		
		startY = cursorPos.posY - 1;
		if (!(startY >= 0 && startY < TILE_HEIGHT_COUNT)) {
			return;
		}
		
		int tileSpan = tileSpan(grid[startY][startX]);

		endX = cursorPos.posX + tileSpan;
		if (!(endX >= 0 && endX < TILE_WIDTH_COUNT)) {
			return;
		}
		
		endY = cursorPos.posY - tileSpan;
		if (!(endY >= 0 && endY < TILE_HEIGHT_COUNT)) {
			return;
		}
		
		for (int x = startX, y = startY; x <= endX && y >= endY; x++, y--) {
			if (!grid[y][x].isIdle() || !grid[y][x].isUneaten()) {
				return;
			}
		}
		
		possibleMoves++;
		canMove[6] = true;
	}

	/**
	 * Slot 7 is down-right: both indices rise.
	 */
	private void canMoveDownRight() {
		canMove[7] = false;
		
		int startX = 0, startY = 0;
		int endX = 0, endY = 0;
		
		startX = cursorPos.posX + 1;
		if (!(startX >= 0 && startX < TILE_WIDTH_COUNT)) {
			return;
		}
		
		startY = cursorPos.posY + 1;
		if (!(startY >= 0 && startY < TILE_HEIGHT_COUNT)) {
			return;
		}
		
		int tileSpan = tileSpan(grid[startY][startX]);

		endX = cursorPos.posX + tileSpan;
		if (!(endX >= 0 && endX < TILE_WIDTH_COUNT)) {
			return;
		}
		
		endY = cursorPos.posY + tileSpan;
		if (!(endY >= 0 && endY < TILE_HEIGHT_COUNT)) {
			return;
		}
		
		for (int x = startX, y = startY; x <= endX && y <= endY; x++, y++) {
			if (!grid[y][x].isIdle() || !grid[y][x].isUneaten()) {
				return;
			}
		}
		
		possibleMoves++;
		canMove[7] = true;
	}
	
	/**
	 * Acts only when the last computeMoves opened this direction, so bounds and cells are already
	 * checked; start is called on each cell passed, the cursor lands on the end cell and the span
	 * is added to moveCount.
	 */
	private void moveLeft() {
		if (!canMove[2]) return;
		
		int startX = 0, endX = 0;
				
		startX = cursorPos.posX - 1;
		int tileSpan = tileSpan(grid[cursorPos.posY][startX]);

		endX = cursorPos.posX - tileSpan;

		for (int x = startX; x >= endX; x--) {
			grid[cursorPos.posY][x].start();
		}

		setCursor(endX, cursorPos.posY);
		
		moveCount += tileSpan;
		playSound(sound);
		
		// Moves are recomputed from the new cursor cell; a count of zero ends the level at the
		// next drawBoard.
		computeMoves();
	}
	
	/**
	 * Each move method repeats these steps for its own direction and relies on its canMove slot
	 * for the bounds.
	 */
	private void moveRight() {
		if (!canMove[3]) return;
		
		int startX = 0, endX = 0;
				
		startX = cursorPos.posX + 1;
		int tileSpan = tileSpan(grid[cursorPos.posY][startX]);

		endX = cursorPos.posX + tileSpan;

		for (int x = startX; x <= endX; x++) {
			grid[cursorPos.posY][x].start();
		}
		
		setCursor(endX, cursorPos.posY);
		
		moveCount += tileSpan;
		playSound(sound);
		
		computeMoves();
	}
	
	private void moveUp() {
		if (!canMove[0]) return;
		
		int startY = 0, endY = 0;
				
		startY = cursorPos.posY - 1;
		int tileSpan = tileSpan(grid[startY][cursorPos.posX]);

		endY = cursorPos.posY - tileSpan;
				
		for (int y = startY; y >= endY; y--) {
			grid[y][cursorPos.posX].start();
		}
		
		setCursor(cursorPos.posX, endY);
		
		moveCount += tileSpan;
		playSound(sound);
		
		computeMoves();
	}
	
	private void moveDown() {
		if (!canMove[1]) return;
		
		int startY = 0, endY = 0;
				
		startY = cursorPos.posY + 1;
		int tileSpan = tileSpan(grid[startY][cursorPos.posX]);

		endY = cursorPos.posY + tileSpan;

		for (int y = startY; y <= endY; y++) {
			grid[y][cursorPos.posX].start();
		}
		
		setCursor(cursorPos.posX, endY);
		
		moveCount += tileSpan;
		playSound(sound);
		
		computeMoves();
	}

	/**
	 * Example: from (5,5) with the up-left tile at value 1, tiles (4,4) and (3,3) are started, the
	 * cursor moves to (3,3) and moveCount grows by 2.
	 */
	private void moveUpLeft() {
		if (!canMove[4]) return;
		
		int startX = 0, startY = 0;
		int endX = 0, endY = 0;
				
		startX = cursorPos.posX - 1;
		startY = cursorPos.posY - 1;

		int tileSpan = tileSpan(grid[startY][startX]);

		endX = cursorPos.posX - tileSpan;
		endY = cursorPos.posY - tileSpan;
		
		for (int x = startX, y = startY; x >= endX && y >= endY; x--, y--) {
			grid[y][x].start();
		}
		
		setCursor(endX, endY);
		
		moveCount += tileSpan;
		playSound(sound);
		
		computeMoves();
	}
	
	private void moveDownLeft() {
		if (!canMove[5]) return;
		
		int startX = 0, startY = 0;
		int endX = 0, endY = 0;
				
		startX = cursorPos.posX - 1;
		startY = cursorPos.posY + 1;

		int tileSpan = tileSpan(grid[startY][startX]);

		endX = cursorPos.posX - tileSpan;
		endY = cursorPos.posY + tileSpan;
		
		for (int x = startX, y = startY; x >= endX && y <= endY; x--, y++) {
			grid[y][x].start();
		}
		
		setCursor(endX, endY);
		
		moveCount += tileSpan;
		playSound(sound);
		
		computeMoves();
	}

	private void moveUpRight() {
		if (!canMove[6]) return;
		
		int startX = 0, startY = 0;
		int endX = 0, endY = 0;
				
		startX = cursorPos.posX + 1;
		startY = cursorPos.posY - 1;

		int tileSpan = tileSpan(grid[startY][startX]);

		endX = cursorPos.posX + tileSpan;
		endY = cursorPos.posY - tileSpan;
		
		for (int x = startX, y = startY; x <= endX && y >= endY; x++, y--) {
			grid[y][x].start();
		}
		
		setCursor(endX, endY);
		
		moveCount += tileSpan;
		playSound(sound);
		
		computeMoves();
	}

	private void moveDownRight() {
		if (!canMove[7]) return;
		
		int startX = 0, startY = 0;
		int endX = 0, endY = 0;
				
		startX = cursorPos.posX + 1;
		startY = cursorPos.posY + 1;

		int tileSpan = tileSpan(grid[startY][startX]);

		endX = cursorPos.posX + tileSpan;
		endY = cursorPos.posY + tileSpan;
		
		for (int x = startX, y = startY; x <= endX && y <= endY; x++, y++) {
			grid[y][x].start();
		}
		
		setCursor(endX, endY);
		
		moveCount += tileSpan;
		playSound(sound);
		
		computeMoves();
	}
	
	/** Moves the cursor to the given logical tile position */
	private void setCursor(int x, int y) {
		// Uses the same one-pixel-overlap spacing as buildGrid, so the cursor lines up with the
		// tile at (x, y); x must be 0 to 15 and y 0 to 16.
		int posX = (grid[y][x].getCellWidth()-1) * x;
		int posY = (grid[y][x].getCellHeight()-1) * y;

		cursorPos.posX = x; cursorPos.posY = y;
		cursor.setPosition(offsetX + posX, offsetY + posY);
	}
	
	private boolean hasNoMoves() {
		return possibleMoves == 0;
	}
	
	/**
	 * Starts whichever track is loaded; startLevel loads the play track just before calling this.
	 */
	private void startPlaying() {
		if (settings.music) {
			music.start(true);
		}
		
		state = GS_PLAY;
	}
	
	private void showResult() {

		continuable = false;

		// The score is saved here, before the game-over screen decides whether to show the
		// ranking.
		scoreboard.addScore(moveCount);
		scoreboard.saveScores();
		
		gameOverTimer = 0L;
		// Resetting lastTime keeps the time spent in this call from counting toward the game-over
		// timer.
		lastTime = System.currentTimeMillis();
		state = GS_GAME_OVER;
	}
	
	/**
	 * Credits start just below the screen and scroll up into view.
	 */
	private void showCredits() {
		creditsY = getHeight();
		
		state = GS_CREDITS;
	}
	
	/**
	 * Reuses the tile objects made by buildGrid, so buildGrid must have run; every tile is reset
	 * and given a new random frame.
	 */
	private void startLevel(int aLevel) {
		this.level = aLevel;
		
		paused = false;
		
		continuable = true;
		
		// moveCount keeps growing across later levels, so the saved score covers the whole run
		// from level 1.
		if (this.level == 1) moveCount = 0;
		
		progress.setValue(3);
		won = false;
		
		infoTimer = 0L;
		
		for (int y = 0; y < TILE_HEIGHT_COUNT; y++) {
			for (int x = 0; x < TILE_WIDTH_COUNT; x++) {				
				grid[y][x].reset();
				grid[y][x].setPhase(0);
				grid[y][x].setFrame(
						randomInt(
								grid[y][x].getFrameCount()));
			}
		}

		cursor.reposition();
		cursor.setPhase(0);
		cursor.setFrame(0);
		
		setCursor(randomInt(TILE_WIDTH_COUNT), randomInt(TILE_HEIGHT_COUNT));
		grid[cursorPos.posY][cursorPos.posX].setVisible(false);
		// Moves are computed before play begins; a board with none open ends the level on the
		// first drawBoard.
		computeMoves();
		
		// The play track replaces the menu track before startPlaying starts it.
		music.load("bkgm.mid");
		startPlaying();
	}
	
	/** Returns a pseudo-random number from 0 to limit-1 */
	private int randomInt(int aLimit) {
		return Math.abs(random.nextInt()) % aLimit;
	}
	
	/**
	 * A tile's value plus one is how far a move over it travels; a null tile gives 0.
	 */
	private static int tileSpan(OneShotAnimation tile) {
		int distance = 0;
		if (tile != null) {
			distance = tile.getValue() + 1;
		}
		return distance;
	}
	
	/** Handles input for the current state; called once per frame. */
	private void updateState() {

		// Title, ranking, help and credits act only on a fire release and consume the latch; every
		// other state goes through the menu, pause and play handling below.
		if (this.state == GS_TITLE) {
			///////////////////////////////////
			if (this.keyLatched[FIRE_KEY]) {
				this.keyLatched[FIRE_KEY] = false;
				// Fire on the title hands the display to the name form rather than starting a
				// level here.
				display.setCurrent(nameForm);
				return;
			}
		} else if (this.state == GS_RANKING) {
			///////////////////////////////////
			if (this.keyLatched[FIRE_KEY]) {
				this.keyLatched[FIRE_KEY] = false;
				openMenu();
				return;
			}
		} else if (this.state == GS_HELP_KEYS) {
			///////////////////////////////////
			if (this.keyLatched[FIRE_KEY]) {
				this.keyLatched[FIRE_KEY] = false;
				openMenu();
				return;
			}
		} else if (this.state == GS_CREDITS) {
			///////////////////////////////////
			if (this.keyLatched[FIRE_KEY]) {
				this.keyLatched[FIRE_KEY] = false;
				if (won && this.scoreboard.findPlayer() != -1) {
					showScoreboard();
				} else {
					openMenu();
				}
				return;
			}
		} else {
		
			///////////////////////////////////
			if (this.state == GS_MENU) {
				// The menu reads input itself and is given this canvas to act on.
				menu.handleKeys(this);
				return;
			}

			///////////////////////////////////

			if (this.keyHeld[Q_KEY]) {
				// Holding star in any other state opens the menu and records the state, so Back
				// can return to it.
				lastState = this.state;
				openMenu();
			}
			
			///////////////////////////////////

			if (this.keyHeld[P_KEY]) {
				// One toggle per press; pauseKeyHeld clears only on a frame when the pound key is
				// seen up.
				if (!pauseKeyHeld) {
					pauseKeyHeld = true;
					
					paused = !paused; // toggle
					
					if (paused) {
						blinkTimer = 0L;
						// Resetting the blink shows the pause message on the first paused frame.
						blinkOn = true;

						if (settings.music) {
							music.stop();
						}
					} else {
						
						if (settings.music) {
							music.start(true);
						}
					}
					
				}
			} else {
				pauseKeyHeld = false;
			}
			
			handlePlayKeys();
		}
	}

	/**
	 * Each key fires its move once per press: the latch is set when the move runs and cleared only
	 * on a frame when the key is up. Nothing happens outside play or while paused.
	 */
	private void handlePlayKeys() {
		if (this.state == GS_PLAY && !this.paused) {
				
				if (this.keyHeld[L_KEY]) {
					if (!this.actionLatched[0]) {
						moveLeft();
						this.actionLatched[0] = true;
					}
				} else {
					this.actionLatched[0] = false;
				}
				
				if (this.keyHeld[R_KEY]) {
					if (!this.actionLatched[1]) {
						moveRight();
						this.actionLatched[1] = true;
					}
				} else {
					this.actionLatched[1] = false;
				}
				
				if (this.keyHeld[U_KEY]) {
					if (!this.actionLatched[2]) {
						moveUp();
						this.actionLatched[2] = true;
					}
				} else {
					this.actionLatched[2] = false;
				}
				
				if (this.keyHeld[D_KEY]) {
					if (!this.actionLatched[3]) {
						moveDown();
						this.actionLatched[3] = true;
					}
				} else {
					this.actionLatched[3] = false;
				}
				
				if (this.keyHeld[UL_KEY]) {
					if (!this.actionLatched[5]) {
						moveUpLeft();
						this.actionLatched[5] = true;
					}
				} else {
					this.actionLatched[5] = false;
				}
				
				if (this.keyHeld[UR_KEY]) {
					if (!this.actionLatched[6]) {
						moveUpRight();
						this.actionLatched[6] = true;
					}
				} else {
					this.actionLatched[6] = false;
				}
				
				if (this.keyHeld[DL_KEY]) {
					if (!this.actionLatched[7]) {
						moveDownLeft();
						this.actionLatched[7] = true;
					}
				} else {
					this.actionLatched[7] = false;
				}
				
				if (this.keyHeld[DR_KEY]) {
					if (!this.actionLatched[8]) {
						moveDownRight();
						this.actionLatched[8] = true;
					}
				} else {
					this.actionLatched[8] = false;
				}
				
				if (this.keyHeld[FIRE_KEY]) {
					if (!this.actionLatched[4]) {
						// Fire is tracked but triggers no action during play.
						this.actionLatched[4] = true;
					}		
					
				} else {
					this.actionLatched[4] = false;
				}
		}
	}
	
	/**
	 * Blacks out the screen outside the board when the screen is wider or taller than 176 by 208.
	 */
	private void drawLetterbox(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		
		if (w > GAME_WIDTH || h > GAME_HEIGHT) {
			
			int x = offsetX + GAME_WIDTH;
			int y = offsetY + GAME_HEIGHT;
			
			g.setColor(0, 0, 0);
			// Example with offsets 32 and 56 on a 240 by 320 screen: the left bar covers x 0 to
			// 31, the right bar starts at x 208 and the bottom bar at y 264.
			g.fillRect(0, 0, offsetX, h); // left
			g.fillRect(x, 0, w, h); // right
			g.fillRect(offsetX, 0, x, offsetY); // top
			g.fillRect(offsetX, y, x, h); // bottom
		}
	}
	
	/**
	 * Holds the same monitor as the run loop's wait while it may end the level and draws the
	 * board.
	 */
	private synchronized void drawBoard(Graphics g) {
		
		// Ending the level happens here, inside painting, once the last move leaves no direction
		// open. showResult then switches the state to GS_GAME_OVER.
		if (state == GS_PLAY && !paused && hasNoMoves()) {
			showResult();
		}
		
		g.drawImage(buffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
		
		for (int i = 0; i < TILE_HEIGHT_COUNT; i++) {
			for (int j = 0; j < TILE_WIDTH_COUNT; j++) {
				// Tiles and cursor animate only while playing and unpaused, so the game-over and
				// result boards stay frozen.
				if (state == GS_PLAY && !paused) {
					grid[i][j].update(frameTime);
				}
				grid[i][j].paint(g);
			}
		}

		if (state == GS_PLAY && !paused) {
			cursor.update(frameTime);
		}
		
		// The cursor is painted after the tiles so it stays on top; the moves line below is
		// centred at x 88, the board's middle, 12 pixels above its bottom edge.
		cursor.paint(g);
		
		// display the moves
		drawShadowText(g, Strings.getString(28)+": "+moveCount,
				smallFont, 88+offsetX, (GAME_HEIGHT-12)+offsetY);

		if (paused) {
			blinkText(g, Strings.getString(24), boldFont);
		}
		
		// The letterbox is drawn last to hide tiles and text that reach past the board.
		drawLetterbox(g);
	}	
	
	/** Runs the currently highlighted menu option */
	public final void runMenuAction(int id) {
		// Called with the id of a menu entry; the ids follow the order of menuLabels.
		switch (id) {

		case ID_MENU_BACK:
			// Back reloads the play track and returns to lastState, the state saved when star
			// opened the menu.
			music.load("bkgm.mid");
			if (settings.music) {
				music.start(true);
			}
			this.state = lastState;
			break;
			
		case ID_MENU_RESTART:
			// Restart begins a new run at level 1, which also resets moveCount.
			startLevel(1);
			break;
			
		case ID_MENU_TOGGLE_MUSIC:
				
				settings.music = !this.settings.music;
				// The flag is saved at once, then the label is swapped to match and the loaded
				// track is started or stopped.
				settings.save();
				
				if (this.settings.music) {
					menuLabels[ID_MENU_TOGGLE_MUSIC] = Strings.getString(31);
					music.start(true);
						
				} else {
					menuLabels[ID_MENU_TOGGLE_MUSIC] = Strings.getString(32);
					music.stop();
				}
				
				break;
		
			case ID_MENU_TOGGLE_SOUND:
				
				this.settings.sound = !this.settings.sound;
				settings.save();
				
				if (this.settings.sound) {
					menuLabels[ID_MENU_TOGGLE_SOUND] = Strings.getString(29);
				} else {
					menuLabels[ID_MENU_TOGGLE_SOUND] = Strings.getString(30);
				}
				
				break;
		
			case ID_MENU_RANKING:
				showScoreboard();
				break;
				
			case ID_MENU_HELP:
				showKeyHelp();
				break;
				
			case ID_MENU_ABOUT:
				AlertUtil.showAlert(display);
				break;
				
			case ID_MENU_CREDITS:
				showCredits();
				break;
				
			case ID_MENU_EXIT:
				// The exit flag is read by the run loop, which then closes the music and asks the
				// midlet to exit.
				midlet.exitRequested = true;
				break;
		}
	}

	/** Sets up the option menu */
	public final void openMenu() {

		// Whether the current game can be continued is passed to the menu before its selection is
		// reset.
		this.menu.startAtZero = this.continuable;
		this.menu.resetSelection();
		
		// Clearing the fire latch keeps a release from before the menu opened from being seen by
		// the menu.
		keyLatched[FIRE_KEY] = false;

		// Labels are rebuilt from the settings on each opening so they match the current flags.
		menuLabels[ID_MENU_TOGGLE_MUSIC] =
				(settings.music ? Strings.getString(31) : Strings.getString(32));
		menuLabels[ID_MENU_TOGGLE_SOUND] =
				(settings.sound ? Strings.getString(29) : Strings.getString(30));
		
		// The menu track is loaded on every opening, replacing the play track until Back reloads
		// it.
		music.load("menu.mid");
		if (settings.music) {
			music.start(true);
		}		

		state = GS_MENU;
	}

	
}
