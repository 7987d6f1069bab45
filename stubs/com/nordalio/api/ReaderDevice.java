package com.nordalio.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * STAND-IN for the reader hardware (the RFID/barcode reader the SDK drives, and the tags in its
 * field), which can't be had here. Its whole state is one JSON file; the reader counts as
 * connected while the file exists, so plugging and unplugging is creating and deleting it. Every
 * operation loads the file, acts on it and saves changes back, so a write changes what a later
 * read returns, a kill removes the tag, and locks and passwords are enforced.
 *
 * The file (see stubs/reader.json):
 * {
 *   "reader": {
 *     "serialNumber": 1234,          reader serial number
 *     "model": "PD20",               "PD20" or "PD67" (the handheld with a trigger button)
 *     "hf": false,                   has an HF reader
 *     "barcode": true,               has a barcode scanner
 *     "region": "FCC_IC",            unlocalized region name, null = the user must set one
 *     "firmwareVersion": "3.1.7",    major.minor.build
 *     "password": "",                reader password, "" = none
 *     "battery": 80,                 percent; below 5 inventories stop with "battery low"
 *     "temperature": 25,             degrees C; from 60 inventories stop with "too hot"
 *     "trigger": false,              PD67 trigger button, true = pressed
 *     "audioConfigurationSource": 0, audio configuration: 0 automatic, 1 this phone, 2 server
 *     "audioJackLocation": 0         audio jack: 0 automatic, 1 top, 2 bottom
 *   },
 *   "tags": [                        the tags in the field
 *     {
 *       "epc": "E2801160...",        hex
 *       "pc": "3000",                hex, optional: from the EPC length when missing
 *       "tid": "E2801160...",        hex
 *       "user": "0000...",           hex, the size of user memory ("" = none)
 *       "accessPassword": "00000000",hex
 *       "killPassword": "00000000",  hex
 *       "locks": { "kill": 0, "access": 0, "epc": 0, "tid": 3, "user": 0 },
 *                                    Gen2 lock action per field: 0 unlocked, 1 permanently
 *                                    unlocked, 2 locked (needs the access password), 3 permanently
 *                                    locked; for the passwords a lock also bars reading
 *       "hf": false,                 an HF tag (only HF inventories see it)
 *       "rssi": -52.0                signal strength of its reads (dBm)
 *     }
 *   ],
 *   "barcodes": [ "..." ]            what the barcode scanner reads, one per scan, in turn
 * }
 */
class ReaderDevice {

	// Results of tag operations
	static final int OK = 0;
	static final int TAG_NOT_FOUND = 1;
	static final int WRONG_PASSWORD = 2;
	static final int PASSWORD_REQUIRED = 3;
	static final int MEMORY_OVERRUN = 4;
	static final int LOCKED = 5;		// permanently locked, or a change to a permanent lock
	static final int ERROR = 6;

	static class ReaderFile {
		String _standIn;	// the note at the top of the file, kept when saving
		ReaderState reader = new ReaderState();
		List<Tag> tags = new ArrayList<>();
		List<String> barcodes = new ArrayList<>();
	}

	static class ReaderState {
		int serialNumber;
		String model = "PD20";
		boolean hf;
		boolean barcode;
		String region;
		String firmwareVersion = "1.0.0";
		String password = "";
		int battery = 100;
		int temperature = 25;
		boolean trigger;
		int audioConfigurationSource;
		int audioJackLocation;
	}

	static class Tag {
		String epc = "";
		String pc;
		String tid = "";
		String user = "";
		String accessPassword = "00000000";
		String killPassword = "00000000";
		Locks locks = new Locks();
		boolean hf;
		double rssi = -50.0;
	}

	static class Locks {
		int kill;
		int access;
		int epc;
		int tid;
		int user;
	}

	// Outcome of a tag operation: the code, the bytes read, and the tag's EPC afterwards
	static class Result {
		final int code;
		final byte[] data;
		final String epc;
		Result(int code, byte[] data, String epc) { this.code = code; this.data = data; this.epc = epc; }
	}

	private static final Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

	private final File file;

	ReaderDevice(File file) {
		this.file = file;
	}

	File getFile() { return file; }

	// The whole state, or null when the file is missing (reader unplugged) or unreadable
	ReaderFile load() {
		if (!file.isFile())
			return null;
		try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			ReaderFile f = gson.fromJson(r, ReaderFile.class);
			if (f == null || f.reader == null)
				return null;
			if (f.tags == null)
				f.tags = new ArrayList<>();
			if (f.barcodes == null)
				f.barcodes = new ArrayList<>();
			return f;
		} catch (Exception e) {
			Ugi.log("ReaderDevice: can't read " + file, e);
			return null;
		}
	}

	// Writes the state back (through a temporary file, so a poll never sees half a file)
	private boolean save(ReaderFile f) {
		File tmp = new File(file.getPath() + ".tmp");
		try (Writer w = new OutputStreamWriter(new FileOutputStream(tmp), StandardCharsets.UTF_8)) {
			gson.toJson(f, w);
		} catch (IOException e) {
			Ugi.log("ReaderDevice: can't write " + file, e);
			return false;
		}
		return tmp.renameTo(file);
	}

	//
	// Reader
	//

	ReaderState reader() {
		ReaderFile f = load();
		return f != null ? f.reader : null;
	}

	boolean setRegion(String region) {
		return change(r -> r.region = region);
	}

	boolean setPassword(String password) {
		return change(r -> r.password = password);
	}

	boolean setAudioConfigurationSource(int source) {
		return change(r -> r.audioConfigurationSource = source);
	}

	boolean setAudioJackLocation(int location) {
		return change(r -> r.audioJackLocation = location);
	}

	// Factory reset: no password and no region
	boolean reset() {
		return change(r -> { r.password = ""; r.region = null; });
	}

	boolean setFirmwareVersion(String version) {
		return change(r -> r.firmwareVersion = version);
	}

	// Loads the file, edits the reader and saves it back; false when no reader is plugged in
	private boolean change(Consumer<ReaderState> edit) {
		ReaderFile f = load();
		if (f == null)
			return false;
		edit.accept(f.reader);
		return save(f);
	}

	// The barcode the scanner reads on scan number index, or null when there is none to read
	String barcode(int index) {
		ReaderFile f = load();
		if (f == null || f.barcodes.isEmpty())
			return null;
		return f.barcodes.get(index % f.barcodes.size());
	}

	//
	// Tags
	//

	// The UHF (or HF) tags in the field, or null when the reader is gone
	List<Tag> tagsInField(boolean hf) {
		ReaderFile f = load();
		if (f == null)
			return null;
		List<Tag> result = new ArrayList<>();
		for (Tag t : f.tags)
			if (t.hf == hf)
				result.add(t);
		return result;
	}

	Result read(String epc, boolean hf, UgiRfidConfiguration.MemoryBank bank, int offset, int minBytes, int maxBytes, int password) {
		ReaderFile f = load();
		Tag t = find(f, epc, hf);
		if (t == null)
			return new Result(TAG_NOT_FOUND, null, null);
		int security = access(t, password);
		if (security == WRONG_PASSWORD)
			return new Result(WRONG_PASSWORD, null, t.epc);
		byte[] mem = bankBytes(t, bank);
		int available = mem.length - offset;
		if (offset < 0 || available < minBytes || available <= 0)
			return new Result(MEMORY_OVERRUN, null, t.epc);
		int n = Math.min(available, maxBytes);
		// a locked password can't be read without the access password
		if (bank == UgiRfidConfiguration.MemoryBank.Reserved) {
			int rc = (offset < 4) ? allowed(t.locks.kill, security == OK) : OK;
			if (rc == OK && offset + n > 4)
				rc = allowed(t.locks.access, security == OK);
			if (rc != OK)
				return new Result(rc, null, t.epc);
		}
		byte[] data = new byte[n];
		System.arraycopy(mem, offset, data, 0, n);
		return new Result(OK, data, t.epc);
	}

	Result write(String epc, boolean hf, UgiRfidConfiguration.MemoryBank bank, int offset, byte[] data, int password) {
		ReaderFile f = load();
		Tag t = find(f, epc, hf);
		if (t == null)
			return new Result(TAG_NOT_FOUND, null, null);
		int security = access(t, password);
		if (security == WRONG_PASSWORD)
			return new Result(WRONG_PASSWORD, null, t.epc);
		byte[] mem = bankBytes(t, bank);
		if (offset < 0 || offset + data.length > mem.length)
			return new Result(MEMORY_OVERRUN, null, t.epc);
		for (int i = offset; i < offset + data.length; i++) {
			int rc = allowed(lockOf(t, bank, i), security == OK);
			if (rc != OK)
				return new Result(rc, null, t.epc);
		}
		System.arraycopy(data, 0, mem, offset, data.length);
		setBankBytes(t, bank, mem);
		return save(f) ? new Result(OK, null, t.epc) : new Result(ERROR, null, epc);
	}

	// Writes a new EPC (and the EPC length in the PC)
	Result program(String epc, boolean hf, byte[] newEpc, int password) {
		ReaderFile f = load();
		Tag t = find(f, epc, hf);
		if (t == null)
			return new Result(TAG_NOT_FOUND, null, null);
		int security = access(t, password);
		if (security == WRONG_PASSWORD)
			return new Result(WRONG_PASSWORD, null, t.epc);
		int rc = allowed(t.locks.epc, security == OK);
		if (rc != OK)
			return new Result(rc, null, t.epc);
		if ((newEpc.length & 1) != 0 || newEpc.length > 62)
			return new Result(ERROR, null, t.epc);
		t.pc = String.format("%04X", (pc(t) & 0x07FF) | ((newEpc.length / 2) << 11));
		t.epc = Util.byteArrayToHexString(newEpc);
		return save(f) ? new Result(OK, null, t.epc) : new Result(ERROR, null, epc);
	}

	// Gen2 lock: for each field (kill, access, EPC, TID, User) two mask bits at 18, 16, 14, 12, 10
	// say which of the two action bits at 8, 6, 4, 2, 0 to apply. Needs the access password; a
	// permanent lock (or unlock) can't be changed.
	Result lock(String epc, boolean hf, int maskAndAction, int password) {
		ReaderFile f = load();
		Tag t = find(f, epc, hf);
		if (t == null)
			return new Result(TAG_NOT_FOUND, null, null);
		int security = access(t, password);
		if (security != OK)
			return new Result(security, null, t.epc);
		int[] locks = { t.locks.kill, t.locks.access, t.locks.epc, t.locks.tid, t.locks.user };
		for (int i = 0; i < 5; i++) {
			int mask = (maskAndAction >> (18 - 2 * i)) & 3;
			int action = (maskAndAction >> (8 - 2 * i)) & 3;
			int newLock = (locks[i] & ~mask) | (action & mask);
			if (newLock != locks[i] && (locks[i] & 1) != 0)
				return new Result(LOCKED, null, t.epc);
			locks[i] = newLock;
		}
		t.locks.kill = locks[0];
		t.locks.access = locks[1];
		t.locks.epc = locks[2];
		t.locks.tid = locks[3];
		t.locks.user = locks[4];
		return save(f) ? new Result(OK, null, t.epc) : new Result(ERROR, null, epc);
	}

	// Kills the tag, which leaves the field for good. A zero kill password can't kill.
	Result kill(String epc, boolean hf, int killPassword) {
		ReaderFile f = load();
		Tag t = find(f, epc, hf);
		if (t == null)
			return new Result(TAG_NOT_FOUND, null, null);
		int kill = Util.hexStringToInt(t.killPassword);
		if (kill == 0)
			return new Result(ERROR, null, t.epc);
		if (killPassword != kill)
			return new Result(WRONG_PASSWORD, null, t.epc);
		f.tags.remove(t);
		return save(f) ? new Result(OK, null, t.epc) : new Result(ERROR, null, epc);
	}

	//
	// Tag memory
	//

	private static Tag find(ReaderFile f, String epc, boolean hf) {
		if (f == null)
			return null;
		for (Tag t : f.tags)
			if (t.hf == hf && t.epc.equalsIgnoreCase(epc))
				return t;
		return null;
	}

	// WRONG_PASSWORD for a non-zero password that isn't the tag's, OK when the password is the
	// tag's (the tag is then in the secured state), PASSWORD_REQUIRED otherwise
	private static int access(Tag t, int password) {
		int accessPassword = Util.hexStringToInt(t.accessPassword);
		if (password != 0 && password != accessPassword)
			return WRONG_PASSWORD;
		return password == accessPassword ? OK : PASSWORD_REQUIRED;
	}

	// Whether a field with this lock action may be written (or, for passwords, read)
	private static int allowed(int lock, boolean secured) {
		if (lock == 3)
			return LOCKED;
		if (lock == 2 && !secured)
			return PASSWORD_REQUIRED;
		return OK;
	}

	private static int lockOf(Tag t, UgiRfidConfiguration.MemoryBank bank, int byteIndex) {
		switch (bank) {
			case Reserved: return byteIndex < 4 ? t.locks.kill : t.locks.access;
			case Epc: return t.locks.epc;
			case Tid: return t.locks.tid;
			default: return t.locks.user;
		}
	}

	private static int pc(Tag t) {
		return t.pc != null ? Util.hexStringToInt(t.pc) : (t.epc.length() / 4) << 11;
	}

	private static byte[] hex(String s) {
		byte[] b = (s != null) ? Util.hexStringToByteArray(s) : null;
		return b != null ? b : new byte[0];
	}

	private static byte[] bankBytes(Tag t, UgiRfidConfiguration.MemoryBank bank) {
		switch (bank) {
			case Reserved: {
				int kill = Util.hexStringToInt(t.killPassword);
				int access = Util.hexStringToInt(t.accessPassword);
				return new byte[] { (byte)(kill >> 24), (byte)(kill >> 16), (byte)(kill >> 8), (byte)kill,
						(byte)(access >> 24), (byte)(access >> 16), (byte)(access >> 8), (byte)access };
			}
			case Epc: {
				byte[] epc = hex(t.epc);
				byte[] mem = new byte[4 + epc.length];
				mem[2] = (byte)(pc(t) >> 8);
				mem[3] = (byte)pc(t);
				System.arraycopy(epc, 0, mem, 4, epc.length);
				int crc = crc16(mem, 2, mem.length - 2);
				mem[0] = (byte)(crc >> 8);
				mem[1] = (byte)crc;
				return mem;
			}
			case Tid: return hex(t.tid);
			default: return hex(t.user);
		}
	}

	// Stores bank bytes back into the tag (the CRC of the EPC bank is always computed)
	private static void setBankBytes(Tag t, UgiRfidConfiguration.MemoryBank bank, byte[] mem) {
		switch (bank) {
			case Reserved:
				t.killPassword = Util.byteArrayToHexString(Arrays.copyOfRange(mem, 0, 4));
				t.accessPassword = Util.byteArrayToHexString(Arrays.copyOfRange(mem, 4, 8));
				break;
			case Epc:
				t.pc = Util.byteArrayToHexString(Arrays.copyOfRange(mem, 2, 4));
				t.epc = Util.byteArrayToHexString(Arrays.copyOfRange(mem, 4, mem.length));
				break;
			case Tid:
				t.tid = Util.byteArrayToHexString(mem);
				break;
			default:
				t.user = Util.byteArrayToHexString(mem);
				break;
		}
	}

	// Gen2 CRC-16: CCITT polynomial, preset 0xFFFF, complemented
	private static int crc16(byte[] b, int start, int len) {
		int crc = 0xFFFF;
		for (int i = start; i < start + len; i++) {
			crc ^= (b[i] & 0xFF) << 8;
			for (int j = 0; j < 8; j++)
				crc = ((crc & 0x8000) != 0) ? ((crc << 1) ^ 0x1021) : (crc << 1);
		}
		return ~crc & 0xFFFF;
	}
}
