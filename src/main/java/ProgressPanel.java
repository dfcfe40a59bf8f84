import javax.microedition.lcdui.Graphics;

/** <p>
 * <code>ProgressPanel</code> can display a spinner (fake progress bar) and
 * can act on time elapsed
 * </p>
 */
public final class ProgressPanel extends Widget {	
	/**
	 * Static, so every panel shares one tick count and setThreshold on any panel restarts the
	 * count for all.
	 */
	private static int elapsedTicks;
	private boolean needsRedraw = true;
	private boolean showProgress;
	
	/** This ProgressPanel's actionId. Actions are sent as: GameController.handleEvent(actionId, this) */
	public int actionId = -1;
	/** Number of ticks that must elapse before sending the action */
	private int threshold = -1;
	private int iconId = -1;
	private WrappedText text;
	private int bgColor = 0;

	private ProgressPanel() {}
	
	/** <p>
	 * Creates a new progress panel that displays a background color and an icon
	 * </p>
	 * @param iconId the ID of the icon to display
	 * @param bgColor the background color
	 * @return a new progress panel
	 */
	public static final ProgressPanel create(int iconId, int bgColor) {
		ProgressPanel progressPanel = new ProgressPanel();
		progressPanel.iconId = iconId;
		progressPanel.bgColor = bgColor;
		return progressPanel;
	}

	/** <p>
	 * Creates a new progress panel, which displays a spinner and an icon
	 * </p>
	 * @param iconId the ID of the icon to display
	 * @return a panel with an icon and a spinner (fake progress bar)
	 */
	public static final ProgressPanel createIcon(int iconId) {
		ProgressPanel progressPanel = new ProgressPanel();
		progressPanel.iconId = iconId;
		progressPanel.showProgress = true;
		return progressPanel;
	}
	
	/** <p>
	 * Creates a new progress Panel with an icon and user-specified background color
	 * </p> 
	 * @param iconId the ID of the icon to display
	 * @param bgColor the background color
	 * @return a panel with a background color, icon, and spinner (fake progress bar)
	 */
	public static final ProgressPanel createIconProgress(int iconId, int bgColor) {
		ProgressPanel progressPanel = new ProgressPanel();
		progressPanel.iconId = iconId;
		progressPanel.showProgress = true;
		progressPanel.bgColor = bgColor;
		return progressPanel;
	}

	/** <p>
	 * Sets after how many ticks the progress panel's action is sent
	 * and resets the elapsed ticks
	 * </p>
	 *
	 * @param threshold # of ticks that must elapse before the action
	 * 		is sent to GameController
	 */
	public final void setThreshold(int threshold) {
		elapsedTicks = 0;
		this.threshold = threshold;
	}

	/** <p>
	 * Increases the amount of ticks that have elapsed and sends the
	 * action once the threshold is passed, then
	 * <code>Thread.sleep()</code> for 100ms</p>
	 *
	 * @param ticks # of elapsed ticks to be added
	 */
	public final void update(int ticks) {
		elapsedTicks += ticks;
		if (this.actionId != -1 && this.threshold != -1) {
			// Fires on every update after the threshold is passed, not once, until the threshold
			// or actionId changes.
			if (elapsedTicks > threshold) {
				GameController.handleEvent(actionId, this);
			}
		}
		try {
			// Every update call blocks the calling thread for 100 ms, so the caller's frame rate
			// is capped by it.
			Thread.sleep(100);
		} catch (InterruptedException ex) {
		}
	}

	/** <p>
	 * Paints the icon and progress bar, if applicable
	 * </p>
	 */
	public final void paint(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		// Get height of progress panel
		int panelHeight = 0;
		if (iconId != -1)
			panelHeight += ResourceCache.getFrameField(iconId, 3) + 4;
		if (text != null)
			panelHeight += text.height + 4;
		// Centres the icon, text and gaps vertically on the 176-pixel screen; each item adds 4
		// pixels of spacing.
		int nextY = (screenHeight - panelHeight) >> 1;
		
		// Background, icon and text are drawn only on the first paint; later paints redraw just
		// the bar.
		if (needsRedraw) {
			g.setColor(bgColor);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
		if (iconId != -1) {
			if (needsRedraw) {
				ResourceCache.drawFrame(
						((screenWidth-ResourceCache.getFrameField(iconId, 2))>>1)+ResourceCache.getFrameField(iconId, 4), 
						nextY + ResourceCache.getFrameField(iconId, 5), iconId, g);
			}
				
			nextY += ResourceCache.getFrameField(iconId, 3) + 4;
		}
		if (text != null) {
			if (needsRedraw) {
				g.setColor(0);
				text.paint(g, 0, nextY);
			}
			nextY += text.height + 4;
		}
		
		if (showProgress) {
			// Keeps the 7-pixel-tall bar on screen by pinning it to the bottom rows.
			if (nextY + 6 >= screenHeight)
				nextY = 169;
			// The bar position cycles every 4001 ticks: elapsedTicks 0 gives offset -2, 2000 gives
			// 20, 4000 gives 42.
			int offset = 44 * (elapsedTicks % 4001) / 4000 - 2;
			g.setColor(0xA0A0A0);
			g.drawRect(44, nextY, 44, 6);
			g.setColor(0x202020);
			g.fillRect(44, nextY, 1, 1);
			g.fillRect(88, nextY, 1, 1);
			g.fillRect(44, nextY+6, 1, 1);
			g.fillRect(88, nextY+6, 1, 1);
			g.setColor(bgColor);
			g.fillRect(45, nextY + 2, 43, 3);
			
			// Clipping to the bar's interior keeps the moving highlight from overwriting the frame
			// at either end.
			g.setClip(45, nextY + 2, 43, 3);
			g.setColor(0xB0B0B0);
			g.fillRect(45 + offset - 2, nextY + 2, 4, 3);
		}
		// Cleared after the first paint and never set again here, so later paints assume the
		// screen still shows the static parts.
		needsRedraw = false;
	}
}
