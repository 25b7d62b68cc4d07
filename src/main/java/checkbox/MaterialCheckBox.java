/*
 * Tints the check box button from three theme colours, giving it one look per checked and enabled
 * state. setUseMaterialThemeColors switches the tint on or off. The tint list is built lazily and
 * cached in themeTintList, so later calls reuse it while that field is non-null.
 * onAttachedToWindow applies the tint again when the flag is set but the button has no tint.
 */
package checkbox;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import colors.ThemeColors;

public final class MaterialCheckBox extends AppCompatCheckBox {

    /**
     * Four state sets covering both values of two state attributes, positive and negated; their
     * order must match the colour array built in getMaterialThemeColorsTintList.
     */
    public static final int[][] CHECKED_STATES = {new int[]{16842910, 16842912}, new int[]{16842910, -16842912}, new int[]{-16842910, 16842912}, new int[]{-16842910, -16842912}};
    public ColorStateList themeTintList;
    public boolean useMaterialThemeColors;

    public MaterialCheckBox(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (this.themeTintList == null) {
            int checkedColor = ThemeColors.resolveColor(this, 2130968825);
            int uncheckedColor = ThemeColors.resolveColor(this, 2130968844);
            int baseColor = ThemeColors.resolveColor(this, 2130968867);
            // The first entry takes the checked colour at full weight, the second the unchecked
            // colour at 0.54, and the last two the unchecked colour at 0.38, each blended against
            // the base colour.
            this.themeTintList = new ColorStateList(CHECKED_STATES, new int[]{ThemeColors.blendColors(baseColor, checkedColor, 1.0f), ThemeColors.blendColors(baseColor, uncheckedColor, 0.54f), ThemeColors.blendColors(baseColor, uncheckedColor, 0.38f), ThemeColors.blendColors(baseColor, uncheckedColor, 0.38f)});
        }
        return this.themeTintList;
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restores the theme tint only when no button tint is set, so a tint set some other way is
        // kept.
        if (this.useMaterialThemeColors && getButtonTintList() == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            setButtonTintList(getMaterialThemeColorsTintList());
        } else {
            setButtonTintList(null);
        }
    }
}
