/*
 * Checks the rules behind the high-score table and the settings over the game's record stores: the
 * table keeps six entries sorted by score and matches the current name without regard to case,
 * scores and settings written by one reader are read back by a new one, and both keep defaults
 * when no store will open. Each test takes the player name from the canvas's NameForm through
 * enterName, then reads the table's private score vector by reflection.
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;

import static org.junit.Assert.*;

/** The rules that the high-score table and the settings rest on, over the game's record stores. */
public class RecordStoresTest extends HeadlessGame {

	/**
	 * Joins the entries in vector order as name, space, score, separated by commas, so two entries
	 * Bob 9 and Ann 5 give "Bob 9,Ann 5".
	 */
	String rows(ScoreTable table) throws Exception {
		StringBuffer out = new StringBuffer();
		Vector scores = (Vector) field(table, "scores");
		for (int i = 0; i < scores.size(); i++) {
			ScoreEntry e = (ScoreEntry) scores.elementAt(i);
			out.append(i > 0 ? "," : "").append(e.name).append(' ').append(e.score);
		}
		return out.toString();
	}

	/**
	 * Cy's 5 ties Ann's 5 and is placed below it, so equal scores keep the order they came in;
	 * unused slots read Noname 0.
	 */
	@Test
	public void scoresStaySortedAndANameIsReplacedOnlyByAHigherScore() throws Exception {
		NameForm form = nameForm();
		ScoreTable table = storedScores();
		enterName(form, "Ann");
		table.addScore(5);
		enterName(form, "Bob");
		table.addScore(9);
		enterName(form, "Cy");
		table.addScore(5);
		assertEquals("Bob 9,Ann 5,Cy 5,Noname 0,Noname 0,Noname 0", rows(table));

		// The name "ann" finds the stored "Ann" at index 1; a lower 3 leaves that row alone, while
		// a higher 7 replaces both the score and the spelling.
		enterName(form, "ann");
		assertEquals(1, table.findPlayer());
		table.addScore(3);
		assertEquals("Bob 9,Ann 5,Cy 5,Noname 0,Noname 0,Noname 0", rows(table));
		table.addScore(7);
		assertEquals("Bob 9,ann 7,Cy 5,Noname 0,Noname 0,Noname 0", rows(table));

		// A score of 0 only ties the Noname rows and does not enter, so findPlayer gives -1.
		enterName(form, "Dee");
		table.addScore(0);
		assertEquals(-1, table.findPlayer());
	}

	@Test
	public void scoresAndSettingsSurviveANewReaderOverTheSameStores() throws Exception {
		ScoreTable table = storedScores();
		enterName(nameForm(), "Ann");
		table.addScore(4);
		enterName(nameForm(), "Bob");
		table.addScore(8);
		table.saveScores();
		// A second ScoreTable built over the same stores reads these rows, so saveScores must have
		// written them.
		assertEquals("Bob 8,Ann 4,Noname 0,Noname 0,Noname 0,Noname 0", rows(storedScores()));

		Settings settings = new Settings();
		assertTrue(settings.music);
		assertFalse(settings.sound);
		settings.music = false;
		settings.sound = true;
		// Saving twice still leaves a single record in tc.ini rather than one per save.
		settings.save();
		settings.save();
		Settings again = new Settings();
		assertFalse(again.music);
		assertTrue(again.sound);
		RecordStore store = RecordStore.openRecordStore("tc.ini", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}

	@Test
	public void storesThatFailToOpenLeaveDefaultScoresAndSettings() throws Exception {
		final MicroEmulator host = MIDletBridge.getMicroEmulator();
		// The proxy acts as both the host and its own RecordStoreManager: it throws
		// RecordStoreFullException for every openRecordStore and passes all other calls to the
		// real host.
		InvocationHandler refusing = new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				if (m.getName().equals("getRecordStoreManager")) {
					// Returning the proxy hands record store code this same refusing manager.
					return proxy;
				}
				if (m.getName().equals("openRecordStore")) {
					throw new RecordStoreFullException();
				}
				return m.invoke(host, args);
			}
		};
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {MicroEmulator.class, RecordStoreManager.class}, refusing));
		// The finally block puts the real host back, so later tests can open stores again.
		try {
			ScoreTable table = storedScores();
			// Without a store the table starts as six Noname 0 rows, still ranks a new score in
			// memory, and neither saveScores nor save may throw.
			assertEquals("Noname 0,Noname 0,Noname 0,Noname 0,Noname 0,Noname 0", rows(table));
			enterName(nameForm(), "Ann");
			table.addScore(4);
			table.saveScores();
			assertEquals("Ann 4,Noname 0,Noname 0,Noname 0,Noname 0,Noname 0", rows(table));
			Settings settings = new Settings();
			assertTrue(settings.music);
			settings.save();
		} finally {
			MIDletBridge.setMicroEmulator(host);
		}
	}
}
