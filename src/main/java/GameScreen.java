import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one canvas of the game, and the static helper that GameState leans on: math and random
 * numbers, the level, weapon and enemy tables, the level build, score and progress, the message
 * panel and the draw methods.
 */
public final class GameScreen extends Canvas {

	// ---- canvas -----------------------------------------------------------------------------

	public static GameScreen instance;
	/** The highest unlocked level. */
	public int rangeStart;
	/** The mode that the active widget pushed (Widget.setMode). */
	public int savedScreen;

	/** The soft-key labels that the active widget pushed (Widget.setText). */
	public final void setText(String text, int line) {
		// placeholder until issue "The start and the flow"
	}

	protected final void paint(Graphics g) {
		// placeholder until issue "The start and the flow"
	}

	// ---- math -------------------------------------------------------------------------------

	public static final Random random = new Random();
	/** 360 * sin(degrees), y pointing down the screen as everywhere in the game. */
	public static final short[] sinTable = new short[360];

	static {
		for (int d = 0; d < 360; d++) {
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
		return a + (random.nextInt() >>> 1) % (b - a + 1);
	}

	public static final int sinDeg(int degrees) {
		return sinTable[(degrees % 360 + 360) % 360];
	}

	public static final int cosDeg(int degrees) {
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
		while (d < 45 && (long) sinTable[d] * hi < (long) sinTable[d + 90] * lo) {
			d++;
		}
		if (ay > ax) {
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
		int next = (r + 1) >> 1;
		while (next < r) {
			r = next;
			next = (r + n / r) >> 1;
		}
		return r;
	}

	public static final boolean isWithinBox(int x1, int y1, int x2, int y2, int w, int h) {
		return Math.abs(x1 - x2) < w && Math.abs(y1 - y2) < h;
	}

	/** Whether no blocking tile stands on the straight tile line between the two tiles. */
	public static final boolean hasLineOfSight(int tx1, int ty1, int tx2, int ty2, byte kind) {
		int dx = Math.abs(tx2 - tx1);
		int dy = Math.abs(ty2 - ty1);
		int sx = tx1 < tx2 ? 1 : -1;
		int sy = ty1 < ty2 ? 1 : -1;
		int err = dx - dy;
		int x = tx1;
		int y = ty1;
		while (true) {
			if (GameState.isPassable(x, y, kind)) {
				return false;
			}
			if (x == tx2 && y == ty2) {
				return true;
			}
			int e2 = err << 1;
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

	// Per level (0..12).
	public static final byte[] levelTier = new byte[13];
	public static final byte[] levelResourceIds = new byte[13];
	public static final byte[] slotCounts = new byte[13];
	// Per weapon type (0..4).
	public static final int[] cooldownTime = new int[5];
	public static final int[] activeTime = new int[5];
	public static final int[] frameDelay = new int[5];
	public static final byte[] frameCounts = new byte[5];
	public static final byte[] projectileCount = new byte[5];
	public static final byte[] slotCount = new byte[5];
	public static final byte[] stepLimit = new byte[5];
	public static final int[] lifetime = new int[5];
	public static final int[] stepDelay = new int[5];
	// Per enemy kind.
	public static short[] speedTable;
	public static byte[] rangeTable;
	public static byte[] extraBytes = new byte[4];

	// The level being built, as GameState.loadLevel reads it.
	public static short tileCount;
	public static byte[] tileClass;
	public static byte[] tileKind;
	public static byte[] tileFlag;
	public static byte[][] charCodeRows;
	public static byte rowsTotal;
	public static byte[] rowHeights;
	public static byte[] rowType;
	public static byte[] rowIndex;
	public static byte[] rowChances;
	public static byte nextRowCode;
	public static short[] rangeEnds;
	public static byte lastRowCode;
	public static short[][] patternTable;
	public static short[] pathIndices;
	public static byte[] tileData;
	public static byte currentRow;
	public static int rowsWritten;
	public static int rowCountdown;
	public static int writePos;

	public static final void generateLevel() {
		// placeholder until issue "Play logic"
	}

	public static final void writeRowText(int rows) {
		// placeholder until issue "Play logic"
	}

	public static final void applySpawnData(byte layout, int offset, byte[] data) {
		// placeholder until issue "Play logic"
	}

	// ---- score and progress -------------------------------------------------------------------

	public static int score;
	public static int coins;
	public static int difficulty;
	public static int hitsScored;

	public static final void addWeightedScore(byte category, int amount) {
		// placeholder until issue "Play logic"
	}

	public static final void saveScoreIfBetter(int level) {
		// placeholder until issue "The start and the flow"
	}

	// ---- messages -----------------------------------------------------------------------------

	public static boolean messageShowing;
	public static int messageCount;
	public static int messageStyle;

	public static final void showMessage(int id, String[] args) {
		// placeholder until issue "Play logic"
	}

	public static final void updateMessages(int dt) {
		// placeholder until issue "Play logic"
	}

	public static final void dialogUp() {
		// placeholder until issue "Play logic"
	}

	public static final void dialogDown() {
		// placeholder until issue "Play logic"
	}

	public static final void dialogSelect() {
		// placeholder until issue "Play logic"
	}

	public static final void beginFrame() {
		// placeholder until issue "Play logic"
	}

	// ---- drawing ------------------------------------------------------------------------------

	public static final void drawPlayer(Graphics g, boolean under) {
		// placeholder until issue "Drawing"
	}

	public static final void drawEnemies(Graphics g, boolean under) {
		// placeholder until issue "Drawing"
	}

	public static final void drawObjects(Graphics g, boolean under) {
		// placeholder until issue "Drawing"
	}

	public static final void drawSpecials(Graphics g, boolean under) {
		// placeholder until issue "Drawing"
	}

	public static final void drawPickups(Graphics g) {
		// placeholder until issue "Drawing"
	}

	public static final void drawTowers(Graphics g) {
		// placeholder until issue "Drawing"
	}

	public static final void drawBullets(Graphics g) {
		// placeholder until issue "Drawing"
	}

	public static final void drawFog(Graphics g) {
		// placeholder until issue "Drawing"
	}

	public static final void drawBoss(Graphics g) {
		// placeholder until issue "Drawing"
	}

	public static final void drawEntities(Graphics g) {
		// placeholder until issue "Drawing"
	}

	public static final void drawTurrets(Graphics g) {
		// placeholder until issue "Drawing"
	}

	public static final void drawScore(Graphics g) {
		// placeholder until issue "Drawing"
	}

	public static final void drawHud(Graphics g) {
		// placeholder until issue "Drawing"
	}

	public static final void drawCursor(Graphics g) {
		// placeholder until issue "Drawing"
	}

	public static final void drawMessagePanel(Graphics g) {
		// placeholder until issue "Drawing"
	}

	public static final void drawLives(Graphics g) {
		// placeholder until issue "Drawing"
	}

	public static final void drawBackground(Graphics g) {
		// placeholder until issue "Drawing"
	}
}
