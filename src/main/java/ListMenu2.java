import javax.microedition.lcdui.Graphics;

/** <p>
 * <code>ListMenu2</code> is a scrollable list that displays entire lines
 * </p>
 */
public final class ListMenu2 extends Widget {
	private int upIconId;
	private int downIconId;
	private WrappedText[] items;
	private Widget widgetBelow;
	private boolean belowPainted;
	
	/** Overall size of this list menu */
	public int height, width;

	private int itemsY;
	private int viewHeight;
	private int scrollOffset;
	private int maxScroll;
	
	private boolean wrap;

	/** <p>
	 * Creates a box of text lines over a widget, which it paints below and shows again on select
	 * </p>
	 * @param items the lines
	 * @param widgetBelow the widget below
	 * @param boxWidth the width of the box
	 * @param boxHeight the height of the box; longer text scrolls
	 * @return a new list menu
	 */
	public static final ListMenu2 create(WrappedText[] items, Widget widgetBelow, int boxWidth, int boxHeight) {
		ListMenu2 listMenu = new ListMenu2();
		listMenu.items = items;
		listMenu.widgetBelow = widgetBelow;
		listMenu.upIconId = -1;
		listMenu.downIconId = -1;
		listMenu.width = boxWidth;
		listMenu.height = boxHeight;
		int total = 0;
		for (int i = 0; i < items.length; i++) {
			total += items[i].height + 1;
		}
		listMenu.viewHeight = boxHeight;
		if (total < boxHeight) {
			listMenu.itemsY = (boxHeight - total) >> 1;
		} else {
			listMenu.maxScroll = total - boxHeight;
		}
		return listMenu;
	}

	/** <p>
	 * Scrolls the cursor down the list, but not past the end
	 * </p>
	 */
	public final void scrollDown() {					
		// Clamps to maxScroll, so a step of 20 never scrolls past the last line.
		if (scrollOffset + 20 > maxScroll) {
			scrollOffset = maxScroll;
		} else
			scrollOffset += 20;
	}
	
	/** <p>
	 * Scrolls the cursor up the list, but not past the beginning
	 * </p>
	 */
	public final void scrollUp() {
		if (scrollOffset - 20 < 0) {
			scrollOffset = 0;
		} else
			scrollOffset -= 20;
	}

	public final void keyPressed(int keyCode) {			
		switch (keyCode) {
		// Scroll the list
		case 1:
			scrollUp();
			break;				
		case 2:
			scrollDown();
			break;
		// Select/Open the current menu option
		case 5:
		case 7:
		case 15:
			// This check never passes, because only keys 5, 7 and 15 reach this case.
			if (keyCode == 6 && !wrap)
				return;
			if (widgetBelow != null) {
				// Resets the scroll so the list opens at the top when shown again.
				scrollOffset = 0;
				GameController.show(widgetBelow);
			}
			break;
		}
	}

	public final void invalidate() {
		// Clears the flag so the next paint repaints the underlying widget once.
		if (widgetBelow != null) {
			belowPainted = false;
		}
	}
	
	public final void paintAt(Graphics g, int x, int y) {
		g.setClip(x, y, width, height);
		if (maxScroll > 0) {
			// Paint the up/down icons
			if (upIconId != -1 && scrollOffset > 0) {
				ResourceCache.drawFrame(
						x + (width >> 1) + ResourceCache.getFrameField(upIconId, 4) - (ResourceCache.getFrameField(upIconId, 2)>>1), 
						y + ResourceCache.getFrameField(upIconId, 5), upIconId, g);
			}
			if (downIconId != -1 && scrollOffset < maxScroll) {
				ResourceCache.drawFrame(
						x + (width >> 1) + ResourceCache.getFrameField(downIconId, 4) - (ResourceCache.getFrameField(downIconId, 2)>>1), 
						y + height - ResourceCache.getFrameField(downIconId, 5) - ResourceCache.getFrameField(downIconId, 3), downIconId, g);
			}
		}
			
		// Draw text of the items
		g.setClip(x, y + itemsY, width, viewHeight);
		int yPos = (y+itemsY);
		for (int i = 0; i < items.length; i++) {
			// Draw the menu button
			int startX;
			if ((items[i].style & 2) != 0)
				startX = x + ((width - items[i].width) >> 1);
			else
				startX = x;
			
			// Items are laid out one pixel apart and shifted up by scrollOffset; the clip hides
			// lines outside the view.
			items[i].paint(g, startX, yPos - scrollOffset);
			// Move down appropriately
			yPos += items[i].height+1;
		}
	}

	public final void paint(Graphics g) {
		/* Repaint the underlying widget once and prevent it from being
		 * painted again. */
		if (widgetBelow != null && !belowPainted) {
			widgetBelow.paint(g);
			belowPainted = true;
		}
		
		// The 2-pixel margin on each side leaves room for the border drawn around the list.
		final int x = ((screenWidth - width) >> 1) - 2,
				  y = ((screenHeight - height) >> 1) - 2;
		
		g.setClip(x, y, width + 4, height + 4);
		// Draw the bounding rectangle
		g.setColor(0); // black
		g.fillRect(x, y, width + 4, height + 4);
		g.setColor(0xffffff); // white
		g.drawRect(x, y, width + 3, height + 3);

		g.setColor(0xffffff); // white
		paintAt(g, x+2, y+2);
	}
}
