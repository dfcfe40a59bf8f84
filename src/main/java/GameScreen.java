import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The one canvas of the game, and the static helper that GameState leans on: math and random
 * numbers, the level, weapon and enemy tables, the level build, score and progress, the message
 * panel and the draw methods.
 */
public final class GameScreen extends Canvas {

	// ---- canvas -----------------------------------------------------------------------------

	public static GameScreen instance;
	/** The highest unlocked level. */
	public int highestUnlockedLevel;
	/** The mode that the active widget pushed (Widget.setMode). */
	public int widgetMode;

	/** The soft-key labels, lines 0 and 1. */
	public final String[] labels = new String[2];
	/**
	 * What the active widget painted: widgets repaint only what changed after their first paint,
	 * so the picture is kept from frame to frame.
	 */
	public final Image buffer = Image.createImage(Widget.screenWidth, Widget.screenHeight);
	/** Widget key codes waiting for the loop: a press as the code, a release as minus the code. */
	public final Vector keys = new Vector();

	public GameScreen() {
		setFullScreenMode(true);
		// saveProgress and loadProgress read and write the unlock through this instance, so a
		// GameScreen must exist before either runs.
		instance = this;
	}

	/** The soft-key labels that the active widget pushed (Widget.setText). */
	public final void setText(String text, int line) {
		labels[line] = text;
	}

	protected final void paint(Graphics g) {
		// The 132x176 picture, centred on a larger screen.
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		// Centred by half the spare room: a 240x320 screen puts the picture at 54, 72.
		g.drawImage(buffer, (getWidth() - Widget.screenWidth) >> 1, (getHeight() - Widget.screenHeight) >> 1, Graphics.TOP | Graphics.LEFT);
	}

	/** Paints the active widget into the kept picture (on the loop's thread). */
	public final void render() {
		GameController.activeWidget.paint(buffer.getGraphics());
	}

	protected final void keyPressed(int keyCode) {
		postKey(widgetKey(keyCode), true);
	}

	protected final void keyReleased(int keyCode) {
		postKey(widgetKey(keyCode), false);
	}

	/** The widget code of a device key: 10 + digit, 5 and 6 for the soft keys, else the game action. */
	public final int widgetKey(int keyCode) {
		// Number keys first: many devices also report 2, 4, 6, 8 and 5 as game actions.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			// Number keys become 10..19.
			return 10 + keyCode - KEY_NUM0;
		}
		if (keyCode == -6) {
			return 5;
		}
		if (keyCode == -7) {
			return 6;
		}
		switch (getGameAction(keyCode)) {
		case UP:
			return 1;
		case DOWN:
			return 2;
		case LEFT:
			return 3;
		case RIGHT:
			return 4;
		case FIRE:
			return 7;
		}
		// 0 is no key, and postKey drops it.
		return 0;
	}

	/** Queues a widget key for the loop, which hands it to the active widget. */
	public final void postKey(int key, boolean pressed) {
		if (key != 0) {
			// Every widget code is 1..19, so the sign alone tells a press from a release.
			keys.addElement(new Integer(pressed ? key : -key));
		}
	}

	/** Hands the queued keys to the active widget (on the loop's thread). */
	public final void deliverKeys() {
		// Keys are posted on the event thread and drained here on the loop's. A key posted while
		// this runs is handed over in the same call.
		while (!keys.isEmpty()) {
			int key = ((Integer) keys.elementAt(0)).intValue();
			if (key > 0) {
				GameController.activeWidget.keyPressed(key);
			} else {
				GameController.activeWidget.keyReleased(-key);
			}
			// Removed only after its handler has run.
			keys.removeElementAt(0);
		}
	}

	// ---- math -------------------------------------------------------------------------------

	public static final Random random = new Random();
	/** 360 * sin(degrees), y pointing down the screen as everywhere in the game. */
	public static final short[] sinTable = new short[360];

	static {
		for (int d = 0; d < 360; d++) {
			// Rounded to the nearest whole number: sin 30 gives 180 and sin 90 gives 360.
			sinTable[d] = (short) Math.floor(360 * Math.sin(Math.toRadians(d)) + 0.5);
		}
	}

	/** A random number from a to b, both included; the bounds may come in either order. */
	public static final int randomRange(int a, int b) {
		if (a > b) {
			int t = a;
			a = b;
			b = t;
		}
		// The unsigned shift makes the random value non-negative before the modulo. randomRange(5,
		// 2) gives 2..5.
		return a + (random.nextInt() >>> 1) % (b - a + 1);
	}

	public static final int sinDeg(int degrees) {
		// The double modulo maps negative angles too: -30 gives index 330.
		return sinTable[(degrees % 360 + 360) % 360];
	}

	public static final int cosDeg(int degrees) {
		// cos(d) = sin(d + 90), so cosDeg(0) is 360.
		return sinTable[((degrees + 90) % 360 + 360) % 360];
	}

	/** The direction from point 1 to point 2 in whole degrees, 0..359, with the table's axes. */
	public static final short angleBetween(int x1, int y1, int x2, int y2) {
		int dx = x2 - x1;
		int dy = y2 - y1;
		if (dx == 0 && dy == 0) {
			return 0;
		}
		int ax = Math.abs(dx);
		int ay = Math.abs(dy);
		// The first-octant angle from the table: the smallest d with tan(d) >= min/max.
		int lo = Math.min(ax, ay);
		int hi = Math.max(ax, ay);
		int d = 0;
		// sinTable[d + 90] is cos(d), so this steps while tan(d) < lo / hi. The products are taken
		// as longs so they cannot overflow. For dx 3, dy 1 the loop stops at d = 19.
		while (d < 45 && (long) sinTable[d] * hi < (long) sinTable[d + 90] * lo) {
			d++;
		}
		if (ay > ax) {
			// The steps below mirror the octant angle into the right quadrant, with y down. For dx
			// -3, dy -1 the angle 19 becomes 161 and then 199.
			d = 90 - d;
		}
		if (dx < 0) {
			d = 180 - d;
		}
		if (dy < 0) {
			d = 360 - d;
		}
		return (short) (d % 360);
	}

	/** The integer square root: the largest r with r * r <= n. */
	public static final int isqrt(int n) {
		if (n <= 0) {
			return 0;
		}
		int r = n;
		// (r + 1) >>> 1 stays right even for Integer.MAX_VALUE, where r + 1 wraps. For n = 10 the
		// steps give 5, 3, 3, so the result is 3.
		int next = (r + 1) >>> 1;
		while (next < r) {
			r = next;
			next = (r + n / r) >>> 1;
		}
		return r;
	}

	public static final boolean isWithinBox(int x1, int y1, int x2, int y2, int w, int h) {
		// Strict: points exactly w or h apart are outside.
		return Math.abs(x1 - x2) < w && Math.abs(y1 - y2) < h;
	}

	/** Whether no blocking tile stands on the straight tile line between the two tiles. */
	public static final boolean hasLineOfSight(int tx1, int ty1, int tx2, int ty2, byte kind) {
		int dx = Math.abs(tx2 - tx1);
		int dy = Math.abs(ty2 - ty1);
		int sx = tx1 < tx2 ? 1 : -1;
		int sy = ty1 < ty2 ? 1 : -1;
		// Bresenham's line over tiles. Both end tiles are tested, the start tile included, so a
		// blocked start gives false.
		int err = dx - dy;
		int x = tx1;
		int y = ty1;
		while (true) {
			if (GameState.isBlocked(x, y, kind)) {
				return false;
			}
			if (x == tx2 && y == ty2) {
				return true;
			}
			int e2 = err << 1;
			// Both steps can happen in one pass, which moves diagonally.
			if (e2 > -dy) {
				err -= dy;
				x += sx;
			}
			if (e2 < dx) {
				err += dx;
				y += sy;
			}
		}
	}

	public static final int unsignedByte(byte b) {
		return b & 255;
	}

	// ---- tables and level build ---------------------------------------------------------------

	// Per level: 0..12 the levels, 13 the tutorial.
	public static final byte[] levelTier = { 0, 0, 0, 1, 1, 1, 2, 2, 2, 3, 3, 3, 4, 0 };
	public static final byte[] levelResourceIds = { 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 48 };
	public static final byte[] laneShotSlots = { 2, 2, 2, 3, 3, 3, 3, 3, 3, 4, 4, 4, 4, 2 };
	// Per special mode (specialType 0..4: missiles, bomb, burst, column, swarm): ms from a shot to
	// the next charge, ms in flight, ms per frame (and the missiles' re-aim period), frames, and
	// the shot slots each mode uses.
	public static final int[] cooldownTime = { 1000, 1500, 1200, 1500, 1500 };
	public static final int[] activeTime = { 2000, 2000, 1000, 1500, 2500 };
	public static final int[] frameDelay = { 150, 100, 100, 100, 100 };
	public static final byte[] frameCounts = { 4, 4, 2, 3, 4 };
	public static final byte[] projectileCount = { 4, 1, 8, 1, 6 };
	// Per gun (gunType 0..4: homing, spread, ring, stream, chain): the highest slot in use,
	// the reload in ms (for the stream and the chain also the last animation frame), the shot
	// lifetime in ms and the ms per animation step (for homing shots the re-aim period).
	public static final byte[] slotCount = { 2, 4, 7, 15, 8 };
	public static final byte[] stepLimit = { 100, 120, 100, 3, 5 };
	public static final int[] lifetime = { 1500, 600, 500, 800, 2000 };
	public static final int[] stepDelay = { 100, 60, 60, 80, 40 };
	// Per enemy kind (0..31): ms per animation frame and the frame count (used for kinds 28..31).
	public static short[] enemyFrameDelay = { 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100,
			100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 100, 120, 120, 120, 120 };
	public static byte[] enemyFrameCount = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			4, 4, 4, 4 };
	// Boss 28's side shots: degree ranges from the left, then from the right (applySpawnData).
	public static byte[] bossShotAngles = { 55, 80, 100, 125 };

	// The level being built, as GameState.loadLevel reads it.
	public static short tileCount;
	public static byte[] tileClass;
	public static byte[] tileKind;
	public static byte[] tileFlag;
	public static byte[][] charCodeRows;
	public static byte sectionCount;
	public static byte[] rowHeights;
	public static byte[] rowType;
	public static byte[] rowIndex;
	public static byte[] rowChances;
	public static byte templateGroupCount;
	public static short[] rangeEnds;
	public static byte patternCount;
	public static short[][] patternTable;
	public static short[] candidateTemplates;
	public static byte[] rowTemplates;
	public static byte writeSection;
	public static int ringTopRow;
	public static int rowCountdown;
	public static int writePos;

	/**
	 * Builds the map: a row template for each map row in rowTemplates, section by section (sections
	 * are stored top first and span 2 * rowHeights rows), then the bottom mapHeight rows into the
	 * GameState.tileIndices ring, and the stream state that streamMapRows moves up the map.
	 */
	public static final void generateLevel() {
		int row = 0;
		for (int s = 0; s < sectionCount; s++) {
			// A section spans twice its rowHeights entry in rows.
			int end = row + (rowHeights[s] << 1);
			if (rowType[s] == -1) {
				// A plain section repeats template rowIndex.
				for (; row < end; row++) {
					rowTemplates[row] = rowIndex[s];
				}
				continue;
			}
			// The candidates: the templates of group rowIndex (groups end at rangeEnds) that
			// serve this row type.
			int count = 0;
			// Group g starts where group g - 1 ends; group 0 starts at 0.
			for (int t = rowIndex[s] == 0 ? 0 : rangeEnds[rowIndex[s] - 1]; t < rangeEnds[rowIndex[s]]; t++) {
				if (tileKind[t] == rowType[s]) {
					candidateTemplates[count++] = (short) t;
				}
			}
			// Two rows at a time: the first candidate, or a random one by rowChances percent. A
			// template with tileFlag set is a two-row piece, the next template its second row.
			for (; row < end; row += 2) {
				// Each such section needs at least one candidate, since index 0 is read even when
				// count is 0.
				int t = candidateTemplates[0];
				// randomRange(1, 100) is never below 1, so a chance of 0 always takes the first
				// candidate and 100 always a random one.
				if (randomRange(1, 100) <= rowChances[s]) {
					t = candidateTemplates[randomRange(0, count - 1)];
				}
				rowTemplates[row] = (byte) t;
				rowTemplates[row + 1] = (byte) (tileFlag[t] != 0 ? t + 1 : t);
			}
		}
		// Fixed rows: each pattern holds pairs of (map row, template).
		for (int p = 0; p < patternCount; p++) {
			for (int i = 0; i < patternTable[p].length; i += 2) {
				rowTemplates[patternTable[p][i]] = (byte) patternTable[p][i + 1];
			}
		}
		// Map row r sits in ring row r % mapHeight; the bottom mapHeight rows go in first.
		writePos = rowTemplates.length;
		ringTopRow = 0;
		writeMapRows(GameState.mapHeight);
		// The section of the next rows up, and how many row pairs of it are left to write.
		writeSection = (byte) (sectionCount - 1);
		int top = rowTemplates.length - (rowHeights[writeSection] << 1);
		// This walks down to the section that holds row writePos - 1, with top its first row. Take
		// a last section of 10 rows and one of 20 below it: top moves 90 to 70 and rowCountdown
		// becomes (88 - 70) / 2 = 9.
		while (writeSection > 0 && top >= writePos) {
			writeSection--;
			top -= rowHeights[writeSection] << 1;
		}
		rowCountdown = (writePos - top) >> 1;
	}

	/** Writes the next rows up the map (writePos counts the rows still unwritten) at ring row ringTopRow. */
	public static final void writeMapRows(int rows) {
		writePos -= rows;
		for (int i = 0; i < rows; i++) {
			byte[] codes = charCodeRows[rowTemplates[writePos + i]];
			// Writes ring rows ringTopRow..ringTopRow + rows - 1 with no wrap, so the caller keeps
			// that range inside mapHeight.
			int at = (ringTopRow + i) * GameState.mapWidth;
			for (int c = 0; c < GameState.mapWidth; c++) {
				// The mask gives tile indices 0..255 from the signed bytes.
				GameState.tileIndices[at + c] = codes[c] & 255;
			}
		}
	}

	private static int shortAt(byte[] data, int offset) {
		// A big-endian signed short: bytes FF 38 give -200.
		return (short) ((data[offset] << 8) | (data[offset + 1] & 255));
	}

	/**
	 * The mode-2 boss (slot 0) from the level data after the layout byte: x and y (px, shorts),
	 * energy and speed (bytes), bossPhaseDurations and bossParams (shorts), bossShotAngles (4 bytes),
	 * the x it moves against for layout 30 (short), then its hit target: x, y (shorts), w, h
	 * (bytes), collision mask, data length and the data bytes.
	 */
	public static final void applySpawnData(byte layout, int offset, byte[] data) {
		GameState.enemyKind[0] = layout;
		// Positions are 16.16 fixed point: pixels shifted up 16 bits.
		GameState.enemyX[0] = shortAt(data, offset) << 16;
		GameState.enemyY[0] = shortAt(data, offset + 2) << 16;
		// Unsigned: energy and speed run 0..255.
		GameState.enemyEnergy[0] = (short) (data[offset + 4] & 255);
		GameState.enemyStartEnergy[0] = GameState.enemyEnergy[0];
		GameState.enemySpeed[0] = data[offset + 5] & 255;
		GameState.enemyStartSpeed[0] = GameState.enemySpeed[0];
		offset += 6;
		GameState.enemySubtype[0] = 3;
		GameState.enemyLane[0] = -1;
		GameState.enemyPathId[0] = -1;
		// Not a target of the ordinary gun: the boss is hurt only through its hit target.
		GameState.enemyStatusFlags[0] |= GameState.UNTARGETABLE_MASK;
		if (layout != 30 && layout != 31) {
			GameState.enemyLayerId[0] = -1;
		}
		GameState.enemyAnim[0] = 1;
		// Negative, so that updateArenaBoss picks the first phase at once.
		GameState.enemyFlashTimer[0] = -1;
		for (int i = 0; i < GameState.bossPhaseDurations.length; i++, offset += 2) {
			GameState.bossPhaseDurations[i] = (short) shortAt(data, offset);
		}
		for (int i = 0; i < GameState.bossParams.length; i++, offset += 2) {
			GameState.bossParams[i] = (short) shortAt(data, offset);
		}
		for (int i = 0; i < 4; i++) {
			bossShotAngles[i] = data[offset++];
		}
		if (layout == 30) {
			GameState.playerFixedX = shortAt(data, offset) << 16;
		}
		// The x field is skipped for every layout, so the hit-target fields sit at the same
		// offsets.
		offset += 2;
		// The hit target: a kind-5 projectile that never expires; bossTargetProjectile is its slot, and the
		// projectile ring wraps past it.
		byte[] target = new byte[data[offset + 7] & 255];
		System.arraycopy(data, offset + 8, target, 0, target.length);
		GameState.bossTargetProjectile = GameState.nextProjectileSlot;
		GameState.addProjectile((byte) 5, shortAt(data, offset) << 16, shortAt(data, offset + 2) << 16, data[offset + 4] & 255,
				data[offset + 5] & 255, target, data[offset + 6], 0);
		GameState.projectileBase = GameState.nextProjectileSlot;
	}

	// ---- score and progress -------------------------------------------------------------------

	public static int score;
	public static int shotsCaught;
	public static int rank;
	public static int hitsScored;

	/** Points per unit of each category: 0 unit shot stopped, 1 enemy destroyed (per start energy), 2 level done, 3 orb. */
	private static final short[] scoreWeights = { 10, 50, 1000, 20 };

	public static final void addWeightedScore(byte category, int amount) {
		// Category 0 is also counted in hitsScored.
		if (category == 0) {
			hitsScored += amount;
		}
		// Category 1 with amount 3 gives 3 * 50 = 150 points.
		score += scoreWeights[category] * amount;
		// The score shows as six digits.
		if (score > 999999) {
			score = 999999;
		}
	}

	// The progress record: best score per level (0..13), the unlock, the shots caught, the rank and
	// the language.
	public static final int[] bestScores = new int[14];
	public static int language;

	public static final void saveScoreIfBetter(int level) {
		// The progress is saved whether or not the score beats the best.
		if (score > bestScores[level]) {
			bestScores[level] = score;
		}
		saveProgress();
	}

	public static final void saveProgress() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(instance.highestUnlockedLevel);
			out.writeInt(shotsCaught);
			out.writeInt(rank);
			out.writeInt(language);
			for (int i = 0; i < bestScores.length; i++) {
				out.writeInt(bestScores[i]);
			}
			byte[] data = bytes.toByteArray();
			// The record is 4 + 14 ints, 72 bytes. The first record added to a store gets id 1,
			// which setRecord overwrites from then on. Any failure is swallowed and leaves the
			// state in memory as it was.
			RecordStore store = RecordStore.openRecordStore("progress", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** Reads the progress record; with none saved, everything stays at the start. */
	public static final void loadProgress() {
		try {
			RecordStore store = RecordStore.openRecordStore("progress", true);
			if (store.getNumRecords() > 0) {
				// Read in the order saveProgress writes. A shorter record stops at the first
				// missing field and keeps the values read so far.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				instance.highestUnlockedLevel = in.readInt();
				shotsCaught = in.readInt();
				rank = in.readInt();
				language = in.readInt();
				for (int i = 0; i < bestScores.length; i++) {
					bestScores[i] = in.readInt();
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	// ---- messages -----------------------------------------------------------------------------

	public static boolean messageShowing;
	/** Messages waiting behind the one shown. */
	public static int messageCount;
	/** The style of the message shown (0 plain, 1 bold); the tutorial sets it before showMessage. */
	public static int messageStyle;
	/** The text of the message shown, 124 pixels wide; null while none shows. */
	public static WrappedText messageText;
	/** How many pixels the shown text is scrolled up (dialogUp/dialogDown, 20 a step). */
	public static int messageScroll;
	private static final int[] queuedIds = new int[8];
	private static final String[][] queuedArgs = new String[8][];
	private static final int[] queuedStyles = new int[8];

	/** Queues string id (formatted with args, if any); updateMessages shows it in turn. */
	public static final void showMessage(int id, String[] args) {
		// Room for 8; a further message is dropped.
		if (messageCount == queuedIds.length) {
			return;
		}
		queuedIds[messageCount] = id;
		queuedArgs[messageCount] = args;
		// The style is taken when queued, so a later change of messageStyle does not alter it.
		queuedStyles[messageCount] = messageStyle;
		messageCount++;
	}

	/** Shows the next queued message once none is showing. */
	public static final void updateMessages(int dt) {
		if (messageShowing || messageCount == 0) {
			return;
		}
		int id = queuedIds[0];
		String[] args = queuedArgs[0];
		messageStyle = queuedStyles[0];
		messageCount--;
		// First in, first out: the rest move down one place.
		for (int i = 0; i < messageCount; i++) {
			queuedIds[i] = queuedIds[i + 1];
			queuedArgs[i] = queuedArgs[i + 1];
			queuedStyles[i] = queuedStyles[i + 1];
		}
		String text = args == null ? ResourceCache.getString(id) : ResourceCache.formatString(id, args);
		messageText = new WrappedText(text, 124, messageStyle & 1);
		messageScroll = 0;
		messageShowing = true;
		GameState.hudDirty = true;
	}

	public static final void dialogUp() {
		// Steps up 20 px and stops at 0.
		messageScroll = messageScroll < 20 ? 0 : messageScroll - 20;
	}

	public static final void dialogDown() {
		// Steps only while the next step stays inside the text. A 50 px text stops at 40.
		if (messageText != null && messageScroll + 20 < messageText.height) {
			messageScroll += 20;
		}
	}

	/** Closes the message shown; the next queued one follows on the next update. */
	public static final void dialogSelect() {
		messageShowing = false;
		messageText = null;
		GameState.hudDirty = true;
	}

	public static final void beginFrame() {
		// Nothing is counted per frame: the score, hitsScored and the messages keep their state.
	}

	// ---- drawing ------------------------------------------------------------------------------

	// Frame ids of the draws below (frames 0..486 all exist; these are the play frame sets'):
	// 127-134 the player (2 a facing), 135-136 a shield, 137-154 the car (6 a facing); 160-179
	// enemies (4 a kind), 180 an orb, 181 an enemy shot, 182-190 lane units, 191 a lane shot,
	// 192-202 obstacles (311 the beam, 331 kind 8); 300-304 weapon shots, 312-321 specials (2 a
	// type; 323 the column), 348-352 weapon and 391-395 mode icons, 358-376 pickups, 396 the
	// tutorial cue; 411-423 and 436 the bosses.

	/** Draws a frame at a world pixel position, if it is near the view. */
	private static void drawAt(int x, int y, int frame, Graphics g) {
		x = GameState.cameraToScreen(x, false);
		y = GameState.cameraToScreen(y, true);
		// A margin of 18 px lets frames partly in the view still draw.
		if (GameState.isInsideBounds(x, y, 18)) {
			ResourceCache.drawFrame(x, y, frame, g);
		}
	}

	/** The under pass draws the bomb blast around the player, the over pass the player. */
	public static final void drawPlayer(Graphics g, boolean under) {
		if (under) {
			// blastRadius is the blast radius times 256.
			if (GameState.blastActive) {
				int r = GameState.blastRadius >> 8;
				g.setColor(0xffffff);
				g.drawArc(GameState.cameraToScreen(GameState.playerPixelX, false) - r,
						GameState.cameraToScreen(GameState.playerPixelY, true) - r, r << 1, r << 1, 0, 360);
			}
			return;
		}
		// Hidden while dead; blinking while hurt or just back.
		if (GameState.playerState == 1 || GameState.playerInvulnerable && (GameState.blinkTimer & 1) != 0) {
			return;
		}
		// playerFacing is the facing: 0 up, 2 right, 4 down, 6 left.
		int frame = 127 + GameState.playerFacing;
		if (GameState.directionFlags != 0) {
			// A walking player alternates between the facing's two frames.
			frame += GameState.walkFrame & 1;
		}
		drawAt(GameState.playerPixelX, GameState.playerPixelY, frame, g);
		if (GameState.playerShield > 0) {
			drawAt(GameState.playerPixelX, GameState.playerPixelY, 135 + GameState.shieldFrame, g);
		}
	}

	/** The under pass draws the dropped orbs, the over pass the live enemies and their shots. */
	public static final void drawEnemies(Graphics g, boolean under) {
		// In the boss arena slot 0 is the boss: drawBoss draws it.
		for (int i = GameState.levelMode == 2 ? 1 : 0; i < GameState.enemyCount; i++) {
			byte subtype = GameState.enemySubtype[i];
			int x = GameState.enemyX[i] >> 16;
			int y = GameState.enemyY[i] >> 16;
			if (under) {
				if (subtype == 5) {
					drawAt(x, y, 180, g);
				}
				continue;
			}
			// Subtypes 0 (hidden), 1 (waiting), 2 (gone) and 5 (an orb) have no body.
			if (subtype > 2 && subtype != 5) {
				// Frames go 4 per kind; kind % 5 reuses them, so kind 7 draws as kind 2 (160 + 8).
				drawAt(x, y, 160 + GameState.enemyKind[i] % 5 * 4 + (GameState.enemyFrame[i] & 3), g);
			}
			// This runs for every subtype, so the shots stay drawn after their enemy's body is
			// gone.
			drawShots(g, i);
		}
	}

	/** The flying shots of enemy i's layer; they fly on after the enemy is gone. */
	private static void drawShots(Graphics g, int i) {
		byte[] modes = GameState.enemyShotMode[i];
		if (modes != null) {
			for (int j = 0; j < modes.length; j++) {
				if (modes[j] == 1) {
					drawAt(GameState.enemyShotX[i][j] >> 16, GameState.enemyShotY[i][j] >> 16, 181, g);
				}
			}
		}
	}

	/** The under pass draws the flat obstacles (kinds 0 and 4), the over pass the others. */
	public static final void drawObjects(Graphics g, boolean under) {
		for (int i = 0; i < GameState.obstacleCount; i++) {
			// Status 1 is a free slot.
			if (GameState.obstacleStatus[i] == 1) {
				continue;
			}
			byte kind = GameState.obstacleKind[i];
			int x = GameState.obstacleX[i] >> 16;
			int y = GameState.obstacleY[i] >> 16;
			int step = GameState.obstacleStep[i];
			// Flat kinds draw only in the under pass, all others only in the over pass.
			if (under != (kind == 0 || kind == 4)) {
				continue;
			}
			switch (kind) {
				case 0:
					drawAt(x, y, 192 + step % 4, g);
					break;
				case 1:
					drawAt(x, y, 196 + step % 4, g);
					break;
				case 2:
					// x is the left end of the obstacle; a frame for each 18 px of its width.
					for (int dx = 0; dx == 0 || dx < GameState.obstacleWidth[i]; dx += 18) {
						drawAt(x + dx + 9, y, 200, g);
					}
					break;
				case 4: {
					// The beam reaches obstacleStep widths of frame 311 to both sides, shaking by
					// hitLimit (-1 or -2) pixels.
					int w = ResourceCache.frames[311][2];
					// 2 * step copies, from -step to step - 1; step 0 draws only the emitter.
					for (int k = -step; k < step; k++) {
						drawAt(x + k * w, y + GameState.hitLimit[i], 311, g);
					}
					drawAt(x, y, 202, g);
					break;
				}
				case 7:
					drawAt(x, y, 201, g);
					break;
				case 8:
					drawAt(x, y, 331, g);
					break;
			}
		}
	}

	/**
	 * The charge-release specials in flight: the under pass draws the column (type 3) and the
	 * missile trails, the over pass the other specials.
	 */
	public static final void drawSpecials(Graphics g, boolean under) {
		for (int i = 0; i < 16; i++) {
			if (GameState.specialState[i] != 1) {
				continue;
			}
			int type = GameState.specialType[i];
			int x = GameState.specialX[i] >> 16;
			int y = GameState.specialY[i] >> 16;
			if (type == 3) {
				if (under) {
					drawAt(x, y, 323, g);
				}
			} else if (under) {
				if (type == 0) {
					g.setColor(0xc0c0c0);
					g.drawLine(GameState.cameraToScreen(GameState.specialPrevX[i] >> 16, false),
							GameState.cameraToScreen(GameState.specialPrevY[i] >> 16, true),
							GameState.cameraToScreen(x, false), GameState.cameraToScreen(y, true));
				}
			} else {
				// Two frames per type, alternating with specialFrame.
				drawAt(x, y, 312 + type * 2 + (GameState.specialFrame[i] & 1), g);
			}
		}
	}

	/** Pickups: kind 0 a weapon, 1 a mode, 2 the car's shield, 3 a shield, 5 a hazard. */
	public static final void drawPickups(Graphics g) {
		for (int i = 0; i < GameState.projectileSlotCount; i++) {
			if (!GameState.projectileActive[i] || !GameState.projectileLive[i]) {
				continue;
			}
			int step = GameState.projectileStep[i];
			// A waiting pickup blinks.
			if (GameState.projectileWaiting[i] && (step & 1) != 0) {
				continue;
			}
			int frame;
			switch (GameState.projectileKinds[i]) {
				case 0:
					frame = 358 + GameState.projectileData[i][0] % 5;
					break;
				case 1:
					frame = 363 + GameState.projectileData[i][0] % 5;
					break;
				case 2:
					frame = 368 + step % 3;
					break;
				case 3:
					frame = 371 + step % 3;
					break;
				case 5:
					frame = 374 + step % 3;
					break;
				default:
					// Kind 7 is an unseen trigger.
					continue;
			}
			drawAt(GameState.projectileX[i] >> 16, GameState.projectileY[i] >> 16, frame, g);
		}
	}

	/** The escorted car. */
	public static final void drawCar(Graphics g) {
		// Gone once destroyed (section 9); blinking while hit.
		if (GameState.carState == 9 || GameState.carHitTimer > 0 && GameState.carBlinkTimer < 0) {
			return;
		}
		// carFacing is the car's facing: 0 up, 2 right, 6 left.
		drawAt(GameState.carPixelX, GameState.carPixelY, 137 + (GameState.carFacing + 1) / 3 * 6 + GameState.frameIndex, g);
		if (GameState.carShield > 0) {
			drawAt(GameState.carPixelX, GameState.carPixelY, 135 + GameState.flashFrame, g);
		}
	}

	/** The lane units' shots. */
	public static final void drawBullets(Graphics g) {
		for (int i = 0; i < GameState.laneCount; i++) {
			for (int s = 0; s < laneShotSlots[GameState.currentLevel]; s++) {
				if (GameState.laneShotAlive[i][s] != 0) {
					drawAt(GameState.laneShotX[i][s] >> 16, GameState.laneShotY[i][s] >> 16, 191, g);
				}
			}
		}
	}

	private static final int[] fogColours = { 0x802020, 0x903020, 0xa04020 };

	/** The hazard band rising from the bottom of the view, fogHeight (16.16) high. */
	public static final void drawFog(Graphics g) {
		int h = GameState.fogHeight >> 16;
		if (h > 0) {
			g.setColor(fogColours[GameState.fogFrame]);
			g.fillRect(0, GameState.viewHeight - h, Widget.screenWidth, h);
		}
	}

	/** The boss of the arena (slot 0, kinds 28-31), its shots and its health bar. */
	public static final void drawBoss(Graphics g) {
		if (GameState.levelMode != 2 || GameState.enemyKind[0] < 28) {
			return;
		}
		drawShots(g, 0);
		if (GameState.enemySubtype[0] <= 2) {
			return;
		}
		int x = GameState.enemyX[0] >> 16;
		int y = GameState.enemyY[0] >> 16;
		switch (GameState.enemyKind[0]) {
			case 28:
				drawAt(x, y, 413 + GameState.enemyFrame[0] % 5, g);
				break;
			case 29:
				drawAt(x, y, 418 + GameState.enemyPhase[0] % 6, g);
				break;
			case 30:
				// The boss and its launcher, whose shots leave along frame 412's width.
				drawAt(x, y, 411, g);
				drawAt(x, y, 412, g);
				break;
			default:
				drawAt(x, y, 436, g);
				break;
		}
		g.setColor(0x400000);
		g.fillRect(16, GameState.viewHeight - 6, 100, 3);
		g.setColor(0xff2020);
		// The bar is 100 px at full energy: 30 of 120 left draws 25 px.
		g.fillRect(16, GameState.viewHeight - 6, 100 * GameState.enemyEnergy[0] / GameState.enemyStartEnergy[0], 3);
	}

	/** The player's weapon shots. */
	public static final void drawGunShots(Graphics g) {
		for (int i = 0; i < 16; i++) {
			if (GameState.gunShotState[i] == 1) {
				drawAt(GameState.gunShotX[i] >> 16, GameState.gunShotY[i] >> 16,
						300 + GameState.gunShotType[i], g);
			}
		}
	}

	/** The lane units: type 0 is off the view and 4 retired. */
	public static final void drawTurrets(Graphics g) {
		// The boss arena has no lanes (the arrays may still hold the last level's).
		if (GameState.levelMode == 2) {
			return;
		}
		for (int i = 0; i < GameState.laneCount; i++) {
			if (GameState.laneState[i] != 0 && GameState.laneState[i] != 4) {
				// laneFacing is the facing (2 right, 4 down, 6 left); the unit bobs as it steps.
				drawAt(GameState.lanePixelX[i], GameState.lanePixelY[i] + (GameState.laneStepFrame[i] & 1),
						182 + GameState.laneKinds[i] * 3 + (GameState.laneFacing[i] >> 1) % 3, g);
			}
		}
	}

	private static final char[] scoreChars = new char[6];

	/** The six rolling score digits at the top left of the view. */
	public static final void drawScore(Graphics g) {
		// Index 0 is the units; each digit is kept times 1000.
		for (int i = 0; i < 6; i++) {
			// A digit kept as 7500 shows as 7.
			scoreChars[5 - i] = (char) ('0' + GameState.scoreDigits[i] / 1000);
		}
		g.setColor(0);
		// A black copy 1 px down and right is the shadow.
		g.drawChars(scoreChars, 0, 6, 3, 2, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xffffff);
		g.drawChars(scoreChars, 0, 6, 2, 1, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The strip below the view, redrawn only when the game asks (hudDirty): health with the
	 * shield over it, the charge, the car's health with its shield (modes 0 and 3), the weapon
	 * and mode icons, the lives and the rank. The soft-key icon 103 keeps its corner.
	 */
	public static final void drawHud(Graphics g) {
		if (!GameState.hudDirty) {
			return;
		}
		GameState.hudDirty = false;
		int top = GameState.viewHeight;
		// The clip keeps the fill and the cells inside the strip.
		g.setClip(0, top, Widget.screenWidth, GameState.HUD_HEIGHT);
		g.setColor(0x202020);
		g.fillRect(0, top, Widget.screenWidth, GameState.HUD_HEIGHT);
		drawCells(g, 20, top + 2, 5, GameState.playerHealth, 0xe03030);
		// The shield's cells, at most 5, are drawn over the health cells in a second colour.
		drawCells(g, 20, top + 2, Math.min(GameState.playerShield, 5), 5, 0x60a0ff);
		g.setColor(0xe0e000);
		// The energy bar is 3 px per unit.
		g.fillRect(20, top + 11, GameState.energy * 3, 4);
		drawCells(g, 54, top + 10, GameState.chargeLevel, 5, 0xffffff);
		if (GameState.levelMode == 0 || GameState.levelMode == 3) {
			// The car's health shows as cannonCount + 4 cells.
			drawCells(g, 44, top + 2, GameState.cannonCount + 4, GameState.carHealth, 0x30c030);
			drawCells(g, 44, top + 2, Math.min(GameState.carShield, 8), 8, 0x60e0e0);
		}
		ResourceCache.drawFrame(95, top + 10, 348 + GameState.gunType, g);
		ResourceCache.drawFrame(113, top + 10, 391 + GameState.specialMode, g);
		g.setColor(0xffffff);
		g.drawString(String.valueOf(GameState.playerLives), 131, top, Graphics.TOP | Graphics.RIGHT);
		g.setColor(0xffff00);
		g.drawString(String.valueOf(rank), 131, top + 10, Graphics.TOP | Graphics.RIGHT);
	}

	/** A row of count cells, 4 px apart, the first full ones in colour. */
	private static void drawCells(Graphics g, int x, int y, int count, int full, int colour) {
		for (int i = 0; i < count; i++) {
			g.setColor(i < full ? colour : 0x505050);
			g.fillRect(x + i * 4, y, 3, 5);
		}
	}

	/** The tutorial cue: an arrow blinking under what the step is about, while it has one. */
	public static final void drawCursor(Graphics g) {
		if (GameState.carState != 8 || (GameState.walkFrame & 2) != 0) {
			return;
		}
		int x;
		int y;
		switch (GameState.tutorialStep) {
			case 3:
			case 12:
				x = GameState.lanePixelX[0];
				y = GameState.lanePixelY[0];
				break;
			case 6:
			case 9:
				x = GameState.enemyX[2] >> 16;
				y = GameState.enemyY[2] >> 16;
				break;
			case 11:
				x = GameState.projectileX[0] >> 16;
				y = GameState.projectileY[0] >> 16;
				break;
			default:
				x = GameState.playerPixelX;
				y = GameState.playerPixelY;
				break;
		}
		// drawHud narrows the clip to the strip and leaves it there, while the arrow belongs in
		// the view.
		g.setClip(0, 0, Widget.screenWidth, GameState.viewHeight);
		drawAt(x, y + 18, 396, g);
	}

	/** The message shown, in a panel at the bottom of the screen, scrolled by messageScroll. */
	public static final void drawMessagePanel(Graphics g) {
		// The panel is at most 60 px high; taller text is reached with messageScroll.
		int h = Math.min(messageText.height, 60);
		int y = Widget.screenHeight - h - 6;
		g.setClip(0, y, Widget.screenWidth, h + 6);
		g.setColor(0x000040);
		g.fillRect(0, y, Widget.screenWidth, h + 6);
		g.setColor(0xffffff);
		// drawRect covers width + 1 pixels, so 131 outlines the whole 132 px row.
		g.drawRect(0, y, 131, h + 5);
		g.setClip(4, y + 3, 124, h);
		messageText.paint(g, 4, y + 3 - messageScroll);
	}

	/** The start countdown: the level, the seconds left and the lives. */
	public static final void drawCountdown(Graphics g) {
		int y = GameState.viewHeight >> 1;
		g.setColor(0);
		g.fillRect(16, y - 18, 100, 36);
		g.setColor(0xffffff);
		g.drawString(ResourceCache.formatString(8, new String[] { String.valueOf(GameState.currentLevel + 1) }), 66,
				y - 16, Graphics.TOP | Graphics.HCENTER);
		// The seconds round up: 2500 ms shows 3, and 999 ms down to 0 show 1.
		g.drawString((GameState.startCountdown / 1000 + 1) + "   x" + GameState.playerLives, 66, y, Graphics.TOP | Graphics.HCENTER);
	}

	/** The transitions of states 2-5, painted over the last frame of the view. */
	public static final void drawTransition(Graphics g) {
		g.setClip(0, 0, Widget.screenWidth, GameState.viewHeight);
		g.setColor(0);
		switch (GameState.gameState) {
			case 2:
				// Blinds closing: bands 37 px apart, transitionSize (odd, up to 37) px high.
				for (int y = 0; y < GameState.viewHeight; y += 37) {
					// The minus binds before the shift, so each band is centred in its 37 px. A
					// size of 5 starts 16 px down.
					g.fillRect(0, y + (37 - GameState.transitionSize >> 1), Widget.screenWidth, GameState.transitionSize);
				}
				break;
			case 5:
				g.fillRect(0, 0, Widget.screenWidth, GameState.viewHeight);
				break;
			default: {
				// Out of lives or the car lost: dark discs, transitionSize across, fly out from the
				// middle; -1 marks one that has left the view.
				int r = GameState.transitionSize >> 1;
				for (int i = 0; i < 40; i++) {
					if (GameState.transitionX[i] != -1) {
						g.fillArc(GameState.transitionX[i] - r, GameState.transitionY[i] - r, r << 1, r << 1, 0, 360);
					}
				}
				break;
			}
		}
	}
}
