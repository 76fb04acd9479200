/*
 * Orders the buttons of one toggle group. Unchecked buttons come before checked ones, then
 * unpressed before pressed, then buttons are ordered by child position in the group.
 */
package app.button;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Comparator;

/**
 * Holds the group only so that ties can be broken by each button's child index.
 */
public final class ButtonOrderComparator implements Comparator {
    public final MaterialButtonToggleGroup toggleGroup;

    public ButtonOrderComparator(MaterialButtonToggleGroup materialButtonToggleGroup) {
        this.toggleGroup = materialButtonToggleGroup;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        MaterialButton materialButton = (MaterialButton) first;
        MaterialButton materialButton2 = (MaterialButton) second;
        // Boolean ordering puts false before true. So when only the second button is checked, the
        // result is -1 and the first sorts ahead.
        int compareTo = Boolean.valueOf(materialButton.isChecked()).compareTo(Boolean.valueOf(materialButton2.isChecked()));
        if (compareTo == 0) {
            compareTo = Boolean.valueOf(materialButton.isPressed()).compareTo(Boolean.valueOf(materialButton2.isPressed()));
            if (compareTo == 0) {
                // This is reached only when both flags tie. ViewGroup.indexOfChild gives -1 for a
                // button that is not in the group, so such a button sorts first.
                compareTo = Integer.valueOf(this.toggleGroup.indexOfChild(materialButton)).compareTo(Integer.valueOf(this.toggleGroup.indexOfChild(materialButton2)));
            }
        }
        return compareTo;
    }
}
