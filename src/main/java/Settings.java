/*
 * Holds the sound and music flags and a version byte, stored as a single record in the record
 * store "tc.ini". The constructor sets defaults (sound off, music on), then load() reads the
 * store; if that fails or the store is empty, createRecord() appends a record with the current
 * values and remembers its id. save() overwrites the record whose id is in recordID, so it relies
 * on load() or createRecord() having set that id first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Settings {


	/**
	 * save() sets this to 1 before writing; createRecord() writes whatever value is current.
	 */
	public byte version = 0;

	public boolean sound = false;

	public boolean music = false;

	/**
	 * Id of the record save() overwrites: the last record load() read, or the id createRecord()
	 * took.
	 */
	private int recordID;
	
	private String storeName;

	public Settings() {
		// Defaults come first so any field a failed or partial load does not read keeps a known
		// value.
		resetDefaults();

		storeName = "tc.ini";

		if (!load()) {
			createRecord();
		}
	}

	private void resetDefaults() {
		version = 0;

		sound = false;
		music = true;
	}

	private boolean load() {
		RecordStore rs = null;
		RecordEnumeration re = null;
		boolean success = true;
		int numRecords = 0;
		try {
			rs = RecordStore.openRecordStore(storeName, true);
		} catch (RecordStoreException rse) {
			System.out.println(rse);
			rse.printStackTrace();
			return false;
		}

		try {
			numRecords = rs.getNumRecords();
		} catch (RecordStoreException rse) {
			System.out.println(rse);
			rse.printStackTrace();
			success = false;
		}

		// With no records the enumeration is skipped and load reports failure, which makes the
		// constructor create a record.
		if (numRecords > 0) {
			try {
				re = rs.enumerateRecords(null, null, false);
			} catch (RecordStoreException rse) {
				System.out.println(rse);
				rse.printStackTrace();
				success = false;
			}

			try {
				while (re.hasNextElement()) {
					int id = re.nextRecordId();

					byte[] recData = rs.getRecord(id);
					ByteArrayInputStream bis = new ByteArrayInputStream(recData);
					DataInputStream dis = new DataInputStream(bis);

					try {
						// If several records exist, each overwrites the fields in turn, so the
						// last one enumerated wins.
						recordID = id;
						
						// Field order is version byte, sound, music, matching what save() and
						// createRecord() write.
						version = dis.readByte();

						sound = dis.readBoolean();
						music = dis.readBoolean();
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
		} else {
			success = false;
		}

		try {
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
			System.out.println(rse);
			rse.printStackTrace();
			success = false;
		}

		return success;
	}

	public final void save() {
		RecordStore rs = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		try {
			rs = RecordStore.openRecordStore(storeName, true);
		} catch (RecordStoreException rse) {
			System.out.println(rse);
			rse.printStackTrace();
			return;
		}

		byte[] data;
		try {
			version = 1;

			dos.writeByte(version);
			dos.writeBoolean(sound);
			dos.writeBoolean(music);
			dos.flush();
		} catch (IOException ioe) {
			System.out.println(ioe);
			ioe.printStackTrace();
		}
		data = bos.toByteArray();

		try {
			rs.setRecord(recordID, data, 0, data.length);
			bos.reset();
		} catch (RecordStoreException rse) {
			System.out.println(rse);
			rse.printStackTrace();
		}

		try {
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
			System.out.println(rse);
			rse.printStackTrace();
		}
	}

	private void createRecord() {
		RecordStore rs = null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bos);

		int id = 0;
		try {
			rs = RecordStore.openRecordStore(storeName, true);
		} catch (RecordStoreException rse) {
			System.out.println(rse);
			rse.printStackTrace();
			return;
		}

		byte[] data;
		try {
			try {
				// Read before addRecord so recordID matches the id the new record receives; if
				// this call fails, id stays 0.
				id = rs.getNextRecordID();
			} catch (RecordStoreException rse) {
				System.out.println(rse);
				rse.printStackTrace();
			}

			recordID = id;
			dos.writeByte(version);
			dos.writeBoolean(sound);
			dos.writeBoolean(music);
			dos.flush();
		} catch (IOException ioe) {
			System.out.println(ioe);
			ioe.printStackTrace();
		}
		data = bos.toByteArray();

		try {
			rs.addRecord(data, 0, data.length);
			bos.reset();
		} catch (RecordStoreException rse) {
			System.out.println(rse);
			rse.printStackTrace();
		}

		try {
			rs.closeRecordStore();
		} catch (RecordStoreException rse) {
			System.out.println(rse);
			rse.printStackTrace();
		}
	}
}
