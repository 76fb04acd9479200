package app.button;

public final class ShapeCorners {
    /**
     * ZERO is one shared corner of size 0.
     */
    public static final com.google.android.material.shape.AbsoluteCornerSize ZERO = new com.google.android.material.shape.AbsoluteCornerSize(0.0f);

    public final com.google.android.material.shape.CornerSize topLeft;

    public final com.google.android.material.shape.CornerSize topRight;

    public final com.google.android.material.shape.CornerSize bottomLeft;

    public final com.google.android.material.shape.CornerSize bottomRight;

    /**
     * Parameter order is topLeft, bottomRight, topRight, bottomLeft, which is not clockwise.
     * Callers must follow it.
     */
    public ShapeCorners(com.google.android.material.shape.CornerSize topLeft, com.google.android.material.shape.CornerSize bottomRight, com.google.android.material.shape.CornerSize topRight, com.google.android.material.shape.CornerSize bottomLeft) {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomLeft = bottomLeft;
        this.bottomRight = bottomRight;
    }
}
