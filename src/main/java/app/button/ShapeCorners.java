package app.button;

public final class ShapeCorners {
    /**
     * ZERO is one shared corner of size 0.
     */
    public static final shape.FixedCorner ZERO = new shape.FixedCorner(0.0f);

    public final shape.CornerValue topLeft;

    public final shape.CornerValue topRight;

    public final shape.CornerValue bottomLeft;

    public final shape.CornerValue bottomRight;

    /**
     * Parameter order is topLeft, bottomRight, topRight, bottomLeft, which is not clockwise.
     * Callers must follow it.
     */
    public ShapeCorners(shape.CornerValue topLeft, shape.CornerValue bottomRight, shape.CornerValue topRight, shape.CornerValue bottomLeft) {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomLeft = bottomLeft;
        this.bottomRight = bottomRight;
    }
}
