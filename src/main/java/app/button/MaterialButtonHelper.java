package app.button;

import common.ResultUtils;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;

import com.google.android.material.button.MaterialButton;

import java.util.WeakHashMap;

import ripple.RippleColors;

import shape.ShapeAppearance;
import shape.ShapeDrawableState;
import shape.ShapeableMask;
import shape.ShapedDrawable;

import tinting.DrawableTint;

import viewsupport.ViewSupport;

/**
 * Holds a MaterialButton's style values and builds its background as a RippleDrawable over an
 * inset two-layer list.
 */
public final class MaterialButtonHelper {
    public int alpha;
    public int cornerRadius;
    public int insetBottom;
    public int insetLeft;
    public int insetRight;
    public int insetTop;
    public boolean autoInit = true;

    public ColorStateList backgroundTint;

    public ShapeAppearance shapeAppearance;

    public ColorStateList strokeColor;
    public int strokeWidth;

    public PorterDuff.Mode tintMode;

    public ColorStateList rippleColor;
    public boolean useThemeColor = false;
    public final MaterialButton button;

    public boolean skipUpdate = false;
    public boolean dirty = false;

    public boolean clickable;

    public ShapedDrawable materialShape;

    public RippleDrawable rippleDrawable;

    public MaterialButtonHelper(
        MaterialButton materialButton, ShapeAppearance shapeAppearance) {
        this.button = materialButton;
        this.shapeAppearance = shapeAppearance;
    }

    /**
     * The mask sits at index 2 when the ripple has more than two layers, otherwise at index 1.
     * Returns null before the background is built or with a single layer.
     */
    public final ShapeableMask getMaskDrawable() {
        RippleDrawable layerDrawable = this.rippleDrawable;
        if (layerDrawable != null && layerDrawable.getNumberOfLayers() > 1) {
            if (this.rippleDrawable.getNumberOfLayers() > 2) {
                return (ShapeableMask) this.rippleDrawable.getDrawable(2);
            }
            return (ShapeableMask) this.rippleDrawable.getDrawable(1);
        }
        return null;
    }

    /**
     * Layer 0 is an InsetDrawable around a LayerDrawable whose index 0 is the surface and index 1
     * is the stroked background. surface=true picks index 0. Returns null before
     * updateInternalBackground has run.
     */
    public final ShapedDrawable getShapeDrawable(boolean surface) {
        LayerDrawable layerDrawable = this.rippleDrawable;
        if (layerDrawable != null && layerDrawable.getNumberOfLayers() > 0) {
            return (ShapedDrawable) ((LayerDrawable) ((InsetDrawable) this.rippleDrawable.getDrawable(0)).getDrawable()).getDrawable(!surface ? 1 : 0);
        }
        return null;
    }

    /**
     * The shape is stored even when no drawables exist yet, so the next rebuild uses it. Layers
     * that already exist are updated in place.
     */
    public final void setShapeAppearance(ShapeAppearance shapeAppearance) {
        this.shapeAppearance = shapeAppearance;
        if (getShapeDrawable(false) != null) {
            getShapeDrawable(false).setShapeAppearanceModel(shapeAppearance);
        }
        if (getShapeDrawable(true) != null) {
            getShapeDrawable(true).setShapeAppearanceModel(shapeAppearance);
        }
        if (getMaskDrawable() != null) {
            getMaskDrawable().setShapeAppearanceModel(shapeAppearance);
        }
    }

    /**
     * Padding is read before the insets change, then moved by the inset difference so content
     * keeps its place. Example: paddingTop 10, old insetTop 6, new insetTop 4 gives 10 + 4 - 6 =
     * 8. With skipUpdate set, only the fields and padding change.
     */
    public final void updatePadding(int newInsetTop, int newInsetBottom) {
        MaterialButton materialButton = this.button;
        WeakHashMap weakHashMap = ViewSupport.viewMap;
        int paddingStart = materialButton.getPaddingStart();
        int paddingTop = materialButton.getPaddingTop();
        int paddingEnd = materialButton.getPaddingEnd();
        int paddingBottom = materialButton.getPaddingBottom();
        int oldInsetTop = this.insetTop;
        int oldInsetBottom = this.insetBottom;
        this.insetBottom = newInsetBottom;
        this.insetTop = newInsetTop;
        if (!this.skipUpdate) {
            updateInternalBackground();
        }
        materialButton.setPaddingRelative(paddingStart, (paddingTop + newInsetTop) - oldInsetTop, paddingEnd, (paddingBottom + newInsetBottom) - oldInsetBottom);
    }

    /**
     * Replaces the whole background on every call. materialShape is the ripple's mask and is
     * tinted -1, which is opaque white, so the ripple covers the full shape.
     */
    public final void updateInternalBackground() {
        ShapedDrawable backgroundDrawable = new ShapedDrawable(this.shapeAppearance);
        MaterialButton materialButton = this.button;
        backgroundDrawable.attachContext(materialButton.getContext());
        DrawableTint.setTintList(backgroundDrawable, this.backgroundTint);
        PorterDuff.Mode mode = this.tintMode;
        if (mode != null) {
            DrawableTint.setTintMode(backgroundDrawable, mode);
        }
        float width = this.strokeWidth;
        ColorStateList colorStateList = this.strokeColor;
        ShapeDrawableState state = backgroundDrawable.state;
        state.strokeWidth = width;
        backgroundDrawable.invalidateSelf();
        // Colors are compared by reference, so a new but equal ColorStateList still triggers
        // onStateChange.
        if (state.strokeColor != colorStateList) {
            state.strokeColor = colorStateList;
            backgroundDrawable.onStateChange(backgroundDrawable.getState());
        }
        ShapedDrawable surfaceDrawable = new ShapedDrawable(this.shapeAppearance);
        // The surface fill is transparent. Its stroke uses a color resolved from the button when
        // useThemeColor is set, and is transparent otherwise.
        surfaceDrawable.setTint(0);
        float surfaceWidth = this.strokeWidth;
        int surfaceColor = this.useThemeColor ? ResultUtils.resolveColor(materialButton, 2130903308) : 0;
        ShapeDrawableState surfaceState = surfaceDrawable.state;
        surfaceState.strokeWidth = surfaceWidth;
        surfaceDrawable.invalidateSelf();
        ColorStateList surfaceColors = ColorStateList.valueOf(surfaceColor);
        if (surfaceState.strokeColor != surfaceColors) {
            surfaceState.strokeColor = surfaceColors;
            surfaceDrawable.onStateChange(surfaceDrawable.getState());
        }
        this.materialShape = new ShapedDrawable(this.shapeAppearance);
        DrawableTint.setTint(this.materialShape, -1);
        this.rippleDrawable = new RippleDrawable(RippleColors.sanitize(this.rippleColor), new InsetDrawable(new LayerDrawable(new Drawable[]{surfaceDrawable, backgroundDrawable}), this.insetLeft, this.insetTop, this.insetRight, this.insetBottom), this.materialShape);
        materialButton.setInternalBackground(this.rippleDrawable);
        // The fresh background takes the stored alpha and the button's current drawable state, so
        // it matches the one it replaces.
        ShapedDrawable shapeDrawable = getShapeDrawable(false);
        if (shapeDrawable != null) {
            shapeDrawable.applyAlpha(this.alpha);
            shapeDrawable.setState(materialButton.getDrawableState());
        }
    }

    /**
     * Updates stroke width and color in place without a rebuild. Nothing happens until the
     * background exists, and the surface stroke is touched only when the background layer is
     * present.
     */
    public final void updateStrokeColors() {
        ShapedDrawable shapeDrawable = getShapeDrawable(false);
        ShapedDrawable shapeDrawable2 = getShapeDrawable(true);
        if (shapeDrawable != null) {
            float width = this.strokeWidth;
            ColorStateList colorStateList = this.strokeColor;
            ShapeDrawableState state = shapeDrawable.state;
            state.strokeWidth = width;
            shapeDrawable.invalidateSelf();
            if (state.strokeColor != colorStateList) {
                state.strokeColor = colorStateList;
                shapeDrawable.onStateChange(shapeDrawable.getState());
            }
            if (shapeDrawable2 != null) {
                float surfaceWidth = this.strokeWidth;
                int surfaceColor = this.useThemeColor ? ResultUtils.resolveColor(this.button, 2130903308) : 0;
                ShapeDrawableState surfaceState = shapeDrawable2.state;
                surfaceState.strokeWidth = surfaceWidth;
                shapeDrawable2.invalidateSelf();
                ColorStateList surfaceColors = ColorStateList.valueOf(surfaceColor);
                if (surfaceState.strokeColor != surfaceColors) {
                    surfaceState.strokeColor = surfaceColors;
                    shapeDrawable2.onStateChange(shapeDrawable2.getState());
                }
            }
        }
    }
}
