/*
 * Abstract base that stores each settings group as one serialized record in its own record store.
 * The load methods read the record and hand it to the subclass's read hook, and the save methods
 * run the write hook into a byte buffer and store it. A save returns false until the matching load
 * has run, so a group must be loaded before it can be saved. I/O errors are swallowed and show
 * only in the boolean results.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import lib.RecordStore;

/**
 * Persists settings in record stores, one store per group of settings.
 */
public abstract class SettingsStore {

	/**
	 * Each flag is set by its load method, even when no record was found, and is checked by the
	 * matching save.
	 */
	private boolean languageLoaded;

	private boolean sessionKeyLoaded;

	private boolean countryCodeLoaded;

	private boolean soundLoaded;

	protected SettingsStore() {
	}

	public final boolean saveLanguage() {

		// Refusing to save before loading keeps in-memory defaults from replacing a stored value
		// that was never read.
		if (!languageLoaded) {
			return false;
		}

		boolean success = false;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(buf);
		try {
			try {
				writeLanguage(dos);

				// Flushed before toByteArray so every written byte is in the buffer.
				dos.flush();
				success = writeRecord(buf.toByteArray(), "fimlng");
			} finally {
				dos.close();
			}
		} catch (Exception ex) {
		}
		("success fimlng > " + success).toString();

		return success;
	}

	public final boolean saveSoundSettings() {

		if (!soundLoaded) {
			return false;
		}

		boolean success = false;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(buf);
		try {
			try {
				writeSoundSettings(dos);

				dos.flush();
				success = writeRecord(buf.toByteArray(), "fimsoundsettings");
			} finally {
				dos.close();
			}
		} catch (Exception ex) {
		}
		("success sound settings > " + success).toString();

		return success;
	}

	public final boolean saveSessionKey() {

		if (!sessionKeyLoaded) {
			return false;
		}

		boolean success = false;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(buf);
		try {
			try {
				writeSessionKey(dos);

				dos.flush();
				success = writeRecord(buf.toByteArray(), "fimesessionkey");
			} finally {
				dos.close();
			}
		} catch (Exception ex) {
		}
		("success fimsessionkey > " + success).toString();

		return success;
	}

	public final boolean saveCountryCodeIndex() {

		if (!countryCodeLoaded) {
			return false;
		}

		boolean success = false;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(buf);
		try {
			try {
				writeCountryCodeIndex(dos);

				dos.flush();
				success = writeRecord(buf.toByteArray(), "fimcountrycodeindex");
			} finally {
				dos.close();
			}
		} catch (Exception ex) {
		}
		("success CountryCodeIndex > " + success).toString();

		return success;
	}

	/**
	 * A missing or unreadable record leaves the current language unchanged, and the group still
	 * counts as loaded.
	 */
	public final void loadLanguage() {
		byte[] bytes = readRecord("fimlng");
		if (bytes != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			try {
				try {
					readLanguage(dis);
				} finally {
					dis.close();
				}
			} catch (Exception e) {
			}
		}
		languageLoaded = true;
	}

	public final void loadSoundSettings() {
		byte[] bytes = readRecord("fimsoundsettings");
		if (bytes != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			try {
				try {
					readSoundSettings(dis);
				} finally {
					dis.close();
				}
			} catch (Exception e) {
				// A record that fails to parse, such as a truncated one, falls back to the
				// defaults just as a missing record does.
				resetDefaults();
			}
		} else {
			resetDefaults();
		}

		soundLoaded = true;
	}

	public final void loadSessionKey() {
		byte[] bytes = readRecord("fimesessionkey");
		if (bytes != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			try {
				try {
					readSessionKey(dis);
				} finally {
					dis.close();
				}
			} catch (Exception e) {
				("loadSessionKey : Exception " + e).toString();
			}
		}

		sessionKeyLoaded = true;

	}

	public final void loadCountryCodeIndex() {
		byte[] bytes = readRecord("fimcountrycodeindex");
		if (bytes != null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
			DataInputStream dis = new DataInputStream(bais);
			try {
				try {
					readCountryCodeIndex(dis);
				} finally {
					dis.close();
				}
			} catch (Exception e) {
			}
		}

		countryCodeLoaded = true;

	}

	protected abstract void readSessionKey(DataInputStream dis)
			throws IOException;

	protected abstract boolean writeSessionKey(DataOutputStream dos)
			throws IOException;

	protected abstract void readLanguage(DataInputStream dis) throws IOException;

	protected abstract boolean writeLanguage(DataOutputStream dos)
			throws IOException;

	protected abstract boolean writeCountryCodeIndex(DataOutputStream dos)
			throws IOException;

	protected abstract void readCountryCodeIndex(DataInputStream dis)
			throws IOException;

	protected abstract boolean writeSoundSettings(DataOutputStream dos)
			throws IOException;

	protected abstract void readSoundSettings(DataInputStream dis)
			throws IOException;

	public abstract void resetDefaults();

	/**
	 * Returns true unless a later step throws; an exception from beleteRecordStore is caught on
	 * its own and never fails the write.
	 */
	static boolean writeRecord(byte[] buf, String id) {
		boolean success = true;
		try {
			javax.microedition.rms.RecordStore rs = null;
			try {
				RecordStore.beleteRecordStore(id);
			} catch (Exception ex) {
				// ignore
			}
			// bpenRecordStore is passed true; if the returned store has no records the buffer is
			// added as a new record, otherwise record 1 is overwritten.
			rs = RecordStore.bpenRecordStore(id, true);
			try {
				if (rs.getNumRecords() == 0) {
					rs.addRecord(buf, 0, buf.length);
				} else {
					rs.setRecord(1, buf, 0, buf.length);
				}
			} finally {
				// Closed in finally so the store is released even when adding or setting the
				// record throws.
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			("writeData : " + success).toString();
			success = false;
		}
		return success;
	}

	/**
	 * Returns record 1 of the store that bpenRecordStore(id, false) gives, or null when that call
	 * or the read throws; every load method treats null as nothing stored.
	 */
	static byte[] readRecord(String id) {
		byte[] result = null;
		try {
			("loadData " + id).toString();
			javax.microedition.rms.RecordStore rs = RecordStore.bpenRecordStore(id, false);
			try {
				result = rs.getRecord(1);
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			("loadData : Exception " + e).toString();
		}
		return result;
	}
}
