/*
 * Holds four corner sizes for a shape, plus a shared zero-size corner constant.
 */
package app.button;

import com.google.android.material.shape.AbsoluteCornerSize;
import com.google.android.material.shape.CornerSize;

public final class ShapeCorners {
    public static final AbsoluteCornerSize ZERO = new AbsoluteCornerSize(0.0f);

    public final CornerSize topLeft;

    public final CornerSize topRight;

    public final CornerSize bottomLeft;

    public final CornerSize bottomRight;

    /**
     * Parameters come in the order topLeft, bottomRight, topRight, bottomLeft, which is not
     * clockwise, so callers must pass them in exactly this order.
     */
    public ShapeCorners(CornerSize topLeft, CornerSize bottomRight, CornerSize topRight, CornerSize bottomLeft) {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomLeft = bottomLeft;
        this.bottomRight = bottomRight;
    }
}
