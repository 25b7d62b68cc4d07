// Stand-in for Material's MaterialColors.getColor and layer: a theme colour of a view, and one colour over another.
package colors;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

public final class ThemeColors {
    public static int resolveColor(View view, int attr) {
        TypedValue value = new TypedValue();
        if (!view.getContext().getTheme().resolveAttribute(attr, value, true)) {
            throw new IllegalArgumentException("The theme has no value for attribute 0x" + Integer.toHexString(attr));
        }
        return value.resourceId != 0 ? ContextCompat.getColor(view.getContext(), value.resourceId) : value.data;
    }

    /** overlay, its alpha scaled by alphaFactor, composited over base. */
    public static int blendColors(int base, int overlay, float alphaFactor) {
        int alpha = Math.round(Color.alpha(overlay) * alphaFactor);
        return ColorUtils.compositeColors(ColorUtils.setAlphaComponent(overlay, alpha), base);
    }
}
