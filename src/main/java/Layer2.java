import javax.microedition.lcdui.Graphics;

/**
 * Abstract layer helper class used by LayerList.
 */
public abstract class Layer2 {

    /**
     * Retrieve X position of layer.
     * @return X value of Layer
     */
    public abstract int getX();

    /**
     * Retrieve Y position of layer.
     * @return Y value of Layer
     */
    public abstract int getY();

    /**
     * Visibility handling method.
     * @return (boolean) True, if visibility is ON, otherwise false
     */
    public abstract boolean isVisible();

    /**
     * Position setting method.
     * @param x X
     * @param y Y
     */
    public abstract void setPosition(int x, int y);

    /**
     * Performs draw operation.
     * @param g Graphics context
     */
	public abstract void paint(Graphics g);
    // End of Layer2 class
}
