/*
 * Runs a timed splash phase, then serves as the game's drawing surface and its shared runtime
 * services. The constructor that takes a MIDlet decrypts and checks a bundled payload using RC4,
 * keyed through SHA-1, and from it fills a 20-entry string table and a logo image. run() then
 * repaints at a fixed frame step until the splash duration is used up, advances runState and
 * starts the game. From runState 1 onward, paint draws frames through GameMidlet, either directly
 * onto the supplied Graphics or via a 240x320 off-screen buffer, and getResource and currentTime
 * return real values. Static helpers share state through instance and cover latched key bitmasks,
 * a MIDI player cache, vibration, RecordStore saves and an indexed resource reader.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameCanvas extends Canvas implements Runnable {
	public Image backgroundImage;
	/**
	 * Loads the background image, leaving it null if loading fails, and registers this canvas as
	 * instance for the static helpers.
	 */
	public GameCanvas() {
		try {
			backgroundImage = Image.createImage("/molong.png");
		} catch (Exception ex) {

		}
		instance = this;
		// Canvases without platform double buffering get a fixed 240x320 off-screen image; paint
		// has the game draw into it and then copies it to the screen.
		doubleBuffered = isDoubleBuffered();
		if (!doubleBuffered) {
			bufferImage = Image.createImage(240, 320);
			bufferGraphics = bufferImage.getGraphics();
		}
		setFullScreenMode(true);
	}

	public void sizeChanged(int width, int height) {
		GameMidlet.onEvent(4);
	}

	public void paint(Graphics g) {
		// runState stays 0 for the whole splash; run() raises it to 1 once the splash time has
		// passed.
		if (runState < 1) {
			// Splash phase: decode one string-table entry per frame and show the logo
			if (stringDecodeIndex < 20) {
				// Each entry is replaced in place, so across the first 20 splash frames every
				// entry is decoded exactly once.
				stringTable[stringDecodeIndex] = decodeString(stringTable[stringDecodeIndex]);
				stringDecodeIndex++;
			}
			g.setColor(0x000000);
			g.fillRect(0, 0, getWidth(), getHeight());
			g.setColor(0xffffff);
			if (logoImage != null) {
				g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
			}
		}
		else {
			// Only a paint that GameMidlet has asked for draws the game, and the flag is cleared
			// afterwards, so other system repaints draw nothing.
			if (GameMidlet.awaitingPaint) {
				if (doubleBuffered) {
					targetGraphics = g;
					// The background is aligned to the bottom of a 320-pixel height; for example,
					// a 300-pixel-high image is drawn at y = 20.
					g.drawImage(backgroundImage, 0, 320-backgroundImage.getHeight(), Graphics.LEFT | Graphics.TOP);
					GameMidlet.forwardEvent();
				}
				else {
					// The game draws into the buffer first, and the buffer is then copied over the
					// background, so the order of these steps sets the layering.
					targetGraphics = bufferGraphics;
					GameMidlet.forwardEvent();
					g.drawImage(backgroundImage, 0, 320-backgroundImage.getHeight(), Graphics.LEFT | Graphics.TOP);
					g.drawImage(bufferImage, 0, 0, Graphics.LEFT | Graphics.TOP);
				}
				// targetGraphics is non-null only during forwardEvent, which is the only time
				// setViewport changes a Graphics.
				targetGraphics = null;
				GameMidlet.awaitingPaint = false;
			}
		}
	}

	public void showNotify() {
		GameMidlet.onEvent(3);
	}

	public void hideNotify() {
		// A hide during runState 1 moves runState to 2 instead of notifying GameMidlet; any hide
		// in another state is forwarded as event 1.
		if (runState == 1) {
			advanceState();
		}
		else {
			GameMidlet.onEvent(1);
		}
	}

	/**
	 * If stop throws, currentPlayer stays set, so a later call tries to stop it again.
	 */
	private static void stopCurrentPlayer() {
		if (currentPlayer != null) {
			try {
				currentPlayer.stop();
				currentPlayer = null;
			}
			catch (Exception ex) {
			}
		}
	}

	/**
	 * A null protocol asks for the content types of every protocol; the match against "audio/midi"
	 * is exact, and any exception counts as unsupported.
	 */
	public static boolean isMidiSupported() {
		try {
			String types[] = Manager.getSupportedContentTypes(null);
			boolean flag = false;
			for (int i = types.length; --i >= 0;) {
				if (types[i].equals("audio/midi")) {
					flag = true;
					break;
				}
			}

			return flag;
		}
		catch (Exception exception) {
			return false;
		}
	}

	public static void setSoundEnabled(boolean flag) {
		soundEnabled = flag;
		if (!flag) {
			stopCurrentPlayer();
		}
	}

	/**
	 * Scans the 8 slots from the top down, so k ends at the lowest empty slot seen, and j catches
	 * a name that is already loaded. For example, with names in slots 0 and 1 and a new name, k is
	 * 2. A known name returns its slot, while a full cache or a failed load returns -1.
	 */
	public static int loadSound(String name, boolean loop) {
		int j = -1;
		int k = -1;
		int l = playerNames.length;
		while (--l >= 0) {
			if (playerNames[l] == null) {
				k = l;
			}
			else {
				if (playerNames[l].equals(name)) {
					j = l;
					break;
				}
			}
		}
		if (j >= 0) {
			return j;
		}
		if (k < 0) {
			return -1;
		}
		try {
			InputStream midiStream = getResource(instance.getClass(), "/" + name + ".mid");
			Player player = Manager.createPlayer(midiStream, "audio/midi");
			// The slot is filled only after prefetch succeeds, so a failed load leaves the slot
			// empty and reusable.
			player.prefetch();
			players[k] = player;
			playerNames[k] = name;
			return k;
		}
		catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Only one player sounds at a time, because the current one is stopped first. Failures of
	 * setLoopCount and of start are swallowed separately, and currentPlayer is set even if start
	 * failed.
	 */
	public static void playSound(int index, int loopCount) {
		if (index < 0 || !soundEnabled) {
			return;
		}
		if (players[index] == null) {
			return;
		}
		stopCurrentPlayer();
		Player player = players[index];
		try {
			player.setLoopCount(loopCount);
		}
		catch (Exception ex) {
		}
		try {
			player.start();
		}
		catch (Exception ex) {
		}
		currentPlayer = player;
	}

	public static void stopSound(int index) {
		if (index < 0) {
			return;
		}
		// Stops the sound only when that slot is the player currently sounding; calls for any
		// other slot do nothing.
		if (players[index] == currentPlayer) {
			stopCurrentPlayer();
		}
	}

	public static void doNothing() {
	}

	public static boolean cancelVibration() {
		boolean flag = false;
		try {
			// A duration of 0 stops any running vibration; the platform's result is returned, or
			// false if the call throws.
			flag = GameMidlet.display.vibrate(0);
		}
		catch (Exception ex) {
		}
		return flag;
	}

	public static boolean isVibrationEnabled() {
		return vibrationEnabled;
	}

	public static void setVibrationEnabled(boolean flag) {
		try {
			vibrationEnabled = flag;
			if (!flag) {
				GameMidlet.display.vibrate(0);
			}
		}
		catch (Exception ex) {
		}
	}

	public static void vibrate(int duration) {
		try {
			// duration is in milliseconds; the call is skipped while vibration is turned off.
			if (vibrationEnabled) {
				GameMidlet.display.vibrate(duration);
			}
		}
		catch (Exception ex) {
		}
	}
	
	public static void setActionTable(byte[] table, String[] labels) {
		// All indices are cleared first, so indices assigned from an earlier table never carry
		// over.
		resetIndices();
		actionTable = table;
	}

	/**
	 * Action codes 0 and 2 set indexA and code 1 sets indexB; any other code changes nothing. A
	 * later call with the same code overwrites the earlier one, and i must lie within actionTable.
	 */
	public static void assignIndex(int i) {
		switch (actionTable[i]) {
			default:
				return;
			case 0:
				indexA = i;
				return;
			case 2:
				indexA = i;
				return;
			case 1:
				indexB = i;
				return;
		}
	}

	public static void resetIndices() {
		indexB = -1;
		indexA = -1;
		pendingIndex = -1;
		savedIndex = -1;
	}

	/**
	 * Consumes the pending selection once. For example, with indexA 3, a left soft key press makes
	 * pendingIndex 3; after this call savedIndex is 3 and pendingIndex is -1.
	 */
	public static void commitPending() {
		savedIndex = pendingIndex;
		pendingIndex = -1;
	}

	public static int getIndex(int i) {
		// Any nonzero i returns indexB.
		if (i == 0) {
			return indexA;
		}
		else {
			return indexB;
		}
	}

	public static void selectIndex(int i) {
		// If the chosen index is unassigned (-1), nothing changes and any earlier pending value is
		// kept.
		if (i == 0 && indexA >= 0) {
			pendingIndex = indexA;
		}
		else if (i == 1 && indexB >= 0) {
			pendingIndex = indexB;
		}
	}

	public static void resetKeyState() { 
		// softKeyState is not reset here.
		keyUpBits = 0; 
		justPressedKeys = 0; 
		keyDownBits = 0; 
		keyEventFlag = false;
		pressedBits = 0; 
		pressedKeys = 0; 
		releasedKeys = 0; 
		lastKeyEventFlag = false; 
	}

	public void keyPressed(int keyCode) {
		keyEventFlag = true;
		int j = keyToMask(keyCode);
		// The two soft key bits also record which soft key was pressed and queue its assigned
		// index as pending.
		if ((j & 262144) != 0) {
			softKeyState = 1;
			selectIndex(0);
		}
		else if ((j & 524288) != 0) {
			softKeyState = 2;
			selectIndex(1);
		}
		// keyDownBits gathers presses since the last latch, while pressedBits tracks keys held
		// down until their release is latched.
		keyDownBits |= j;
		pressedBits |= j;
	}

	public void keyReleased(int keyCode) {
		int j = keyToMask(keyCode);
		keyUpBits |= j;
	}

	public void keyRepeated(int keyCode) {
		keyEventFlag = true;
		int j = keyToMask(keyCode);
		pressedBits |= j;
		// A repeat marks the key as held but removes it from keyDownBits, so the next latch does
		// not report it as newly pressed.
		keyDownBits &= ~j;
	}

	/**
	 * Copies the accumulated bits into the public per-frame fields and clears the accumulators.
	 * Released keys leave pressedBits only after pressedKeys has captured them, so a press and
	 * release within one frame still appear in justPressedKeys, pressedKeys and releasedKeys
	 * together.
	 */
	public static void latchKeys() {
		justPressedKeys = keyDownBits;
		releasedKeys = keyUpBits;
		pressedKeys = pressedBits;
		lastKeyEventFlag = keyEventFlag;
		keyDownBits = 0;
		keyUpBits = 0;
		pressedBits &= ~releasedKeys;
		keyEventFlag = false;
	}
	
	// Maps soft keys, digit keys and game actions to single-bit masks
	private static int keyToMask(int keyCode) {
		// A code of 0 maps to no bit.
		if (keyCode == 0) {
			return 0;
		}
		// Codes ±6 and ±7 are checked before the digit switch; their bits 0x40000 and 0x80000 are
		// the values keyPressed tests as 262144 and 524288.
		if (keyCode == 6 || keyCode == -6) {
			return 0x40000;
		}
		if (keyCode == 7 || keyCode == -7) {
			return 0x80000;
		}
		int j = 0;
		switch (keyCode) {
			// The digit, pound and star keys each get their own bit from 2 upward, leaving bit 0
			// unused.
			case KEY_NUM0:
				j = 2;
				break;
			case KEY_NUM1:
				j = 4;
				break;
			case KEY_NUM2:
				j = 8;
				break;
			case KEY_NUM3:
				j = 16;
				break;
			case KEY_NUM4:
				j = 32;
				break;
			case KEY_NUM5:
				j = 64;
				break;
			case KEY_NUM6:
				j = 128;
				break;
			case KEY_NUM7:
				j = 256;
				break;
			case KEY_NUM8:
				j = 512;
				break;
			case KEY_NUM9:
				j = 1024;
				break;
			case KEY_POUND:
				j = 2048;
				break;
			case KEY_STAR:
				j = 4096;
				break;
		}
		// Game actions are tried only for codes that are not digit keys; any other game action
		// leaves the mask at 0.
		if (j == 0) {
			try {
				// getGameAction throws IllegalArgumentException for a code that is not a key, which
				// maps to 0.
				switch (instance.getGameAction(keyCode)) {
					case UP:
						j = 32768;
						break;
					case LEFT:
						j = 8192;
						break;
					case RIGHT:
						j = 16384;
						break;
					case DOWN:
						j = 65536;
						break;
					case FIRE:
						j = 131072;
						break;
				}
			}
			catch (IllegalArgumentException ex) {
				j = 0;
			}
		}
		return j;
	}

	/**
	 * Records the view size even when no paint is in progress, but changes a Graphics only while
	 * targetGraphics is set. For example, with a current translation of (10, 4) and x=5, y=0,
	 * translate receives (-5, -4), which leaves the origin at (5, 0).
	 */
	public static void setViewport(int x, int y, int width, int height) {
		viewWidth = width;
		viewHeight = height;
		if (targetGraphics != null) {
			// translate is relative, so the current offset is removed first to make (x, y) the
			// absolute origin; the clip is then in translated coordinates.
			targetGraphics.translate(-targetGraphics.getTranslateX() + x, -targetGraphics.getTranslateY() + y);
			targetGraphics.setClip(0, 0, width, height);
		}
	}

	public static void saveRecord(String name, byte[] data) {
		try {
			// Deleting first makes the new data record 1 of a fresh store, which is the record
			// loadRecord reads. A missing store is ignored, while any other delete failure ends
			// the save.
			RecordStore.deleteRecordStore(name);
		}
		catch (RecordStoreNotFoundException ex) {
		}
		catch (Exception ex) {
			return;
		}
		// A null data argument only deletes the store.
		if (data == null) {
			return;
		}
		RecordStore recordstore = null;
		try {
			recordstore = RecordStore.openRecordStore(name, true);
			recordstore.addRecord(data, 0, data.length);
			recordstore.closeRecordStore();
		}
		catch (Exception ex) {
			closeStore(recordstore);
			return;
		}
	}

	/**
	 * Reads record 1 only, and returns null if the store is missing or empty or any step fails.
	 */
	public static byte[] loadRecord(String name) {
		byte[] data = null;
		RecordStore recordstore = null;
		try {
			recordstore = RecordStore.openRecordStore(name, false);
			data = recordstore.getRecord(1);
			recordstore.closeRecordStore();
		}
		catch (Exception ex) {
			closeStore(recordstore);
			return null;
		}
		return data;
	}

	private static void closeStore(RecordStore recordstore) {
		// A store left open by a failed read or write could not be deleted by the next save.
		if (recordstore != null) {
			try {
				recordstore.closeRecordStore();
			}
			catch (Exception ex) {
			}
		}
	}

	/**
	 * The file starts with an int. If the stream supports marks, the mark is set just after that
	 * int, and resets beyond 32767 bytes of reading may fail. Otherwise the int is taken as the
	 * byte count to buffer into memory, and that copy resets to its start. Either way, reset
	 * returns to the byte after the leading int.
	 */
	public static void openResource(String path) throws IOException {
		if (path.indexOf('/') != 0) {
			path = "/" + path;
		}
		DataInputStream datainputstream = new DataInputStream(getResource(instance.getClass(), path));
		int i = datainputstream.readInt();
		if (datainputstream.markSupported()) {
			datainputstream.mark(32767);
			resourceStream = datainputstream;
		}
		else {
			byte[] bytes = new byte[i];
			datainputstream.readFully(bytes);
			datainputstream.close();
			resourceStream = new DataInputStream(new ByteArrayInputStream(bytes));
		}
		currentResourcePath = path;
	}

	public static void closeResource() {
		currentResourcePath = null;
		if (resourceStream != null) {
			try {
				resourceStream.close();
				resourceStream = null;
			}
			catch (Exception ex) {
			}
		}
		// Clearing currentResourcePath and offsetTable here means a following openResource starts
		// from an empty state.
		offsetTable = null;
	}

	/**
	 * Returns a separate stream that is not registered, so seekRecord does not use it.
	 */
	public static DataInputStream openStream(String path) throws IOException {
		if (path.indexOf('/') != 0) {
			path = "/" + path;
		}
		return new DataInputStream(getResource(instance.getClass(), path));
	}

	/**
	 * Returns the shared resourceStream positioned at the record's data, or null when the index is
	 * past the entry count. Because the stream is shared, a later seek moves it for any caller
	 * still reading.
	 */
	public static DataInputStream seekRecord(int index) throws IOException {
		DataInputStream datainputstream = null;
		seekEntry(index);
		if (recordOffset >= 0) {
			resourceStream.reset();
			resourceStream.skipBytes(recordOffset);
			datainputstream = resourceStream;
		}
		return datainputstream;
	}

	public static Image loadImage(String path) throws IOException {
		return Image.createImage(toAbsolutePath(path));
	}

	private static String toAbsolutePath(String path) {
		String s = path;
		if (path.indexOf('/') != 0) {
			s = "/" + path;
		}
		return s;
	}

	// Reads the 8-byte index entry (size, offset) for the given record
	private static void seekEntry(int index) throws IOException {
		// recordOffset -1 and recordSize 0 are what is left when the index is out of range.
		recordOffset = -1;
		recordSize = 0;
		// Only the low 12 bits are used, so an index of 4097 reads entry 1.
		index &= 0xfff;
		resourceStream.reset();
		int i = resourceStream.readInt();
		if (index < resourceStream.readInt()) {
			resourceStream.skipBytes(index * 8);
			recordSize = resourceStream.readInt();
			// Stored offsets are counted from i + 8 bytes past the reset point. For example, i =
			// 100 and a stored offset of 40 give recordOffset 148.
			recordOffset = resourceStream.readInt() + i + 8;
		}
	}

	/**
	 * Standard RC4 key schedule. Masking the whole sum with 0xff gives the same result modulo 256
	 * as unsigned arithmetic, even though Java bytes are signed. Resetting both indices starts
	 * rc4Crypt at the beginning of the keystream.
	 */
	private void rc4Init(byte[] key) {
		for (int i = 0; i < 256; i++) {
			rc4State[i] = (byte)i;
		}
		int j = 0;
		for (int k = 0; k < 256; k++) {
			j = j + rc4State[k] + key[k % key.length] & 0xff;
			byte swap = rc4State[k];
			rc4State[k] = rc4State[j];
			rc4State[j] = swap;
		}
		rc4IndexI = 0;
		rc4IndexJ = 0;
	}

	/**
	 * Walks the bytes from last to first, multiplying by 147 and then XORing in each signed byte.
	 * For example, "A" gives 21609 ^ 65 = 21544, and an empty string gives 147. getBytes uses the
	 * platform's default encoding.
	 */
	private static final int hashString(String s) {
		byte bytes[] = s.getBytes();
		int i = 147;
		try {
			int j = bytes.length;
			while (j > 0) {
				i = i * 147 ^ bytes[--j];
			}
			return i;
		}
		catch (Exception ex) {
		}
		return i;
	}

	public static long currentTime() {
		// Returns 0 throughout the splash and real wall-clock time afterwards.
		if (runState >= 1) {
			return System.currentTimeMillis();
		}
		else {
			return 0;
		}
	}

	public static InputStream getResource(Class cls, String path) {
		// Returns null during the splash. A null class falls back to String's class, with a
		// leading slash added to the path.
		if (runState >= 1) {
			if (cls != null) {
				return cls.getResourceAsStream(path);
			}
			else {
				String s = path;
				if (!s.startsWith("/")) {
					s = "/" + s;
				}
				return "".getClass().getResourceAsStream(s);
			}
		}
		else {
			return null;
		}
	}

	private String decodeString(String s) {
		char chars[] = new char[s.length()];
		s.getChars(0, s.length(), chars, 0);
		char c = '\0';
		for (int i = 0; i < chars.length; i++) {
			// Subtracts 1 from each char and then XORs it with its position; for example, code 100
			// at index 2 becomes 99 ^ 2 = 97.
			chars[i] = (char)(chars[i] - 1 ^ c++);
		}
		return new String(chars);
	}

	/**
	 * The keystream continues across calls through rc4IndexI and rc4IndexJ, so splitting a buffer
	 * into several calls produces the same output as one call.
	 */
	private void rc4Crypt(byte[] input, int inOffset, byte[] output, int outOffset, int length) {
		int i = rc4IndexI;
		int j = rc4IndexJ;
		for (int k = 0; k < length; k++) {
			i = i + 1 & 0xff;
			j = j + rc4State[i] & 0xff;
			byte swap = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = swap;
			output[outOffset + k] = (byte)(input[inOffset + k] ^ rc4State[rc4State[i] + rc4State[j] & 0xff]);
		}
		rc4IndexI = i;
		rc4IndexJ = j;
	}

	/**
	 * Sets the standard SHA-1 starting values and allocates fresh work buffers, which sha1Finish
	 * releases; sha1Update needs this call first.
	 */
	private final void sha1Init() {
		hashValue0 = 0x67452301;
		hashValue1 = 0xefcdab89;
		hashValue2 = 0x98badcfe;
		hashValue3 = 0x10325476;
		hashValue4 = 0;
		messageLengthBits = 0;
		bufferOffset = 0;
		hashValue4 = -1009589776;
		workBuffer = new byte[64];
		workWords = new int[80];
	}

	/**
	 * Writes value in big-endian order.
	 */
	private static void writeInt(byte[] bytes, int offset, int value) {
		bytes[offset] = (byte)(value >>> 24);
		bytes[offset + 1] = (byte)(value >>> 16);
		bytes[offset + 2] = (byte)(value >>> 8);
		bytes[offset + 3] = (byte)value;
	}

	/**
	 * Compresses one 64-byte block. Subtracting 0x70E44324 and 0x359D3E2A equals adding the SHA-1
	 * round constants 0x8F1BBCDC and 0xCA62C1D6 modulo 2^32.
	 */
	private void sha1Block(byte[] buffer, int offset) {
		int[] w = workWords;
		for (int i = 0; i < 16; i++) {
			w[i] = (buffer[offset] << 24) | ((buffer[offset + 1] & 0xff) << 16) | ((buffer[offset + 2] & 0xff) << 8) | (buffer[offset + 3] & 0xff);
			offset += 4;
		}
		for (int i = 16; i < 80; i++) {
			int tmp = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
			w[i] = tmp << 1 | tmp >>> 31;
		}
		int a = hashValue0;
		int b = hashValue1;
		int c = hashValue2;
		int d = hashValue3;
		int e = hashValue4;
		int i;
		for (i = 0; i < 20; i++) {
			int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[i] + 0x5A827999;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; i < 40; i++) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + 0x6ED9EBA1;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; i < 60; i++) {
			int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[i] - 0x70E44324;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; i < 80; i++) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] - 0x359D3E2A;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		hashValue0 += a;
		hashValue1 += b;
		hashValue2 += c;
		hashValue3 += d;
		hashValue4 += e;
		// messageLengthBits counts only whole blocks; sha1Finish adds the bits still held in the
		// buffer.
		messageLengthBits += 512;
	}

	private final void sha1Finish(byte[] output, int offset) {
		byte[] buffer = workBuffer;
		if (buffer != null) {
			int i = bufferOffset;

			// The length is taken before padding. After the 0x80 byte, if more than 56 bytes are
			// used there is no room for the 8-byte length, so an extra block follows. For example,
			// a buffered count of 55 fits in one block, while 56 needs two.
			long length = messageLengthBits + (i << 3);
			buffer[i++] = (byte) 128;
			if (i > 56) {
				while (i < 64)
					buffer[i++] = 0;
				sha1Block(buffer, 0);
				i = 0;
			}
			while (i < 56)
				buffer[i++] = 0;
			writeInt(buffer, 56, (int)(length >> 32));
			writeInt(buffer, 60, (int) length);
			sha1Block(buffer, 0);
			// Releasing the buffers makes any later call only write out the stored hash again.
			workBuffer = null;
			workWords = null;
		}
		writeInt(output, offset, hashValue0);
		writeInt(output, offset + 4, hashValue1);
		writeInt(output, offset + 8, hashValue2);
		writeInt(output, offset + 12, hashValue3);
		writeInt(output, offset + 16, hashValue4);
	}

	private final byte[] sha1Digest() {
		byte[] digest = new byte[20];
		sha1Finish(digest, 0);
		return digest;
	}

	/**
	 * Tops up a partly filled buffer first, hashes whole 64-byte blocks directly from input, and
	 * keeps the rest. For example, with bufferOffset 60 and length 10, 4 bytes complete a block
	 * and 6 bytes are kept.
	 */
	private final void sha1Update(byte[] input, int offset, int length) {
		if (bufferOffset > 0) {
			int remaining = 64 - bufferOffset;
			if (length >= remaining) {
				System.arraycopy(input, offset, workBuffer, bufferOffset, remaining);
				sha1Block(workBuffer, 0);
				bufferOffset = 0;
				offset += remaining;
				length -= remaining;
			}
		}
		while (length >= 64) {
			sha1Block(input, offset);
			offset += 64;
			length -= 64;
		}
		System.arraycopy(input, offset, workBuffer, bufferOffset, length);
		bufferOffset += length;
	}

	public static Displayable getCurrentDisplayable() {
		// Returns null throughout the splash, even while the splash canvas is on screen.
		return Display.getDisplay(midlet).getCurrent() == null ? null : runState < 1 ? null : Display.getDisplay(midlet).getCurrent();
	}

	private void advanceState() {
		runState++;
	}

	private static int readInt(byte[] buffer, int offset) {
		// Reads a big-endian int, masking each byte so that sign extension does not spread.
		return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16 | (buffer[offset + 2] & 0xff) << 8 | buffer[offset + 3] & 0xff;
	}

	// The RC4 key is the SHA-1 of header bytes 1..7 plus the key; the last 20
	// decrypted bytes must equal the SHA-1 of the header and the decrypted content.
	private byte[] decryptPayload(byte[] key, byte[] payload) {

        int length = payload.length;
		
		// The minimum of 36 bytes covers an 8-byte outer header, an 8-byte inner header and a
		// 20-byte SHA-1 value.
		if (length < 36 || payload[0] != magic) {
            throw new IllegalArgumentException();
        }
		sha1Init();
		sha1Update(payload, 1, 7);
		sha1Update(key, 0, key.length);
		byte[] rc4Key = sha1Digest();
		
		rc4Init(rc4Key);
        // Everything after the 8-byte header is decrypted.
        byte[] data = new byte[length - 8];
        rc4Crypt(payload, 8, data, 0, length - 8);

		sha1Init();
		sha1Update(payload, 0, 8);
		// The check covers the whole outer header and all decrypted bytes except the last 20. For
		// example, a 3213-byte payload gives 3205 decrypted bytes, hashed over the first 3185 and
		// compared against bytes 3185 to 3204.
		sha1Update(data, 0, length - 28);
		byte[] mac = sha1Digest();
		for (int i = 0; i < 20; i++) {
			if (mac[i] != data[length - 28 + i]) {
				throw new IllegalArgumentException();
			}
		}
		
		// The inner header holds the result size followed by a marker that must be -1.
		int declaredLength = readInt(data, 0);
        int secondaryMagic = readInt(data, 4);
        byte[] result = new byte[declaredLength];
		if (secondaryMagic == -1) {
            // Copies the bytes between the inner header and the hash. If declaredLength is smaller
            // than length - 36 the copy throws, and if it is larger the tail stays zero.
            System.arraycopy(data, 8, result, 0, length - 36);
            return result;
		} else {
			throw new IllegalArgumentException();
		}

	}

	/**
	 * Builds a 16-byte key from two decoded 8-character strings; any exception, including a failed
	 * check, results in null.
	 */
	private byte[] loadPayload() {
		byte[] result;
		try {
			byte[] keyMaterial = new byte[16];
			System.arraycopy(decodeString("ehgb8>eg").getBytes(), 0, keyMaterial, 0, 8);
			System.arraycopy(decodeString("cdd<=d8b").getBytes(), 0, keyMaterial, 8, 8);
			result = decryptPayload(keyMaterial, data);
		}
		catch (Exception ex) {
			result = null;
		}
		return result;
	}

	// Payload starts with 20 big-endian ints for the string table, the logo image follows at offset 80
	private void loadResources() {
		try {
			data = loadPayload();
			int offset = 0;
			// Each big-endian int becomes its decimal text; for example, bytes 00 00 01 02 give
			// "258".
			for (int i = 0; i < stringTable.length; i++) {
				stringTable[i] = new StringBuffer().append("").append((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff).toString();
				offset += 4;
			}

			// A null payload throws on the first read above and ends up in the catch below, which
			// destroys the MIDlet.
			logoImage = Image.createImage(data, 80, data.length - 80);
			data = null;
			if (logoImage == null) {
				midlet.notifyDestroyed();
			}
		}
		catch (Exception ex) {
			data = null;
			midlet.notifyDestroyed();
		}
	}

	/**
	 * x and y give the top-left of the white text.
	 */
	private static final void DrawEffect(Graphics g, String s, int x, int y) {
		g.setColor(0x000000);
		// Four one-pixel offsets in black outline the white text drawn last.
		g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
		g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);

		g.setColor(0xffffff);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The MIDlet must be an SNBMidlet; any exception propagates to run(), which swallows it.
	 */
	public void startMidlet() throws Exception {
		((SNBMidlet)midlet).prepareGame();
		
		((SNBMidlet)midlet).launchGame();
	}

	private void updateFrame() {
	}

	public GameCanvas(MIDlet app) {
		// 2048 ms of splash in 64 ms steps gives 32 shown frames, enough for paint to decode all
		// 20 strings.
		frameDelay = 64;
		totalDuration = 2048;
		elapsedTime = 0;

		midlet = app;
		// Resources are loaded before the canvas is made current, so the first splash paint
		// already has the logo.
		loadResources();
		setFullScreenMode(true);

		Display.getDisplay(midlet).setCurrent(this);

	}

	// Shows the splash until the total duration has elapsed, then hands over to the MIDlet
	public void run() {

		// elapsedTime advances by frameDelay for each shown frame whatever the real frame time,
		// and not at all while the canvas is hidden.
		while (elapsedTime < totalDuration) {
			if (isShown()) {
				long startTime = System.currentTimeMillis();
				updateFrame();
				repaint();
				serviceRepaints();
				int delay = (int)(System.currentTimeMillis() - startTime);
				// Sleeping pads each frame up to frameDelay; slower frames are not shortened.
				if (delay < frameDelay) {
					try {
						Thread.sleep(frameDelay - delay);
					}
					catch (Exception ex) {
					}
					elapsedTime += frameDelay;
				}
				else {
					elapsedTime += frameDelay;
				}
			}
		}
		// Moves runState from 0 to 1, which enables getResource, currentTime and the game path in
		// paint.
		advanceState();

		try {
			startMidlet();
		}
		catch (Exception ex) {
		}
	}

	public void startThread() {
		new Thread(this).start();
	}

	public static boolean checkIntegrity17() {
		// After the splash elapsedTime is 2048, so this returns true unless
		// hashString(stringTable[17]) equals checkValue17 + 2048; the entry must already have been
		// decoded during the splash.
		return checkValue17 != (hashString(stringTable[17]) - elapsedTime);
	}

	public static boolean checkIntegrity15() {
		// Same comparison as checkIntegrity17, using entry 15 and checkValue15.
		return checkValue15 != (hashString(stringTable[15]) - elapsedTime);
	}

	public static boolean checkIntegrity7() {
		return checkValue7 != (hashString(stringTable[7]) - elapsedTime);
	}

	/**
	 * Counts the string table entries decoded by paint, which stops at 20.
	 */
	private int stringDecodeIndex = 0;
	private int frameDelay;
	private long totalDuration;
	/**
	 * Static so that the check methods can subtract it; it is a multiple of frameDelay.
	 */
	private static long elapsedTime;
	private static MIDlet midlet;
	/**
	 * These three masks are set once per latchKeys call and hold for that frame.
	 */
	public static int justPressedKeys;
	public static int pressedKeys;
	public static int releasedKeys;
	public static int viewWidth;
	public static int viewHeight;
	public static String currentResourcePath;
	public static GameCanvas instance;
	public static Graphics targetGraphics;
	public static int savedIndex;
	public static boolean lastKeyEventFlag;
	private Image logoImage;
	/**
	 * -1 means the last seekEntry found no entry.
	 */
	private static int recordOffset;
	private static int recordSize;
	private static int[] offsetTable;
	private static DataInputStream resourceStream;
	private static int keyDownBits;
	private static int keyUpBits;
	private static int pressedBits;
	public static boolean keyEventFlag;
	/**
	 * The payload's first byte must equal this value.
	 */
	private byte magic = 2;
	private static boolean doubleBuffered;
	private static Image bufferImage;
	private static Graphics bufferGraphics;
	private static boolean soundEnabled;
	/**
	 * Eight slots, matched by position with playerNames; a null name marks a free slot.
	 */
	private static Player players[];
	private static String playerNames[];
	private static Player currentPlayer;
	private static boolean vibrationEnabled;
	private static byte actionTable[];
	/**
	 * -1 means no action is assigned.
	 */
	private static int indexA;
	private static int indexB;
	private static int pendingIndex;
	/**
	 * 1 after the left soft key and 2 after the right; keyPressed is the only place that changes
	 * it.
	 */
	public static int softKeyState;
	/**
	 * Holds the RC4 permutation, which persists between rc4Crypt calls.
	 */
	private final byte rc4State[] = new byte[256];
	private int rc4IndexI;
	private int rc4IndexJ;
	private int hashValue0;
	private int hashValue1;
	private int hashValue2;
	private int hashValue3;
	private int hashValue4;
	private long messageLengthBits;
	/**
	 * Bytes waiting in workBuffer, from 0 to 63.
	 */
	private int bufferOffset;
	private byte workBuffer[];
	private int workWords[];
	/**
	 * Of these values, the check methods read checkValue7, checkValue15 and checkValue17.
	 */
	private static int checkValue0 = 1204128796;
	private static long checkValue1 = -1484669029L;
	private static int checkValue2 = -1671684058;
	private static long checkValue3 = -779149751L;
	private static int checkValue4 = 3172688;
	private static long checkValue5 = 285017570L;
	private static int checkValue6 = 1788025160;
	private static long checkValue7 = -745015639L;
	private static int checkValue8 = 19526;
	private static long checkValue9 = -1312988850L;
	private static int checkValue10 = 1319798952;
	private static long checkValue11 = 19526L;
	private static int checkValue12 = -39796443;
	private static long checkValue13 = 3172254L;
	private static int checkValue14 = 1333439271;
	private static long checkValue15 = 1788025160L;
	private static int checkValue16 = -1634563036;
	private static long checkValue17 = 285017570L;
	private static int checkValue18 = -282501177;
	private static long checkValue19 = 420516988L;
	/**
	 * 0 during the splash, 1 after it, and 2 after a hide that arrives in state 1.
	 */
	private static int runState;
	private static final byte pngSignature[];
	private static final byte pngEndChunk[];
	private static final byte pngTrnsHeader[];
	private static String stringTable[] = new String[20];
	/**
	 * Starts as the raw 3213-byte resource, is replaced by the decrypted payload, and is then set
	 * to null.
	 */
	private static byte data[] = new byte[3213];

	static {
		byte buffer[] = new byte[3213];
		try {
			InputStream inputstream = "".getClass().getResourceAsStream("/_bb");
			// A single read may fill fewer bytes than the array holds; an exception leaves the
			// array as it was.
			inputstream.read(data);
			inputstream.close();
		}
		catch (Exception ex) {
		}
		runState = 0;
		soundEnabled = true;
		players = new Player[8];
		playerNames = new String[8];
		vibrationEnabled = true;
		indexB = -1;
		indexA = -1;
		pendingIndex = -1;
		savedIndex = -1;
		softKeyState = 0;
		pngSignature = (new byte[] {
			-119, 80, 78, 71, 13, 10, 26, 10
		});
		pngEndChunk = (new byte[] {
			0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 
			96, -126
		});
		pngTrnsHeader = (new byte[] {
			0, 0, 0, 1, 116, 82, 78, 83, 0, 64, 
			-26, -40, 102
		});
	}
}
