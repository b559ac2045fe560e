import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Layer2 implementation wrapping a Sprite.
 */
public final class SpriteLayer extends Layer2 {
    
    // Sprite reference Sprite containing data.
    public Sprite sprite;

    /**
     * Retrieve X position of sprite
     * @return X value of Sprite
     */
  public final int getX() {
    // The value is in world coordinates, except while LayerList.paint has shifted it for the
    // camera.
    return sprite.getX();
  }
    /**
     * Retrieve Y position of sprite.
     * @return Y value of Sprite
     */
  public final int getY() {
    return sprite.getY();
  }
    /**
     * Retrieve Height of sprite
     * @return (int) Height in pixels of Sprite
     */
  public final int getHeight() {
    return sprite.getHeight();
  }
    /**
     * Visibility handling method - gets visibility for Sprite
     * @return (boolean) True, if visibility is ON, otherwise false
     */
  public final boolean isVisible() {
    return sprite.isVisible();
  }
    /**
     * Visibility setting method - sets visibility for Sprite
     * @param flag Flag storing visibility flag
     */
  public final void setVisible(boolean flag) {
    sprite.setVisible(flag);
  }
    /**
     * Position setting method used via (x,y).
     * @param x Relative x horizontal positioning
     * @param y Relative y vertical positioning
     */
  public final void setPosition(int x, int y) {
    // LayerList.paint moves the sprite by the camera offset here and then restores the position.
    sprite.setPosition(x, y);
  }

  /**
   * Paints the sprite.
   * @param g Graphics object to perform paint operation on
   */
  public final void paint(Graphics g) {
    sprite.paint(g);
  }

    /**
     * Class constructor.
     * Creates new SpriteLayer with given image; a frame width of 0 uses the
     * whole image.
     * @param img
     * @param w
     * @param h
     */
  public SpriteLayer(Image img, int w, int h) {
    // A frame width of 0 means one frame covering the whole image, and h is ignored in that case.
    if (w==0) {
      w = img.getWidth();
      h = img.getHeight();
    }
    // Sprite throws unless the image size is a whole multiple of w and h.
    sprite = new Sprite(img, w ,h);
  }

  public final void setImage(Image img, int w, int h) {
    if (w==0) {
      w = img.getWidth();
      h = img.getHeight();
    }
    // The same rule as the constructor applies: w of 0 uses the whole image as a single frame.
    sprite.setImage(img, w ,h);

  }
}
// End of SpriteLayer class
