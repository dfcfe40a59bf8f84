/*
 * Builds one of four menus from its kind, filling the rows from ResourceCache and choosing the
 * starting highlight in the constructor. keyPressed moves the highlight with wrap-around, backs
 * out, or calls select, which acts through GameController by showing another MenuScreen, loading a
 * level, resuming or quitting. paint draws the pause menu over the game's own picture and scrolls
 * long lists so the highlight stays visible.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The menus: a title, a list of strings and a highlighted row. */
public final class MenuScreen extends Widget {
	public static final int MAIN = 0;
	public static final int LEVELS = 1;
	public static final int LANGUAGE = 2;
	/** Over the game, which it paints below. */
	public static final int PAUSE = 3;

	public final int kind;
	public final String[] items;
	public int selected;
	private final String title;

	public MenuScreen(int kind) {
		this.kind = kind;
		switch (kind) {
		case LEVELS:
			title = ResourceCache.getString(7);
			// Levels 0 to the highest unlocked; the tutorial is not among them.
			items = new String[Math.min(GameScreen.instance.highestUnlockedLevel, GameController.LAST_LEVEL) + 1];
			for (int i = 0; i < items.length; i++) {
				items[i] = ResourceCache.formatString(8, new String[] { Integer.toString(i + 1) });
			}
			// The highest unlocked level is the last row, so it starts highlighted.
			selected = items.length - 1;
			break;
		case LANGUAGE:
			title = ResourceCache.getString(2);
			items = ResourceCache.loadLanguageNames();
			selected = GameScreen.language;
			break;
		case PAUSE:
			title = ResourceCache.getString(6);
			// selected stays at its default 0, so the first row, which select treats as resume,
			// starts highlighted.
			items = new String[] { ResourceCache.getString(4), ResourceCache.getString(5) };
			break;
		default:
			title = null;
			items = new String[] { ResourceCache.getString(0), ResourceCache.getString(1), ResourceCache.getString(2),
					ResourceCache.getString(3) };
			break;
		}
	}

	public final void keyPressed(int keyCode) {
		switch (keyCode) {
		case 1:
		case 12:
			// Adding items.length - 1 instead of subtracting 1 keeps the value non-negative: with
			// 4 rows, (0 + 3) % 4 wraps from the top to row 3.
			selected = (selected + items.length - 1) % items.length;
			break;
		case 2:
		case 18:
			selected = (selected + 1) % items.length;
			break;
		case 5:
		case 7:
		case 15:
			select();
			break;
		case 6:
			// Pause returns to play, the other submenus go back to the main menu, and the main
			// menu itself ignores this key.
			if (kind == PAUSE) {
				GameController.show(GameController.game);
			} else if (kind != MAIN) {
				GameController.show(new MenuScreen(MAIN));
			}
			break;
		}
	}

	private void select() {
		switch (kind) {
		case MAIN:
			switch (selected) {
			case 0:
				GameController.show(new MenuScreen(LEVELS));
				break;
			case 1:
				GameController.loadLevel(GameController.TUTORIAL);
				break;
			case 2:
				GameController.show(new MenuScreen(LANGUAGE));
				break;
			default:
				GameController.exit();
				break;
			}
			break;
		case LEVELS:
			// Row i is level i, since its label shows i + 1.
			GameController.loadLevel(selected);
			break;
		case LANGUAGE:
			// The strings are read again in the chosen language, and the choice is saved.
			GameScreen.language = selected;
			ResourceCache.setLanguage(selected);
			ResourceCache.loadOne(0);
			GameScreen.saveProgress();
			GameController.show(new MenuScreen(MAIN));
			break;
		default:
			if (selected == 0) {
				GameController.show(GameController.game);
			} else {
				GameController.quitToMenu();
			}
			break;
		}
	}

	public final void paint(Graphics g) {
		Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int rowHeight = font.getHeight() + 2;
		int top = 0;
		if (kind == PAUSE) {
			GameController.game.paint(g);
			top = 40;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);
		// In pause the band leaves a 40-px strip of the game visible above and below it.
		g.fillRect(0, top, screenWidth, screenHeight - 2 * top);
		g.setFont(font);
		int y = top + 6;
		if (title != null) {
			g.setColor(0xffff00);
			g.drawString(title, screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
			y += rowHeight + 4;
		}
		// Rows that do not fit scroll with the highlight.
		int rows = (screenHeight - top - y) / rowHeight;
		// With 5 rows fitting and selected 7, first is 3, so rows 3 to 7 show and the highlight
		// sits on the last one.
		int first = selected < rows ? 0 : selected - rows + 1;
		for (int i = first; i < items.length && i < first + rows; i++) {
			if (i == selected) {
				g.setColor(0x3050a0);
				g.fillRect(4, y, screenWidth - 8, rowHeight);
			}
			g.setColor(0xffffff);
			g.drawString(items[i], screenWidth >> 1, y + 1, Graphics.TOP | Graphics.HCENTER);
			y += rowHeight;
		}
	}
}
