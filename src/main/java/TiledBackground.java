import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledBackground {
	private int viewWidth, viewHeight, halfWidth, halfHeight;
	private int cellWidth, cellHeight;
	private int cols, rows;
	private int[] tileIndices;
	
	private Image buffer;
	private Graphics bufferGraphics;
	
	public TiledBackground(int viewWidth, int viewHeight, int cellWidth, int cellHeight, int[] tileIndices, int cols, int rows) {
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		this.halfWidth = viewWidth >> 1;
		this.halfHeight = viewHeight >> 1;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.cols = cols;
		this.rows = rows;
		this.tileIndices = tileIndices;
		
		buffer = Image.createImage(viewWidth, viewHeight);
		bufferGraphics = buffer.getGraphics();
	}
	
	public final void drawWrapped(Graphics g, int tx, int ty, int x, int y) {
		if (bufferGraphics == null)
			return;
		
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		// A negative tx or ty stays negative after %, so it is moved into the buffer's range.
		tx = tx%viewWidth;
		ty = ty%viewHeight;
		if (tx < 0)
			tx += viewWidth;
		if (ty < 0)
			ty += viewHeight;
		// The view is a viewWidth x viewHeight window centred on (tx, ty) in the wrapping buffer; each branch
		// draws the buffer four times to unwrap it.
		int left = tx - halfWidth, top = ty - halfHeight, right = tx + halfWidth, bottom = ty + halfHeight;
		
		// Each branch clips to one quadrant before drawing, so the four copies never overlap.
		if (left <= 0 && top <= 0) {
			g.setClip(x-left, y-top, viewWidth+left, viewHeight+top);
			g.drawImage(buffer, x-left, y-top, 0);
			g.setClip(x, y-top, -left, viewHeight+top);
			g.drawImage(buffer, x+(-viewWidth-left), y-top, 0);
			g.setClip(x, y, -left, -top);
			g.drawImage(buffer, x+(-viewWidth-left), y+(-viewHeight-top), 0);
			g.setClip(x-left, y, viewWidth+left, -top);
			g.drawImage(buffer, x-left, y+(-viewHeight-top), 0);
		} else if (left <= 0 && bottom >= viewHeight) {
			bottom -= viewHeight;
			g.setClip(x-left, y, viewWidth+left, viewHeight-bottom);
			g.drawImage(buffer, x-left, y-bottom, 0);
			g.setClip(x, y, -left, viewHeight-bottom);
			g.drawImage(buffer, x+(-viewWidth-left), y-bottom, 0);
			g.setClip(x, y+(viewHeight-bottom), -left, bottom);
			g.drawImage(buffer, x+(-viewWidth-left), y+(viewHeight-bottom), 0);
			g.setClip(x-left, y+(viewHeight-bottom), viewWidth+left, bottom);
			g.drawImage(buffer, x-left, y+(viewHeight-bottom), 0);
		} else if (right >= viewWidth && top <= 0) {
			right -= viewWidth;
			g.setClip(x, y-top, viewWidth-right, viewHeight+top);
			g.drawImage(buffer, x-right, y-top, 0);
			g.setClip(x+(viewWidth-right), y-top, right, viewHeight+top);
			g.drawImage(buffer, x+(viewWidth-right), y-top, 0);
			g.setClip(x+(viewWidth-right), y, right, -top);
			g.drawImage(buffer, x+(viewWidth-right), y+(-viewHeight-top), 0);
			g.setClip(x, y, viewWidth-right, -top);
			g.drawImage(buffer, x-right, y+(-viewHeight-top), 0);
		} else {
			right -= viewWidth;
			bottom -= viewHeight;
			g.setClip(x, y, viewWidth-right, viewHeight-bottom);
			g.drawImage(buffer, x-right, y-bottom, 0);
			g.setClip(x+(viewWidth-right), y, right, viewHeight-bottom);
			g.drawImage(buffer, x+(viewWidth-right), y-bottom, 0);
			g.setClip(x+(viewWidth-right), y+(viewHeight-bottom), right, bottom);
			g.drawImage(buffer, x+(viewWidth-right), y+(viewHeight-bottom), 0);
			g.setClip(x, y+(viewHeight-bottom), viewWidth-right, bottom);
			g.drawImage(buffer, x-right, y+(viewHeight-bottom), 0);
		}
		
		// Restores the caller's clip, which the quadrant draws replaced.
		g.setClip(clipX, clipY, clipW, clipH);
	}
	
	/**
	 * Draws the cells covering positions (x, y) to (x1, y1) into the
	 * wrapping buffer.
	 */
	public final void fillCells(int x, int y, int x1, int y1, int[] tiles) {
		Graphics g = bufferGraphics;
		// Positions left of or above zero round down, to the cell before zero.
		int startCol = (x < 0 ? x - cellWidth + 1 : x)/cellWidth, startRow = (y < 0 ? y - cellHeight + 1 : y)/cellHeight;
		int endCol = (x1 < 0 ? x1 - cellWidth + 1 : x1)/cellWidth, endRow = (y1 < 0 ? y1 - cellHeight + 1 : y1)/cellHeight;
		int clipX, clipY, clipW, clipH;
		
		for (int i = startRow; i <= endRow; i++) {
			// Row and column indices wrap with % rows and % cols, so the map repeats in both
			// directions; a negative index wraps from the end.
			int j = (i%rows + rows)%rows;
			
			if ((clipY = y - i*cellHeight) < 0)
				clipY = 0;
			if ((clipH = y1 - i*cellHeight + 1) > cellHeight)
				clipH = cellHeight;
			clipH -= clipY;
			// Adding viewHeight before % keeps the buffer coordinate non-negative for small
			// negative positions.
			int frameY = (i*cellHeight+viewHeight)%viewHeight;
			int destY = clipY + frameY;
			for (int k = startCol; k <= endCol; k++) {
				final int tile = tiles[j*cols + (k%cols + cols)%cols];
				
				if ((clipX = x - k*cellWidth) < 0)
					clipX = 0;
				if ((clipW = x1 - k*cellWidth + 1) > cellWidth)
					clipW = cellWidth;
				clipW -= clipX;
				int frameX = (k*cellWidth+viewWidth)%viewWidth;
				int destX = clipX + frameX;
				
				g.setClip(destX, destY, clipW, clipH);
				ResourceCache.drawFrame(frameX, frameY, tile, g);
				// Count the wrapped copies needed past the right and bottom edges
				int copies = 0;
				// A cell crossing the buffer's right edge is drawn again shifted left by
				// viewWidth, so the buffer stays seamless.
				if (destX + clipW >= viewWidth) {
					if (destX < viewWidth)
						g.setClip(0, destY, destX + clipW - viewWidth, clipH);
					else
						g.setClip(destX - viewWidth, destY, clipW, clipH);
					ResourceCache.drawFrame(frameX-viewWidth, frameY, tile, g);
					
					copies++;
				}
				if (destY + clipH >= viewHeight) {
					if (destY < viewHeight)
						g.setClip(destX, 0, clipW, destY + clipH - viewHeight);
					else
						g.setClip(destX, destY - viewHeight, clipW, clipH);
					ResourceCache.drawFrame(frameX, frameY-viewHeight, tile, g);
					
					copies++;
				}
				// When a cell wraps on both axes, the corner copy is drawn as well; without it a
				// gap appears in the opposite corner.
				if (copies == 2) {
					int clipDX, clipDY, clipDW, clipDH;
					// Wrapped on both axes: draw the corner copy
					if (destX < viewWidth) {
						clipDX = 0;
						clipDW = destX + clipW - viewWidth;
					} else {
						clipDX = destX - viewWidth;
						clipDW = clipW;
					}
					if (destY < viewHeight) {
						clipDY = 0;
						clipDH = destY + clipH - viewHeight;
					} else {
						clipDY = destY - viewHeight;
						clipDH = clipH;
					}
					g.setClip(clipDX, clipDY, clipDW, clipDH);
					ResourceCache.drawFrame(frameX - viewWidth, frameY - viewHeight, tile, g);
				}
			}
		}
	}
	
	public final void drawCentered(int cx, int cy) {
		final int x = cx - halfWidth;
		// Covers exactly viewWidth pixels: with viewWidth 64 and cx 100, x runs from 68 to 131.
		final int x1 = cx + halfWidth - 1;
		fillCells(x, cy - halfHeight, x1, cy + halfHeight - 1, tileIndices);
	}
	
	/**
	 * Repaints the strips that were exposed after the centre moved from (oldX, oldY) to (newX, newY).
	 *
	 */
	public final void repaintEdges(final int oldX, final int oldY, final int newX, final int newY) {
		int x = 0, x2 = 0, y = newY - halfHeight, y2 = newY + halfHeight - 1;
		
		// Only the strip newly exposed by the move is redrawn; the rest of the buffer is reused.
		if (newX < oldX) {
			x = newX - halfWidth;
			x2 = oldX - halfWidth - 1;
		} else if (newX > oldX){
			x = oldX + halfWidth;
			x2 = newX + halfWidth - 1;
		}
		if (newX != oldX)
			fillCells(x, y, x2, y2, tileIndices);
		// The vertical strip spans the full new width, so the corner is filled even on a diagonal
		// move.
		x = newX - halfWidth;
		x2 = newX + halfWidth - 1;
		
		if (newY < oldY) {
			y = newY - halfHeight;
			y2 = oldY - halfHeight - 1;
		} else if (newY > oldY){
			y = oldY + halfHeight;
			y2 = newY + halfHeight - 1;
		}
		if (newY != oldY)
			fillCells(x, y, x2, y2, tileIndices);
	}
}
