/*
 * Keeps a high-score list sorted by score, highest first, stores it in the record store "tc.hsc"
 * as one record per entry, and paints it centred on screen. The constructor loads records through
 * insertScore, which keeps the order, and falls back to six default entries named Noname when
 * loading fails or finds nothing. addScore uses the current name from the NameForm: a listed
 * player is replaced only by a higher score, and a new player enters only by beating the last
 * entry, which is then dropped, so addScore never changes the list length. saveScores deletes
 * every stored record before writing the current list.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ScoreTable {
	/**
	 * ScoreEntry objects, kept in descending score order by insertScore.
	 */
	private Vector scores;
	
	private Font font;
	
	private int height;

	private int width;

	/**
	 * Supplies the current player's name to addScore, findPlayer and the highlight in paint.
	 */
	private NameForm nameSource;
	
	
	public ScoreTable(NameForm nameSrc, int w, int h, Font font) {
		boolean success;
		
		this.nameSource = nameSrc;
		this.font = font;
		width = w;
		height = h;
		
		scores = new Vector();
		success = loadScores();
		// An empty store is handled like a failed load, so a new store starts with the default
		// rows.
		if (!success || count() <= 0) {
			addDefaultScores();
		}
	}

	private void addDefaultScores() {
		scores.removeAllElements();
		scores.addElement(new ScoreEntry("Noname", 0));
		scores.addElement(new ScoreEntry("Noname", 0));
		scores.addElement(new ScoreEntry("Noname", 0));
		scores.addElement(new ScoreEntry("Noname", 0));
		scores.addElement(new ScoreEntry("Noname", 0));
		scores.addElement(new ScoreEntry("Noname", 0));
	}
	
	private boolean loadScores() {
		RecordStore rs = null;
		RecordEnumeration re = null;
		boolean success = true;

		try {
			// The true argument creates the store if it does not exist yet.
			rs = RecordStore.openRecordStore("tc.hsc", true);
		} catch (RecordStoreException rse) {
			System.out.println(rse);
			rse.printStackTrace();
			return false;
		}

		try {
			re = rs.enumerateRecords(null, null, false);
		} catch (RecordStoreException rse) {
			System.out.println(rse);
			rse.printStackTrace();
			success = false;
		}

		// Cleared first so the loaded records replace the in-memory list rather than extend it.
		scores.removeAllElements();
		try {
			while (re.hasNextElement()) {
				int id = re.nextRecordId();
				byte[] recData = rs.getRecord(id);
				ByteArrayInputStream bis = new ByteArrayInputStream(recData);
				DataInputStream dis = new DataInputStream(bis);

				try {
					// Each record is a UTF name followed by an int score, the layout saveScores
					// writes; a short record marks the load failed, but reading continues with the
					// next record.
					insertScore(new ScoreEntry(dis.readUTF(), dis.readInt()));
				} catch (EOFException eofe) {
					System.out.println(eofe);
					eofe.printStackTrace();
					success = false;
				}
			}
		} catch (RecordStoreException rse) {
			System.out.println(rse);
			rse.printStackTrace();
			success = false;
		} catch (IOException ioe) {
			System.out.println(ioe);
			ioe.printStackTrace();
			success = false;
		}
		re.destroy();

		try {
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
			System.out.println(rse);
			rse.printStackTrace();
			success = false;
		}
		return success;
	}

	public final void saveScores() {
		RecordStore rs = null;
		RecordEnumeration re = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		try {
			rs = RecordStore.openRecordStore("tc.hsc", true);
		} catch (RecordStoreException rse) {
			System.out.println(rse);
			rse.printStackTrace();
			return;
		}

		try {
			re = rs.enumerateRecords(null, null, false);
		} catch (RecordStoreException rse) {
			System.out.println(rse);
			rse.printStackTrace();
		}

		try {
			// Deleting every old record first leaves the store holding only the entries written
			// below.
			while (re.hasNextElement()) {
				int id = re.nextRecordId();

				try {
					rs.deleteRecord(id);
				} catch (RecordStoreException rse) {
					System.out.println(rse);
					rse.printStackTrace();
				}
			}
		} catch (RecordStoreException rse) {
			System.out.println(rse);
			rse.printStackTrace();
		}
		re.destroy();

		for (int i = 0; i < count(); i++) {
			ScoreEntry e = (ScoreEntry) scores.elementAt(i);

			byte[] data;
			try {
				dos.writeUTF(e.name);
				dos.writeInt(e.score);
				dos.flush();
			} catch (IOException ioe) {
				System.out.println(ioe);
				ioe.printStackTrace();
			}

			// bos is reset once its bytes are taken, even when the add fails, so each record holds
			// exactly one entry.
			data = bos.toByteArray();
			bos.reset();

			try {
				rs.addRecord(data, 0, data.length);
			} catch (RecordStoreException rse) {
				System.out.println(rse);
				rse.printStackTrace();
			}
		}

		try {
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
			System.out.println(rse);
			rse.printStackTrace();
		}
	}
	
	private int count() {
		return scores.size();
	}
	
	public final void addScore(int score) {
		ScoreEntry newEntry = new ScoreEntry(nameSource.getName(), score);
		int i;
		ScoreEntry entry;
		
		if ((i = findPlayer()) != -1) {
			entry = (ScoreEntry)scores.elementAt(i);
			// Strictly greater: an equal score keeps the existing entry and its place.
			if (newEntry.score > entry.score) {
				scores.removeElementAt(i);
				insertScore(newEntry);
			}
		}
		else {
			// The last entry is the lowest, since the list is sorted descending.
			entry = (ScoreEntry)scores.elementAt(count() - 1);
			if (newEntry.score > entry.score) {
				insertScore(newEntry);
				// Example: [50, 40, 30] with a new 35 becomes [50, 40, 35, 30] after insertScore,
				// then [50, 40, 35] once the last entry is removed.
				scores.removeElementAt(count() - 1);
			}
		}
	}
	
	private void insertScore(ScoreEntry val) {
		ScoreEntry temp;
		Enumeration e = scores.elements();

		while (e.hasMoreElements()) {
			temp = (ScoreEntry)e.nextElement();
			// Inserts before the first strictly lower score, so ties go after existing equal ones:
			// 40 into [50, 40, 30] gives [50, 40, 40, 30] with the new entry third.
			if (temp.score < val.score) {
				scores.insertElementAt(val, scores.indexOf(temp));
				return;
			}
		}
		scores.addElement(val);
	}

	public final int findPlayer() {
		// Names match case-insensitively by upper-casing both sides; the first match wins and -1
		// means none.
		String name = nameSource.getName().toUpperCase();
		
		ScoreEntry e;
		
		for (int n = 0; n < count(); n++) {
			e = (ScoreEntry)scores.elementAt(n);
			if (name.compareTo(e.name.toUpperCase()) == 0) {
				return n;
			}
		}

		return -1;
	}
	
	public final void paint(Graphics g) {
		String title = Strings.getString(2);
		// Centres count + 2 lines with 3-pixel gaps: with 6 entries, font height 10 and height
		// 200, (200 - (80 + 21)) / 2 = 49.
		int y = (height - ((font.getHeight() * (count() + 2) + ((count() + 2 - 1) * 3)))) / 2;
		g.setFont(font);
		int x = (width - font.stringWidth(title)) / 2;
		
		g.setColor(64, 64, 64);
		g.drawString(title, x, y, Graphics.LEFT | Graphics.TOP);
		
		g.setColor(128, 128, 128);
		g.drawString(title, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
		y += font.getHeight();
		
		y += font.getHeight() + 3;
		// The sample string fixes the column width: names start at x and scores are right-aligned
		// to scoreEnd.
		x = (width - font.stringWidth("Jane Player   9999")) / 2;
		int scoreEnd = x + font.stringWidth("Jane Player   9999");

		String searchName = nameSource.getName().toUpperCase();

		for (int i = 0; i < count(); i++) {
			ScoreEntry e = (ScoreEntry) scores.elementAt(i);
			String sc;

			// The row whose name matches the current player is drawn in white instead of grey.
			if (searchName.compareTo(e.name.toUpperCase()) == 0) {
				g.setColor(64, 64, 64);
				g.drawString(e.name, x, y, Graphics.LEFT | Graphics.TOP);
				
				g.setColor(255, 255, 255);
				g.drawString(e.name, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);

				sc = Integer.toString(e.score);
				g.setColor(64, 64, 64);
				g.drawString(sc, scoreEnd - font.stringWidth(sc), y, Graphics.LEFT | Graphics.TOP);

				g.setColor(255, 255, 255);
				g.drawString(sc, scoreEnd - font.stringWidth(sc) + 1, y + 1, Graphics.LEFT | Graphics.TOP);

				y += font.getHeight() + 3;
			}
			else {
				g.setColor(64, 64, 64);
				g.drawString(e.name, x, y, Graphics.LEFT | Graphics.TOP);
				
				g.setColor(128, 128, 128);
				g.drawString(e.name, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);

				sc = Integer.toString(e.score);

				g.setColor(64, 64, 64);
				g.drawString(sc, scoreEnd - font.stringWidth(sc), y, Graphics.LEFT | Graphics.TOP);

				g.setColor(128, 128, 128);
				g.drawString(
						sc,
						scoreEnd
								- font.stringWidth(sc) + 1,
						y + 1, Graphics.LEFT | Graphics.TOP);
				y += font.getHeight() + 3;
			}
		}
	}
}
