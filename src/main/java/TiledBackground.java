import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TiledBackground {
	private int tileWidth, tileHeight, halfWidth, halfHeight;
	private int cellWidth, cellHeight;
	private int cols, rows;
	private int[] pixels;
	
	private Image buffer;
	private Graphics bufferGraphics;
	
	public TiledBackground(int tileWidth, int tileHeight, int cellWidth, int cellHeight, int[] pixels, int cols, int rows) {
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.halfWidth = tileWidth >> 1;
		this.halfHeight = tileHeight >> 1;
		this.cellWidth = cellWidth;
		this.cellHeight = cellHeight;
		this.cols = cols;
		this.rows = rows;
		this.pixels = pixels;
		
		buffer = Image.createImage(tileWidth, tileHeight);
		bufferGraphics = buffer.getGraphics();
	}
	
	public final void drawWrapped(Graphics g, int tx, int ty, int x, int y) {
		if (bufferGraphics == null)
			return;
		
		int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
		// A negative tx or ty stays negative after %, so it is moved into the buffer's range.
		tx = tx%tileWidth;
		ty = ty%tileHeight;
		if (tx < 0)
			tx += tileWidth;
		if (ty < 0)
			ty += tileHeight;
		// The view is a tile-sized window centred on (tx, ty) in the wrapping buffer; each branch
		// draws the buffer four times to unwrap it.
		int kx1 = tx - halfWidth, ky1 = ty - halfHeight, kx2 = tx + halfWidth, ky2 = ty + halfHeight;
		
		// Each branch clips to one quadrant before drawing, so the four copies never overlap.
		if (kx1 <= 0 && ky1 <= 0) {
			g.setClip(x-kx1, y-ky1, tileWidth+kx1, tileHeight+ky1);
			g.drawImage(buffer, x-kx1, y-ky1, 0);
			g.setClip(x, y-ky1, -kx1, tileHeight+ky1);
			g.drawImage(buffer, x+(-tileWidth-kx1), y-ky1, 0);
			g.setClip(x, y, -kx1, -ky1);
			g.drawImage(buffer, x+(-tileWidth-kx1), y+(-tileHeight-ky1), 0);
			g.setClip(x-kx1, y, tileWidth+kx1, -ky1);
			g.drawImage(buffer, x-kx1, y+(-tileHeight-ky1), 0);
		} else if (kx1 <= 0 && ky2 >= tileHeight) {
			ky2 -= tileHeight;
			g.setClip(x-kx1, y, tileWidth+kx1, tileHeight-ky2);
			g.drawImage(buffer, x-kx1, y-ky2, 0);
			g.setClip(x, y, -kx1, tileHeight-ky2);
			g.drawImage(buffer, x+(-tileWidth-kx1), y-ky2, 0);
			g.setClip(x, y+(tileHeight-ky2), -kx1, ky2);
			g.drawImage(buffer, x+(-tileWidth-kx1), y+(tileHeight-ky2), 0);
			g.setClip(x-kx1, y+(tileHeight-ky2), tileWidth+kx1, ky2);
			g.drawImage(buffer, x-kx1, y+(tileHeight-ky2), 0);
		} else if (kx2 >= tileWidth && ky1 <= 0) {
			kx2 -= tileWidth;
			g.setClip(x, y-ky1, tileWidth-kx2, tileHeight+ky1);
			g.drawImage(buffer, x-kx2, y-ky1, 0);
			g.setClip(x+(tileWidth-kx2), y-ky1, kx2, tileHeight+ky1);
			g.drawImage(buffer, x+(tileWidth-kx2), y-ky1, 0);
			g.setClip(x+(tileWidth-kx2), y, kx2, -ky1);
			g.drawImage(buffer, x+(tileWidth-kx2), y+(-tileHeight-ky1), 0);
			g.setClip(x, y, tileWidth-kx2, -ky1);
			g.drawImage(buffer, x-kx2, y+(-tileHeight-ky1), 0);
		} else {
			kx2 -= tileWidth;
			ky2 -= tileHeight;
			g.setClip(x, y, tileWidth-kx2, tileHeight-ky2);
			g.drawImage(buffer, x-kx2, y-ky2, 0);
			g.setClip(x+(tileWidth-kx2), y, kx2, tileHeight-ky2);
			g.drawImage(buffer, x+(tileWidth-kx2), y-ky2, 0);
			g.setClip(x+(tileWidth-kx2), y+(tileHeight-ky2), kx2, ky2);
			g.drawImage(buffer, x+(tileWidth-kx2), y+(tileHeight-ky2), 0);
			g.setClip(x, y+(tileHeight-ky2), tileWidth-kx2, ky2);
			g.drawImage(buffer, x-kx2, y+(tileHeight-ky2), 0);
		}
		
		// Restores the caller's clip, which the quadrant draws replaced.
		g.setClip(clipX, clipY, clipW, clipH);
	}
	
	/**
	 * Draws the cells covering positions (x, y) to (x1, y1) into the
	 * wrapping buffer.
	 */
	public final void fillCells(int x, int y, int x1, int y1, int[] background) {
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
			// Adding tileHeight before % keeps the buffer coordinate non-negative for small
			// negative positions.
			int frameY = (i*cellHeight+tileHeight)%tileHeight;
			int destY = clipY + frameY;
			for (int k = startCol; k <= endCol; k++) {
				final int tile = background[j*cols + (k%cols + cols)%cols];
				
				if ((clipX = x - k*cellWidth) < 0)
					clipX = 0;
				if ((clipW = x1 - k*cellWidth + 1) > cellWidth)
					clipW = cellWidth;
				clipW -= clipX;
				int frameX = (k*cellWidth+tileWidth)%tileWidth;
				int destX = clipX + frameX;
				
				g.setClip(destX, destY, clipW, clipH);
				ResourceCache.drawFrame(frameX, frameY, tile, g);
				// Count the wrapped copies needed past the right and bottom edges
				int copies = 0;
				// A cell crossing the buffer's right edge is drawn again shifted left by
				// tileWidth, so the buffer stays seamless.
				if (destX + clipW >= tileWidth) {
					if (destX < tileWidth)
						g.setClip(0, destY, destX + clipW - tileWidth, clipH);
					else
						g.setClip(destX - tileWidth, destY, clipW, clipH);
					ResourceCache.drawFrame(frameX-tileWidth, frameY, tile, g);
					
					copies++;
				}
				if (destY + clipH >= tileHeight) {
					if (destY < tileHeight)
						g.setClip(destX, 0, clipW, destY + clipH - tileHeight);
					else
						g.setClip(destX, destY - tileHeight, clipW, clipH);
					ResourceCache.drawFrame(frameX, frameY-tileHeight, tile, g);
					
					copies++;
				}
				// When a cell wraps on both axes, the corner copy is drawn as well; without it a
				// gap appears in the opposite corner.
				if (copies == 2) {
					int clipDX, clipDY, clipDW, clipDH;
					// Wrapped on both axes: draw the corner copy
					if (destX < tileWidth) {
						clipDX = 0;
						clipDW = destX + clipW - tileWidth;
					} else {
						clipDX = destX - tileWidth;
						clipDW = clipW;
					}
					if (destY < tileHeight) {
						clipDY = 0;
						clipDH = destY + clipH - tileHeight;
					} else {
						clipDY = destY - tileHeight;
						clipDH = clipH;
					}
					g.setClip(clipDX, clipDY, clipDW, clipDH);
					ResourceCache.drawFrame(frameX - tileWidth, frameY - tileHeight, tile, g);
				}
			}
		}
	}
	
	public final void drawCentered(int cx, int cy) {
		final int x = cx - halfWidth;
		// Covers exactly tileWidth pixels: with tileWidth 64 and cx 100, x runs from 68 to 131.
		final int x1 = cx + halfWidth - 1;
		fillCells(x, cy - halfHeight, x1, cy + halfHeight - 1, pixels);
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
			fillCells(x, y, x2, y2, pixels);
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
			fillCells(x, y, x2, y2, pixels);
	}
}
