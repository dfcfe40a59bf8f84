import javax.microedition.lcdui.Graphics;

/** <p>
 * <code>ListMenu2</code> is a scrollable list that displays entire lines
 * </p>
 */
public final class ListMenu2 extends Widget {
	private int upIconId;
	private int downIconId;
	private WrappedText[] items;
	private Widget action;
	private boolean dirty;
	
	/** Overall size of this list menu */
	public int width, height;

	private int itemsY;
	private int viewHeight;
	private int scrollOffset;
	private int maxScroll;
	
	private boolean wrap;

	/** <p>
	 * Creates a box of text lines over a widget, which it paints below and shows again on select
	 * </p>
	 * @param items the lines
	 * @param action the widget below
	 * @param boxWidth the width of the box
	 * @param boxHeight the height of the box; longer text scrolls
	 * @return a new list menu
	 */
	public static final ListMenu2 create(WrappedText[] items, Widget action, int boxWidth, int boxHeight) {
		ListMenu2 listMenu = new ListMenu2();
		listMenu.items = items;
		listMenu.action = action;
		listMenu.upIconId = -1;
		listMenu.downIconId = -1;
		// paint takes height as the width and width as the height.
		listMenu.height = boxWidth;
		listMenu.width = boxHeight;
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
			if (action != null) {
				// Resets the scroll so the list opens at the top when shown again.
				scrollOffset = 0;
				GameController.show(action);
			}
			break;
		}
	}

	public final void invalidate() {
		// Clears the flag so the next paint repaints the underlying widget once.
		if (action != null) {
			dirty = false;
		}
	}
	
	public final void paintAt(Graphics g, int x, int y) {
		// Here height is used as the horizontal extent and width as the vertical one, matching the
		// centring in paint.
		g.setClip(x, y, height, width);
		if (maxScroll > 0) {
			// Paint the up/down icons
			if (upIconId != -1 && scrollOffset > 0) {
				ResourceCache.drawFrame(
						x + (height >> 1) + ResourceCache.getFrameField(upIconId, 4) - (ResourceCache.getFrameField(upIconId, 2)>>1), 
						y + ResourceCache.getFrameField(upIconId, 5), upIconId, g);
			}
			if (downIconId != -1 && scrollOffset < maxScroll) {
				ResourceCache.drawFrame(
						x + (height >> 1) + ResourceCache.getFrameField(downIconId, 4) - (ResourceCache.getFrameField(downIconId, 2)>>1), 
						y + width - ResourceCache.getFrameField(downIconId, 5) - ResourceCache.getFrameField(downIconId, 3), downIconId, g);
			}
		}
			
		// Draw text of the items
		g.setClip(x, y + itemsY, height, viewHeight);
		int yPos = (y+itemsY);
		for (int i = 0; i < items.length; i++) {
			// Draw the menu button
			int startX;
			if ((items[i].alignment & 2) != 0)
				startX = x + ((height - items[i].width) >> 1);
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
		if (action != null && !dirty) {
			action.paint(g);
			dirty = true;
		}
		
		// The 2-pixel margin on each side leaves room for the border drawn around the list.
		final int x = ((screenWidth - height) >> 1) - 2,
				  y = ((screenHeight - width) >> 1) - 2;
		
		g.setClip(x, y, height + 4, width + 4);
		// Draw the bounding rectangle
		g.setColor(0); // black
		g.fillRect(x, y, height + 4, width + 4);
		g.setColor(0xffffff); // white
		g.drawRect(x, y, height + 3, width + 3);

		g.setColor(0xffffff); // white
		paintAt(g, x+2, y+2);
	}
}
