/*
 * Builds and updates a button's background as a ripple. The ripple's content is an inset stack of
 * a surface-stroke shape under a tinted, stroked background shape, and a white shape serves as the
 * ripple mask. updateInternalBackground rebuilds all of this from the fields, while
 * setShapeAppearance and updateStrokeColors patch the drawables already installed, reaching them
 * through getShapeDrawable and getMaskDrawable. updatePadding stores new top and bottom insets,
 * rebuilds unless skipUpdate is set, and shifts the padding by the same amount. The lookups return
 * null until the first rebuild, so the patching methods change nothing before it.
 */
package app.button;

import com.google.android.material.color.MaterialColors;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;

import com.google.android.material.button.MaterialButton;

import com.google.android.material.ripple.RippleUtils;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;
import com.google.android.material.shape.Shapeable;

import androidx.core.graphics.drawable.DrawableCompat;

public final class MaterialButtonHelper {
    public int alpha;
    public int cornerRadius;
    /**
     * The four insets are applied to the background through an InsetDrawable. Top and bottom also
     * shift the button's padding in updatePadding.
     */
    public int insetBottom;
    public int insetLeft;
    public int insetRight;
    public int insetTop;
    public boolean autoInit = true;

    public ColorStateList backgroundTint;

    public ShapeAppearanceModel shapeAppearance;

    public ColorStateList strokeColor;
    public int strokeWidth;

    public PorterDuff.Mode tintMode;

    public ColorStateList rippleColor;
    /**
     * When true, the surface layer's stroke uses the theme's colorSurface; otherwise its stroke
     * colour is 0, which is fully transparent.
     */
    public boolean useThemeColor = false;
    public final MaterialButton button;

    /**
     * When set, updatePadding still stores the insets and moves the padding, but leaves the
     * installed background as it is.
     */
    public boolean skipUpdate = false;
    public boolean dirty = false;

    public boolean clickable;

    public MaterialShapeDrawable materialShape;

    public RippleDrawable rippleDrawable;

    public MaterialButtonHelper(
        MaterialButton materialButton, ShapeAppearanceModel shapeAppearance) {
        this.button = materialButton;
        this.shapeAppearance = shapeAppearance;
    }

    /**
     * Returns the ripple's mask layer. The ripple built in updateInternalBackground has content
     * and mask, so it has two layers and this returns layer 1, materialShape. If a third layer
     * exists, it is returned instead. Returns null when there is no ripple yet.
     */
    public final Shapeable getMaskDrawable() {
        RippleDrawable ripple = this.rippleDrawable;
        if (ripple != null && ripple.getNumberOfLayers() > 1) {
            if (this.rippleDrawable.getNumberOfLayers() > 2) {
                return (Shapeable) this.rippleDrawable.getDrawable(2);
            }
            return (Shapeable) this.rippleDrawable.getDrawable(1);
        }
        return null;
    }

    public final MaterialShapeDrawable getShapeDrawable(boolean surface) {
        LayerDrawable layerDrawable = this.rippleDrawable;
        if (layerDrawable != null && layerDrawable.getNumberOfLayers() > 0) {
            // Layer 0 of the ripple is the InsetDrawable wrapping the two-shape stack. In that
            // stack, index 0 is the surface shape and index 1 is the background shape, so
            // surface=false returns the background. A background with any other structure would
            // make these casts throw.
            return (MaterialShapeDrawable) ((LayerDrawable) ((InsetDrawable) this.rippleDrawable.getDrawable(0)).getDrawable()).getDrawable(!surface ? 1 : 0);
        }
        return null;
    }

    public final void setShapeAppearance(ShapeAppearanceModel shapeAppearance) {
        // The model is stored so that later rebuilds use it. It is then pushed into whichever of
        // the three current shapes exist, which avoids a rebuild.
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

    public final void updatePadding(int newInsetTop, int newInsetBottom) {
        MaterialButton materialButton = this.button;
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
        // Padding moves by the inset change so the content keeps its distance from the visible
        // background. For example, paddingTop 10 with the top inset going from 4 to 6 gives 12.
        materialButton.setPaddingRelative(paddingStart, (paddingTop + newInsetTop) - oldInsetTop, paddingEnd, (paddingBottom + newInsetBottom) - oldInsetBottom);
    }

    /**
     * Replaces the whole background on every call. materialShape is the ripple's mask and is
     * tinted opaque white, so the ripple covers the full shape.
     */
    public final void updateInternalBackground() {
        MaterialShapeDrawable backgroundDrawable = new MaterialShapeDrawable(this.shapeAppearance);
        MaterialButton materialButton = this.button;
        backgroundDrawable.initializeElevationOverlay(materialButton.getContext());
        DrawableCompat.setTintList(backgroundDrawable, this.backgroundTint);
        PorterDuff.Mode mode = this.tintMode;
        // A null tintMode leaves the drawable's default tint mode in place.
        if (mode != null) {
            DrawableCompat.setTintMode(backgroundDrawable, mode);
        }
        float width = this.strokeWidth;
        ColorStateList colorStateList = this.strokeColor;
        backgroundDrawable.setStroke(width, colorStateList);
        // This second shape has a transparent fill and is drawn beneath the background in the
        // layer stack, so it contributes only its stroke.
        MaterialShapeDrawable surfaceDrawable = new MaterialShapeDrawable(this.shapeAppearance);
        surfaceDrawable.setTint(Color.TRANSPARENT);
        float surfaceWidth = this.strokeWidth;
        int surfaceColor = this.useThemeColor ? MaterialColors.getColor(materialButton, com.google.android.material.R.attr.colorSurface) : 0;
        ColorStateList surfaceColors = ColorStateList.valueOf(surfaceColor);
        surfaceDrawable.setStroke(surfaceWidth, surfaceColors);
        this.materialShape = new MaterialShapeDrawable(this.shapeAppearance);
        DrawableCompat.setTint(this.materialShape, Color.WHITE);
        // The InsetDrawable wraps both shapes, so fill and both strokes are inset together, while
        // the mask shape is passed uninset. RippleUtils adjusts the ripple colour before use.
        this.rippleDrawable = new RippleDrawable(RippleUtils.sanitizeRippleDrawableColor(this.rippleColor), new InsetDrawable(new LayerDrawable(new Drawable[]{surfaceDrawable, backgroundDrawable}), this.insetLeft, this.insetTop, this.insetRight, this.insetBottom), this.materialShape);
        materialButton.setBackground(this.rippleDrawable);
        // The fresh background takes alpha as its elevation and the button's drawable state, so
        // it matches the one it replaces.
        MaterialShapeDrawable shapeDrawable = getShapeDrawable(false);
        if (shapeDrawable != null) {
            shapeDrawable.setElevation(this.alpha);
            shapeDrawable.setState(materialButton.getDrawableState());
        }
    }

    /**
     * Re-strokes the installed shapes without a rebuild. It does nothing before the first rebuild,
     * and the surface stroke is touched only when the background shape exists.
     */
    public final void updateStrokeColors() {
        MaterialShapeDrawable shapeDrawable = getShapeDrawable(false);
        MaterialShapeDrawable shapeDrawable2 = getShapeDrawable(true);
        if (shapeDrawable != null) {
            float width = this.strokeWidth;
            ColorStateList colorStateList = this.strokeColor;
            shapeDrawable.setStroke(width, colorStateList);
            if (shapeDrawable2 != null) {
                float surfaceWidth = this.strokeWidth;
                int surfaceColor = this.useThemeColor ? MaterialColors.getColor(this.button, com.google.android.material.R.attr.colorSurface) : 0;
                ColorStateList surfaceColors = ColorStateList.valueOf(surfaceColor);
                shapeDrawable2.setStroke(surfaceWidth, surfaceColors);
            }
        }
    }
}
