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
     * @param visible Flag storing visibility flag
     */
  public final void setVisible(boolean visible) {
    sprite.setVisible(visible);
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
     * @param image
     * @param frameWidth
     * @param frameHeight
     */
  public SpriteLayer(Image image, int frameWidth, int frameHeight) {
    // A frame width of 0 means one frame covering the whole image, and frameHeight is ignored in
    // that case.
    if (frameWidth==0) {
      frameWidth = image.getWidth();
      frameHeight = image.getHeight();
    }
    // Sprite throws unless the image size is a whole multiple of frameWidth and frameHeight.
    sprite = new Sprite(image, frameWidth ,frameHeight);
  }

  public final void setImage(Image image, int frameWidth, int frameHeight) {
    if (frameWidth==0) {
      frameWidth = image.getWidth();
      frameHeight = image.getHeight();
    }
    // The same rule as the constructor applies: frameWidth of 0 uses the whole image as a single
    // frame.
    sprite.setImage(image, frameWidth ,frameHeight);

  }
}
// End of SpriteLayer class
