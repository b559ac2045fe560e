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
   * @param tiles byte[][] (2D structure) of tiles used in tile layer mapping
   * @param columnCount Columns count - grid width
   * @param rowCount Rows count - grid height
   */
  public final void setTiles(byte[][] tiles, int columnCount, int rowCount) {
    int i;
    tileLayerCount = tiles.length;
    tileData = new byte[tileLayerCount][];
    for (i = 0; i < tileLayerCount; i++) {
      // Each row array is stored by reference. Later changes to tiles show up when tiles are next
      // drawn.
      tileData[i] =
              tiles[i];
    }
    rows = rowCount;
    columns = columnCount;
  }

  /**
   * Sets tiles 'image' for custom tile layer.
   * @param image Tile image resource (buffered image)
   * @param width Specifies width of single tile
   * @param height Specifies height of single tile
   */
  public final void setTileImage(Image image, int width, int height) {
    tileImage = null;
    tileImage = image;
    // This uses integer division, so extra pixels at the right of the image are never used. width
    // must not be 0.
    tilesPerRow = image.getWidth() / width;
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
   * @param width Specifies view width
   * @param height Specifies view height
   */
  public final void setViewSize(int width, int height) {
    if ((viewWidth != width) || (viewHeight != height)) {
      viewWidth = width;
      viewHeight = height;
      int w = width, h = height;
      // The buffer is one cell wider than the view, plus one more when the view is not a whole
      // number of cells. For 100 px with 16 px cells: 6 + 1 + 1 = 8 cells, 128 px.
      bufferWidth = (w / cellWidth) + 1;
      if ((w % cellWidth) != 0) {
        bufferWidth++;
      }
      bufferHeight = (h / cellHeight) + 1;
      if ((h % cellHeight) != 0) {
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
      int exposedCol = 0;
      int exposedRow = 0;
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
            exposedCol = bufferCol;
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
          exposedCol =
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
            exposedRow =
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
          exposedRow = bufferRow;
        }
      }
      if (flags != 0) {
        int tileCol, tileRow;
        tileCol = baseX / cellWidth;
        tileRow = baseY / cellHeight;
        int cornerIndex = tileCol + (tileRow * columns);
        int bufferCols = bufferWidth / cellWidth;
        int bufferRows = bufferHeight / cellHeight;
        // The count is cut at the right and bottom map edge, so drawTiles never reads past the
        // grid.
        int columnCount = (tileCol + bufferCols) > columns ?
                    columns - tileCol : bufferCols;
        int rowCount = (tileRow + bufferRows) > rows ?
                     rows - tileRow : bufferRows;
        if ((flags & 3) != 0) {
          if ((flags & 2) != 0) {
            // Only one column (or one row below) is redrawn into the slot freed by the ring step.
            drawTiles(exposedCol, bufferRow, 1, rowCount, cornerIndex);
          } else {
            drawTiles(exposedCol, bufferRow, 1, rowCount,
                    cornerIndex + (columnCount) - 1);
          }
        }
        if ((flags & 12) != 0) {
          if ((flags & 8) != 0) {
            drawTiles(bufferCol, exposedRow, columnCount, 1, cornerIndex);
          } else {
            drawTiles(bufferCol, exposedRow, columnCount, 1,
                    cornerIndex + ((rowCount - 1) * columns));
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
    int leftWidth = 0;
    int topHeight = 0;
    int rightWidth = 0;
    int bottomHeight = 0;
    // When the view crosses the buffer edge, it is drawn in up to four pieces: the part before the
    // wrap and the part from buffer coordinate 0.
    if (baseX + viewWidth > bufferWidth) {
      // Wrap horizontally
      leftWidth = bufferWidth - baseX;
      rightWidth = viewWidth - leftWidth;
    } else {
      leftWidth = viewWidth;
    }
    if (baseY + viewHeight > bufferHeight) {
      // Wrap vertically
      topHeight = bufferHeight - baseY;
      bottomHeight = viewHeight - topHeight;
    } else {
      topHeight = viewHeight;
    }
    int clipX, clipY, clipWidth, clipHeight;
    clipX = g.getClipX();
    clipY = g.getClipY();
    clipWidth = g.getClipWidth();
    clipHeight = g.getClipHeight();
    // UPPER LEFT
    blitPart(bufferImage, g, baseX, baseY, leftWidth, topHeight, clipX, clipY);
    if (rightWidth != 0) {
      // UPPER RIGHT
      blitPart(bufferImage, g, 0, baseY, rightWidth, topHeight, clipX + leftWidth, clipY);
    }
    if (bottomHeight != 0) {
      // LOWER LEFT
      blitPart(bufferImage, g, baseX, 0, leftWidth, bottomHeight, clipX, clipY +
              topHeight);
      if (rightWidth != 0) {
        // LOWER RIGHT
        blitPart(bufferImage, g, 0, 0, rightWidth, bottomHeight, clipX +
                leftWidth, clipY + topHeight);
      }
    }
    // The caller's clip is restored because blitPart overwrites it.
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    // These are remembered so the next paint can tell which way the layer moved.
    prevOffsetX = offsetX;
    prevOffsetY = offsetY;
  }

  private static void blitPart(Image image, Graphics g, int srcX, int srcY,
          int width, int height, int destX, int destY) {
    // The clip limits the draw to this piece, and the image is shifted so (srcX, srcY) lands at
    // (destX, destY).
    g.setClip(destX, destY, width, height);
    g.drawImage(image, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws a block of tiles from all tile layers into the buffer.
   */
  private void drawTiles(int col, int row, int columnCount,
          int rowCount, int startIndex) {
    int index;
    do {
      for (int layer = 0; layer < tileLayerCount; layer++) {
        byte[] tiles = tileData[layer];
        index = startIndex;
        int columnsLeft = columnCount;
        int x = col;
        do {
          bufferGraphics.setClip(x, row, cellWidth, cellHeight);
          // Tile bytes are signed. Adding 256 maps them to 0..255, so up to 255 tile images can be
          // used.
          int tile = tiles[index++];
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
        } while (--columnsLeft != 0);
      }
      // The source index moves to the same column range of the next map row.
      startIndex += columns;
      row += cellHeight;
      if (row == bufferHeight) {
        row = 0;
      }
    } while (--rowCount != 0);
    // The full clip is restored so later buffer draws are not limited to the last cell.
    bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
  }

  /**
   * This rebuilds the whole buffer from the current offset, resets the ring origin to 0, and marks
   * the content up to date.
   */
  private void updateBuffer() {
    bufferValid = true;
    int baseX, baseY, columnCount, rowCount;
    // Fill the buffer
    baseX = Math.abs(offsetX);
    if ((baseX + bufferWidth) <= totalWidth) {
      columnCount = bufferWidth /
             cellWidth;
    } else {
      // At the map edge the count covers only the remaining width, rounded up for a partial cell.
      columnCount = (totalWidth - baseX) / cellWidth;
      if (((totalWidth - baseX) % cellWidth) != 0) {
        columnCount++;
      }
    }
    baseY = Math.abs(offsetY);
    if ((baseY + bufferHeight) <= totalHeight) {
      rowCount = bufferHeight /
             cellHeight;
    } else {
      rowCount = (totalHeight - baseY) / cellHeight;
      if (((totalHeight - baseY) % cellHeight) != 0) {
        rowCount++;
      }
    }
    bufferCol = 0;
    bufferRow = 0;
    int cornerIndex = (baseX / cellWidth) + ((baseY / cellHeight) * columns);
    drawTiles(0, 0, columnCount, rowCount, cornerIndex);
    prevOffsetX = offsetX;
    prevOffsetY = offsetY;
    baseX = Math.abs(offsetX);
    baseY = Math.abs(offsetY);
    // lastX is the offset snapped to a cell and kept at zero or below, like offsetX. With offsetX
    // -37 and 16 px cells it is -32.
    lastX =
            -((baseX / cellWidth) * cellWidth);
    lastY =
            -((baseY / cellHeight) * cellHeight);
  }
}
// End of TiledLayer class
