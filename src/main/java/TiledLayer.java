import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Tiled layer drawn through a wrapping off-screen buffer.
 */
public final class TiledLayer extends Layer2 {

  /**
   * X position of the layer.
   */
  public int offsetX;
  /**
   * Y position of the layer.
   */
  public int offsetY;
  /**
   * Maximum X coordinate of the mapped tile layer.
   */
  public int totalWidth;
  /**
   * Maximum Y coordinate of the mapped tile layer.
   */
  public int totalHeight;
  /**
   * Visibility (visible) flag.
   */
  public boolean visible = true;
  /**
   * Width defined in pixels, of a tile.
   */
  public int cellWidth;
  /**
   * Height defined in pixels, of a tile.
   */
  public int cellHeight;
  /**
   * Number of columns defined in tile layer (width of grid).
   */
  public int columns;
  /**
   * Number of rows present in tile layer (height of grid).
   */
  public int rows;
  /**
   * Image holding the tiles.
   */
  public Image tileImage;
  /**
   * Number of tiles present in a row on tile image.
   */
  private int tilesPerRow;
  /**
   * Buffer storing tile data references.
   */
  private byte[][] tileData;
  /**
   * Number of tile data layers.
   */
  public int tileLayerCount;
  /**
   * Off-screen buffer image used when scrolling.
   */
  public Image bufferImage;
  /**
   * Graphics of the off-screen buffer image.
   */
  public Graphics bufferGraphics;
  /**
   * Set when the buffer holds up-to-date content.
   */
  public boolean bufferValid;
  /**
   * Current scroll position, offset - buffer column.
   */
  private int bufferCol;
  /**
   * Current scroll position, offset - buffer row.
   */
  private int bufferRow;
  /**
   * Buffer width in pixels.
   */
  private int bufferWidth;
  /**
   * Buffer height in pixels.
   */
  private int bufferHeight;
  /**
   * Tile-aligned x position of the buffer content.
   */
  private int lastX;
  /**
   * Tile-aligned y position of the buffer content.
   */
  private int lastY;
  /**
   * Previous x coordinate screen offset position.
   */
  private int prevOffsetX;
  /**
   * Previous y coordinate screen offset position.
   */
  private int prevOffsetY;
  /**
   * View area width.
   */
  private int viewWidth;
  /**
   * View area height.
   */
  private int viewHeight;

  /**
   * @return X position of layer
   */
  public final int getX() {
    return offsetX;
  }

  /**
   * @return Y position of layer
   */
  public final int getY() {
    return offsetY;
  }

  /**
   * @return (boolean) True, if visibility is ON, otherwise false
   */
  public final boolean isVisible() {
    return visible;
  }

  /**
   * Sets the position of the layer.
   * @param x X
   * @param y Y
   */
  public final void setPosition(int x, int y) {
    offsetX = x;
    offsetY = y;
  }

  /**
   * Destroys the Layer's resources and data, to ensure releasing to GC.
   */
  public final void reset() {
    int i;
    // Only the first tileLayerCount entries are nulled. This matches how setTiles filled the
    // array.
    for (i = tileLayerCount; i-- != 0; ) tileData[i] = null;
    tileData = null;
    tileImage = null;
    viewHeight = viewWidth = rows = columns = totalHeight = totalWidth =
                    tileLayerCount = 0;
    bufferGraphics = null;
    bufferImage = null;
  }

  /**
   * Sets tile layer data [layer][tiles].
   * @param iTiles byte[][] (2D structure) of tiles used in tile layer mapping
   * @param iColumns Columns count - grid width
   * @param iRows Rows count - grid height
   */
  public final void setTiles(byte[][] iTiles, int iColumns, int iRows) {
    int i;
    tileLayerCount = iTiles.length;
    tileData = new byte[tileLayerCount][];
    for (i = 0; i < tileLayerCount; i++) {
      // Each row array is stored by reference. Later changes to iTiles show up when tiles are next
      // drawn.
      tileData[i] =
              iTiles[i];
    }
    rows = iRows;
    columns = iColumns;
  }

  /**
   * Sets tiles 'image' for custom tile layer.
   * @param ti Tile image resource (buffered image)
   * @param width Specifies width of single tile
   * @param height Specifies height of single tile
   */
  public final void setTileImage(Image ti, int width, int height) {
    tileImage = null;
    tileImage = ti;
    // This uses integer division, so extra pixels at the right of the image are never used. width
    // must not be 0.
    tilesPerRow = ti.getWidth() / width;
    cellHeight = height;
    cellWidth = width;
    // This uses columns and rows, so setTiles has to run before this method.
    totalWidth =
            columns * width;
    totalHeight =
            rows * height;
  }

  /**
   * Sets view size and allocates the buffer for tile layer.
   * @param sx Specifies view width
   * @param sy Specifies view height
   */
  public final void setViewSize(int sx, int sy) {
    if ((viewWidth != sx) || (viewHeight != sy)) {
      viewWidth = sx;
      viewHeight = sy;
      int x = sx, y = sy;
      // The buffer is one cell wider than the view, plus one more when the view is not a whole
      // number of cells. For 100 px with 16 px cells: 6 + 1 + 1 = 8 cells, 128 px.
      bufferWidth = (x / cellWidth) + 1;
      if ((x % cellWidth) != 0) {
        bufferWidth++;
      }
      bufferHeight = (y / cellHeight) + 1;
      if ((y % cellHeight) != 0) {
        bufferHeight++;
      }
      bufferImage = null;
      bufferGraphics = null;
      bufferWidth *= cellWidth;
      bufferHeight *= cellHeight;
      bufferImage =
              Image.createImage(bufferWidth, bufferHeight);
      bufferGraphics = bufferImage.getGraphics();
    }
    // It is always cleared, even when the size is unchanged, so the next paint rebuilds the buffer.
    bufferValid = false;
  }

  /**
   * Paints tile layer on graphics surface.
   * @param g Graphics surface for drawing
   */
  public final void paint(Graphics g) {
    if (!visible) {
      return;
    }
    // Scrolling uses offsets of zero or below, so the absolute value is the map coordinate of the
    // view corner.
    int baseX = Math.abs(offsetX), baseY = Math.abs(offsetY);
    update:
    if ((bufferValid) && ((prevOffsetX != offsetX) ||
            (prevOffsetY != offsetY))) {
      int bcol = 0;
      int brow = 0;
      int flags = 0;
      if (prevOffsetX > offsetX) {
        // Only a move within one cell of the buffer edge is patched incrementally. A move of two
        // cells or more falls back to a full rebuild.
        if ((lastX - cellWidth) >= offsetX) {
          if ((lastX - (cellWidth << 1)) >= offsetX) {
            // Scrolled too far, the whole buffer gets redrawn
            bufferValid = false;
            break update;
          } else {
            flags |= 1;
            lastX -= cellWidth;
            bcol = bufferCol;
            // bufferCol is the ring-buffer origin. It wraps at bufferWidth, so the newly exposed
            // column reuses the slot that scrolled off.
            bufferCol += cellWidth;
            if (bufferCol == bufferWidth) {
              bufferCol = 0;
            }
          }
        }
      } else if ((offsetX > lastX)) {
        if ((offsetX - cellWidth) >= lastX) {
          bufferValid = false;
          break update;
        } else {
          flags |= 2;
          lastX += cellWidth;
          // The origin steps back one cell and wraps to the last cell when it goes below 0.
          bufferCol -= cellWidth;
          if (bufferCol < 0) {
            bufferCol = bufferWidth - cellWidth;
          }
          bcol =
                  bufferCol;
        }
      }
      if (prevOffsetY > offsetY) {
        if ((lastY - cellHeight) >= offsetY) {
          if ((lastY - (cellHeight << 1)) >= offsetY) {
            bufferValid = false;
            break update;
          } else {
            flags |= 4;
            lastY -= cellHeight;
            brow =
                    bufferRow;
            // Same ring step as for columns, applied to rows.
            bufferRow += cellHeight;
            if (bufferRow == bufferHeight) {
              bufferRow = 0;
            }
          }
        }
      } else if ((offsetY > lastY)) {
        if ((offsetY - cellHeight) >= lastY) {
          bufferValid = false;
          break update;
        } else {
          flags |= 8;
          lastY += cellHeight;
          bufferRow -= cellHeight;
          if (bufferRow < 0) {
            bufferRow = bufferHeight - cellHeight;
          }
          brow = bufferRow;
        }
      }
      if (flags != 0) {
        int x, y;
        x = baseX / cellWidth;
        y = baseY / cellHeight;
        int oindex = x + (y * columns);
        int vcols = bufferWidth / cellWidth;
        int vrows = bufferHeight / cellHeight;
        // The count is cut at the right and bottom map edge, so drawTiles never reads past the
        // grid.
        int hcols = (x + vcols) > columns ?
                    columns - x : vcols;
        int vrows2 = (y + vrows) > rows ?
                     rows - y : vrows;
        if ((flags & 3) != 0) {
          if ((flags & 2) != 0) {
            // Only one column (or one row below) is redrawn into the slot freed by the ring step.
            drawTiles(bcol, bufferRow, 1, vrows2, oindex);
          } else {
            drawTiles(bcol, bufferRow, 1, vrows2,
                    oindex + (hcols) - 1);
          }
        }
        if ((flags & 12) != 0) {
          if ((flags & 8) != 0) {
            drawTiles(bufferCol, brow, hcols, 1, oindex);
          } else {
            drawTiles(bufferCol, brow, hcols, 1,
                    oindex + ((vrows2 - 1) * columns));
          }
        }
      }
    }
    // A stale buffer, or any fallback above, leads to a full redraw from the current offset.
    if (!bufferValid) {
      updateBuffer();
    }
    // The view corner inside the ring buffer is the ring origin plus the sub-cell part of the
    // offset.
    baseX = bufferCol + (baseX % cellWidth);
    baseY = bufferRow + (baseY % cellHeight);
    int w1 = 0;
    int h1 = 0;
    int w2 = 0;
    int yt = 0;
    // When the view crosses the buffer edge, it is drawn in up to four pieces: the part before the
    // wrap and the part from buffer coordinate 0.
    if (baseX + viewWidth > bufferWidth) {
      // Wrap horizontally
      w1 = bufferWidth - baseX;
      w2 = viewWidth - w1;
    } else {
      w1 = viewWidth;
    }
    if (baseY + viewHeight > bufferHeight) {
      // Wrap vertically
      h1 = bufferHeight - baseY;
      yt = viewHeight - h1;
    } else {
      h1 = viewHeight;
    }
    int cx, cy, cw, ch;
    cx = g.getClipX();
    cy = g.getClipY();
    cw = g.getClipWidth();
    ch = g.getClipHeight();
    // UPPER LEFT
    blitPart(bufferImage, g, baseX, baseY, w1, h1, cx, cy);
    if (w2 != 0) {
      // UPPER RIGHT
      blitPart(bufferImage, g, 0, baseY, w2, h1, cx + w1, cy);
    }
    if (yt != 0) {
      // LOWER LEFT
      blitPart(bufferImage, g, baseX, 0, w1, yt, cx, cy +
              h1);
      if (w2 != 0) {
        // LOWER RIGHT
        blitPart(bufferImage, g, 0, 0, w2, yt, cx +
                w1, cy + h1);
      }
    }
    // The caller's clip is restored because blitPart overwrites it.
    g.setClip(cx, cy, cw, ch);
    // These are remembered so the next paint can tell which way the layer moved.
    prevOffsetX = offsetX;
    prevOffsetY = offsetY;
  }

  private static void blitPart(Image buff, Graphics g, int x1, int y1,
          int w, int h, int vx, int vy) {
    // The clip limits the draw to this piece, and the image is shifted so (x1, y1) lands at (vx,
    // vy).
    g.setClip(vx, vy, w, h);
    g.drawImage(buff, vx - x1, vy - y1, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws a block of tiles from all tile layers into the buffer.
   */
  private void drawTiles(int col, int row, int horTile,
          int verTile, int layerOffset) {
    int srcOffset;
    do {
      for (int tilelays = 0; tilelays < tileLayerCount; tilelays++) {
        byte[] tiles = tileData[tilelays];
        srcOffset = layerOffset;
        int horTiles = horTile;
        int x = col;
        do {
          bufferGraphics.setClip(x, row, cellWidth, cellHeight);
          // Tile bytes are signed. Adding 256 maps them to 0..255, so up to 255 tile images can be
          // used.
          int tile = tiles[srcOffset++];
          if (tile != 0) {
            if (tile < 0) {
              tile += 256;
            }
            tile--; // tile value 0 is empty, others are 1-based indexes
            bufferGraphics.drawImage(tileImage, x - (tile %
                    tilesPerRow) *
                    cellWidth, row - (tile / tilesPerRow) * cellHeight,
                    Graphics.TOP | Graphics.LEFT);
          }
          x += cellWidth;
          // Columns wrap at the buffer edge, which matches the ring origin.
          if (x == bufferWidth) {
            x = 0;
          }
        } while (--horTiles != 0);
      }
      // The source index moves to the same column range of the next map row.
      layerOffset += columns;
      row += cellHeight;
      if (row == bufferHeight) {
        row = 0;
      }
    } while (--verTile != 0);
    // The full clip is restored so later buffer draws are not limited to the last cell.
    bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
  }

  /**
   * This rebuilds the whole buffer from the current offset, resets the ring origin to 0, and marks
   * the content up to date.
   */
  private void updateBuffer() {
    bufferValid = true;
    int x, y, cols, rows;
    // Fill the buffer
    x = Math.abs(offsetX);
    if ((x + bufferWidth) <= totalWidth) {
      cols = bufferWidth /
             cellWidth;
    } else {
      // At the map edge the count covers only the remaining width, rounded up for a partial cell.
      cols = (totalWidth - x) / cellWidth;
      if (((totalWidth - x) % cellWidth) != 0) {
        cols++;
      }
    }
    y = Math.abs(offsetY);
    if ((y + bufferHeight) <= totalHeight) {
      rows = bufferHeight /
             cellHeight;
    } else {
      rows = (totalHeight - y) / cellHeight;
      if (((totalHeight - y) % cellHeight) != 0) {
        rows++;
      }
    }
    bufferCol = 0;
    bufferRow = 0;
    int oindex = (x / cellWidth) + ((y / cellHeight) * columns);
    drawTiles(0, 0, cols, rows, oindex);
    prevOffsetX = offsetX;
    prevOffsetY = offsetY;
    x = Math.abs(offsetX);
    y = Math.abs(offsetY);
    // lastX is the offset snapped to a cell and kept at zero or below, like offsetX. With offsetX
    // -37 and 16 px cells it is -32.
    lastX =
            -((x / cellWidth) * cellWidth);
    lastY =
            -((y / cellHeight) * cellHeight);
  }
}
// End of TiledLayer class
