import javax.microedition.lcdui.Graphics;

/** <p>
 * <code>Widget</code> is a class that can be added to the display stack.
 * It has built-in key handling, and a screen update method.
 * </p>
 */
public class Widget {
	
	public static int screenWidth = 132;
	public static int screenHeight = 176;
	/**
	 * Holds two lines, so lineNo in setText must be 0 or 1.
	 */
	public String[] texts = new String[2];
	public int mode = 1;
	
	public final void setText(String newText, int lineNo) {
		// Changes are dropped entirely, not just left undisplayed, while there is no screen.
		if (GameController.screen == null)
			return;
		
		texts[lineNo] = newText;
		// Only the active widget pushes the text to the screen; the others just store it for
		// later.
		if (this == GameController.activeWidget)
			GameController.screen.setText(newText, lineNo);
	}
	
	public final void setMode(int mode) {
		if (GameController.screen == null)
			return;

		this.mode = mode;
		// The mode reaches the screen only if this widget is the active one.
		if (this == GameController.activeWidget)
			GameController.screen.widgetMode = mode;
	}
	
	public void keyPressed(int keyCode) {
		
	}
	
	public void keyReleased(int keyCode) {
		
	}
	
	public void keyChar(int keyCode, int action, char ch) {
		
	}
	
	public void invalidate() {			
		
	}
	
	public void paint(Graphics g) {
		
	}
	
	public void update(int ticks) {
		
	}
}
