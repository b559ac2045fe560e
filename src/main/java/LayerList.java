import javax.microedition.lcdui.Graphics;

/**
 * Optimized collection implementation for Layer2 objects.
 */
public final class LayerList {
    /**
     * List of managed objects.
     */
    public Layer2[] layers;
    /**
     * Defined size of an array of new objects allocated. Meaning is grow step;
     * less often memory re-allocation needs to be performed.
     */
    public int growStep;
    /**
     * List of indexes defining drawing order.
     */
    public byte[] drawOrder;
    /**
     * Number of objects currently held in the list.
     */
    public int size;
    /**
     * Current "camera position" for all managed Layer2 elements (X coordinate).
     * Offset amount value for x coordinate offset, on paint operation.
     * @see Layer2
     */
    public static int cameraX;
    /**
     * Current "camera position" for all managed Layer2 elements (Y coordinate).
     * Offset amount value for y coordinate offset, on paint operation.
     * @see Layer2
     */
    public static int cameraY;
    /**
     * "Clipping Width" window size - object visible area width.
     */
    public static int clipWidth;
    /**
     * "Clipping Height" window size - object visible area height.
     */
    public static int clipHeight;

    /**
     * Constructs a list with specified grow step.
     * @param growStep   Defines how many "slots" will be allocated on first
     * allocation, and how many more if allocating array increase.
     * @see Layer2
     */
    public LayerList(int growStep) {
        // No array is allocated here. The first add allocates growStep slots.
        this.growStep = growStep;
    }

    /**
     * Destroys all Layers (free ref).
     */
    public final void clear() {
        // Only slots below size are nulled, because higher slots were never filled by add.
        int i = size;
        while(i-- != 0) layers[i] = null;
        layers = null;
        size = 0;
        drawOrder = null;
    }

    /**
     * Allocates a drawing order list (array).
     * @param reqSize   Size of requested list array to allocate.
     */
    public final void allocateOrder(int reqSize) {
        // The old array is released before the new one is allocated, so the two are never held at
        // once. Every entry starts unset (-128).
        drawOrder = null;
        drawOrder = new byte[reqSize];
        while(reqSize-- != 0) drawOrder[reqSize] = Byte.MIN_VALUE;
    }

    /**
     * Marks the end of the current draw level in the drawOrder array.
     * The highest entry of the array that is still unset (-128) gets the last
     * index of the collection. The painting routine uses these boundaries to
     * decide where a draw operation starts and stops for a given Z-Order.
     */
    public final void markOrderEnd() {
        // The scan runs from the end, and the first unset entry found takes the value.
        int i = drawOrder.length;
        while(i-- != 0) {
            if(drawOrder[i] == Byte.MIN_VALUE) {
                // size - 1 is the index of the last added layer. On an empty list this stores -1.
                // As a byte, indexes above 127 do not fit.
                drawOrder[i] = (byte)(size - 1);
                break;
            }
        }
    }

    /**
     * Adds object into collection.
     * Calculations whether this will be new array, or incremented by defined
     * growStep size are also taken care of.
     * @param addObject   Specified object to be added to collection.
     */
    public final void add(Layer2 addObject) {
        // Capacity grows in whole steps. With growStep 4 it goes 4, 8, 12 as the list fills.
        if((layers == null) || (size == layers.length)) {
            Layer2[] tempLayers = new Layer2[size + growStep];
            if(layers != null) {
                System.arraycopy(layers, 0, tempLayers, 0, size);
                layers = null;
            }
            layers = tempLayers;
        }
        layers[size++] = addObject;
    }

    /**
     * Removes object from collection list.
     * Entry position has to be found and array re-structuring performed.
     * @param removeObject   Object needed to be removed from collection.
     */
    public final void remove(Layer2 removeObject) {
        int i = 0;
        while(i < size) {
            if(layers[i] == removeObject) {
                int iPlus = i + 1;
                // The tail shifts one place left and size drops. The old last slot keeps its
                // reference. If the object is not found, nothing changes.
                System.arraycopy(layers, iPlus, layers, i, --size - i);
                break;
            }
            i++;
        }
    }

    /**
     * Inserts object into collection at specified position/index.
     * @param addObject   Object needed to be added to collection.
     * @param atIndex   Collection position, where specified object will be set.
     */
    public final void insert(Layer2 addObject, int atIndex) {
        // add(null) grows the list by one so the shift has room. atIndex must be between 0 and the
        // old size.
        add(null);
        System.arraycopy(layers, atIndex, layers, atIndex + 1,
                                              (size - 1) - atIndex);
        layers[atIndex] = addObject;
    }

    /**
     * Draws all managed objects with their own draw implementation.
     * This draw implementation will skip iterating through whole array if
     * possible, instead use specification of a drawing order - lowest/highest
     * boundaries of an array, index range of an array with all Layer2 objects
     * with equal Z-Order value.
     * Painting routine will use local variables to calculate object's position
     * offset, according to a camera view position - position calculations are
     * done locally, not on a call of a specific Layer2 object.
     * @param g   Graphics object.
     * @param zOrder   "Z-Order" value - if it is not -1, painting routine uses
     * drawing order array to locate the range of objects in array for painting;
     * else, all objects will be drawn.
     * @param offsetX   Clip origin for an X coordinate.
     * @param offsetY   Clip origin for an Y coordinate.
     */
    public final void paint(Graphics g, int zOrder, int offsetX, int offsetY) {
        int objectIndex = zOrder, objectsCount;
        // With -1, every layer is drawn from the highest index down to 0.
        if(zOrder == -1) {
            objectsCount = size;
            objectIndex = size - 1;
        } else {
            // drawOrder[zOrder] is the top index of that level, and the level ends just above the
            // next entry. With {9,4}, level 0 draws 9..5 and level 1 draws 4..0.
            objectsCount = objectIndex = drawOrder[zOrder];
            if((zOrder + 1) != drawOrder.length) {
                objectsCount -= drawOrder[zOrder + 1];
            } else {
                objectsCount++;
            }
        }
        g.setClip(offsetX, offsetY, clipWidth, clipHeight);
        // Layers are drawn from the highest index down, so lower indexes paint on top.
        while(objectsCount-- != 0) {
            Layer2 drawObject = layers[objectIndex--];
            if(drawObject.isVisible()) {
                int bx;
                int by;
                // Now do the required offset for camera!
                bx = drawObject.getX();
                by = drawObject.getY();
                // The camera offset is applied only for the draw. The position is restored
                // afterwards, so stored coordinates stay in world space.
                drawObject.setPosition(bx - (LayerList.cameraX),
                                          by - (LayerList.cameraY));
                drawObject.paint(g);
                drawObject.setPosition(bx, by);
            }
        }
    }
}
// End of LayerList class
