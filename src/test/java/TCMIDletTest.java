/*
 * Plays TCMIDlet end to end through HeadlessGame: each key goes to TilesCanvas's own handlers, the
 * game loop acts on it over the next frames, and the test then reads the canvas's private state,
 * its painted strings, its tiles and the stored scores and settings. Boards are laid with layBoard
 * and setTile under the canvas's lock, so the loop computes moves only on a complete board. The
 * tests cover the start screens, the name form, menu navigation, moves, game over, pause, music
 * and sound, quitting and the host's destroy request.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static javax.microedition.lcdui.Canvas.*;
import static org.junit.Assert.*;

/** One test a job, played through the MIDlet as MicroEmulator runs it. */
public class TCMIDletTest extends HeadlessGame {

	@Test
	public void startShowsLoadingSplashPresentsThenTitle() throws Exception {
		// A canvas built by hand paints the loading text before any loop has run.
		assertTrue(text(new TilesCanvas(midlet, Display.getDisplay(midlet))).contains("Loading, please wait..."));
		assertSame(game, current());
		String states = "", shown = "";
		// Sampled every 2 ms; a state is logged, with what the canvas then paints, only when the
		// log does not already end with it, so each run of one state is recorded once.
		for (int i = 0; i < 2500 && state() != TITLE; i++) {
			if (!states.endsWith("" + state())) {
				states += state();
				shown += text();
			}
			Thread.sleep(2);
		}
		assertTrue(states, states.endsWith("12"));
		assertTrue(shown, shown.indexOf("<logo>") >= 0 && shown.indexOf("<logo>") < shown.indexOf("Presents"));
		waitFor(TITLE);
		String title = text();
		// The title is repainted and checked up to 50 times, 20 ms apart, before the prompt is
		// asserted.
		for (int i = 0; i < 50 && !title.contains("Press 5 to Start"); i++) {
			Thread.sleep(20);
			title = text();
		}
		assertTrue(title, title.contains("Press 5 to Start"));
	}

	@Test
	public void okKeepsTheNameAndOpensTheMenu() throws Exception {
		toMenu("Ann");
		assertSame(game, current());
		assertEquals("Ann", nameForm().getName());
	}

	@Test
	public void emptyNameFallsBackToPlayer() throws Exception {
		toMenu("");
		assertEquals("Player", nameForm().getName());
	}

	/**
	 * With no game in progress Resume is hidden and entry 1 is selected; 2 goes up from 1 and
	 * wraps to 8, and 8 goes down from 8 and wraps back to 1.
	 */
	@Test
	public void menuHidesResumeWrapsOverItsEntriesAndRunsTheSelectedOne() throws Exception {
		toMenu("Ann");
		assertFalse(text().contains("Resume"));
		assertEquals(1, menu().selected);
		press(KEY_NUM2);
		assertEquals(8, menu().selected);
		press(KEY_NUM8);
		assertEquals(1, menu().selected);
		choose(5);
		assertEquals(KEY_HELP, state());
	}

	/**
	 * A value-2 tile beside the cursor at (8,8) gives a 3-cell move, so 4 lands on x 5, the three
	 * crossed tiles start animating, the fourth stays idle, and after move i the count is 3 × (i +
	 * 1).
	 */
	@Test
	public void eachDirectionMovesByTheSpanOfTheNextTileAndScoresIt() throws Exception {
		newGame();
		assertEquals(0, game.moveCount);
		assertFreshBoard();
		int[][] moves = {{KEY_NUM4, -1, 0}, {KEY_NUM6, 1, 0}, {KEY_NUM2, 0, -1}, {KEY_NUM8, 0, 1},
				{KEY_NUM1, -1, -1}, {KEY_NUM3, 1, -1}, {KEY_NUM7, -1, 1}, {KEY_NUM9, 1, 1}};
		for (int i = 0; i < moves.length; i++) {
			int dx = moves[i][1], dy = moves[i][2];
			layBoard(0, 8, 8);
			setTile(8 + dx, 8 + dy, 2);
			press(moves[i][0]);
			assertEquals("move " + i, 8 + 3 * dx, game.cursorPos.posX);
			assertEquals("move " + i, 8 + 3 * dy, game.cursorPos.posY);
			assertEquals(3 * (i + 1), game.moveCount);
			for (int k = 1; k <= 3; k++) {
				assertFalse(tile(8 + k * dx, 8 + k * dy).isIdle());
			}
			assertTrue(tile(8 + 4 * dx, 8 + 4 * dy).isIdle());
		}

		// At x 0 there is no room to the left, so the cursor stays.
		layBoard(0, 0, 8);
		press(KEY_NUM4);
		assertEquals(0, game.cursorPos.posX);
		// With (5,8) already started, the 3-cell move left would reach a used tile and is refused,
		// leaving the count at 24 from the eight earlier moves.
		layBoard(0, 8, 8);
		tile(5, 8).start();
		setTile(7, 8, 2);
		press(KEY_NUM4);
		assertEquals(8, game.cursorPos.posX);
		assertEquals(24, game.moveCount);
	}

	/**
	 * Every tile holds 8 except a 0 on the left, so the one-cell move to (7,8) scores 1; from
	 * there a value-8 tile spans 9 cells and leaves the 16 by 17 board in every direction, so the
	 * game ends, and 1 is the top score in the fresh table.
	 */
	@Test
	public void noMoveLeftEndsTheGameAndARecordScoreShowsTheRanking() throws Exception {
		newGame();
		synchronized (game) {
			layBoard(8, 8, 8);
			setTile(7, 8, 0);
		}
		press(KEY_NUM4);
		waitFor(OVER);
		assertTrue(text().contains("No More Move!"));
		assertEquals(1, game.moveCount);
		assertEquals(0, storedScores().findPlayer());
		waitFor(RANKING);
	}

	/**
	 * From (8,8) every value-8 move leaves the board, so the game ends at once with 0, which
	 * enters no table, and play returns to the menu.
	 */
	@Test
	public void aScoreThatEntersNoTableLeadsBackToTheMenu() throws Exception {
		newGame();
		layBoard(8, 8, 8);
		waitFor(OVER);
		assertEquals(-1, storedScores().findPlayer());
		waitFor(MENU);
	}

	/**
	 * While paused, a started tile stays on row 0 for 300 ms and 4 makes no move; the second #
	 * resumes the music and the same key then scores.
	 */
	@Test
	public void poundPausesMovesBoardAndMusicThenResumes() throws Exception {
		newGame();
		layBoard(0, 8, 8);
		assertEquals(Boolean.TRUE, field(game.music, "playing"));
		press(KEY_POUND);
		assertEquals(Boolean.TRUE, field(game, "paused"));
		assertEquals(Boolean.FALSE, field(game.music, "playing"));
		tile(0, 0).start();
		Thread.sleep(300);
		assertEquals(0, tile(0, 0).currentRow);
		press(KEY_NUM4);
		assertEquals(0, game.moveCount);

		press(KEY_POUND);
		assertEquals(Boolean.FALSE, field(game, "paused"));
		assertEquals(Boolean.TRUE, field(game.music, "playing"));
		press(KEY_NUM4);
		assertEquals(1, game.moveCount);
	}

	/**
	 * Mid-game the menu shows Resume as entry 0 and selects it; 5 returns with the cursor still at
	 * x 7 from the earlier move.
	 */
	@Test
	public void starOpensTheMenuWithResumeWhichReturnsToTheGame() throws Exception {
		newGame();
		layBoard(0, 8, 8);
		press(KEY_NUM4);
		press(KEY_STAR);
		assertEquals(MENU, state());
		assertEquals(0, menu().selected);
		assertTrue(text().contains("Resume"));
		press(KEY_NUM5);
		assertEquals(PLAY, state());
		assertEquals(7, game.cursorPos.posX);
		assertEquals(1, game.moveCount);
		press(KEY_NUM4);
		assertEquals(2, game.moveCount);
	}

	/**
	 * Entries 2 and 3 toggle music off and sound on, and each is saved at once, as a new Settings
	 * shows. With sound off a move leaves the sound's media time at 0; later three presses of 2 go
	 * from entry 3 to Resume at 0, and the next move plays the sound.
	 */
	@Test
	public void musicAndSoundTogglesAreShownAndSavedAndSoundPlaysOnAMove() throws Exception {
		toMenu("Ann");
		choose(2);
		assertFalse(game.settings.music);
		assertFalse(new Settings().music);
		assertTrue(text().contains("Music Off"));

		choose(1);
		layBoard(0, 8, 8);
		press(KEY_NUM4);
		assertEquals(0L, game.sound.getMediaTime());

		press(KEY_STAR);
		choose(3);
		assertTrue(game.settings.sound);
		assertTrue(new Settings().sound);
		assertTrue(text().contains("Sound On"));
		press(KEY_NUM2);
		press(KEY_NUM2);
		press(KEY_NUM2);
		press(KEY_NUM5);
		press(KEY_NUM4);
		assertEquals(2, game.moveCount);
		assertTrue(game.sound.getMediaTime() > 0L);
	}

	/**
	 * Entries 4, 5 and 7 open the ranking, key help and credits screens, each left again with 5;
	 * entry 6 shows an Alert with string 35.
	 */
	@Test
	public void menuScreensOpenAndFiveLeavesThem() throws Exception {
		toMenu("Ann");
		int[] entries = {4, 5, 7};
		int[] screens = {RANKING, KEY_HELP, CREDITS};
		String[] texts = {"High scores", "Move diagonally", "Alex Moreno"};
		for (int i = 0; i < entries.length; i++) {
			choose(entries[i]);
			assertEquals(screens[i], state());
			assertTrue(text().contains(texts[i]));
			press(KEY_NUM5);
			assertEquals(MENU, state());
		}
		choose(6);
		assertEquals(Strings.getString(35), ((Alert) current()).getString());
	}

	/**
	 * After entry 8 and the launcher's return, the canvas has dropped its loop thread and the
	 * music its player.
	 */
	@Test
	public void quitStopsTheLoopClosesTheMusicAndDestroysTheMidlet() throws Exception {
		toMenu("Ann");
		choose(8);
		waitForLauncher();
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		assertNull(field(game, "thread"));
		assertNull(field(game.music, "player"));
	}

	/**
	 * ExitPolicy makes the conditional request throw MIDletStateChangeException; the unconditional
	 * one must still succeed.
	 */
	@Test
	public void hostMayDestroyOnlyUnconditionally() throws Exception {
		try {
			midlet.destroyApp(false);
			fail("a conditional destroy is refused");
		} catch (MIDletStateChangeException expected) {
		}
		midlet.destroyApp(true);
	}

	@Test
	public void aSecondGameCanCrossTheCellsUsedInTheFirst() throws Exception {
		newGame();
		layBoard(0, 8, 8);
		press(KEY_NUM4);
		// Setting every tile to 8 under the lock leaves no move, so the game ends; the second
		// game's board must again be fresh, with the first game's cells reset.
		synchronized (game) {
			for (int y = 0; y < 17; y++) {
				for (int x = 0; x < 16; x++) {
					tile(x, y).setFrame(8);
				}
			}
			call("computeMoves");
		}
		waitFor(OVER);
		press(KEY_STAR);
		choose(1);
		assertEquals(PLAY, state());
		assertFreshBoard();
	}
}
