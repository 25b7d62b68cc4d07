package checkbox

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.View
import android.view.ContextThemeWrapper
import androidx.core.graphics.ColorUtils
import business.softii.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MaterialCheckBoxTest {
    @Test
    fun tintFromTheAppTheme() {
        val checkBox = MaterialCheckBox(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme), null)
        checkBox.setUseMaterialThemeColors(true)
        val tint = checkBox.buttonTintList!!
        // AppTheme: colorControlActivated #1E88E5, colorOnSurface #212121, colorSurface white.
        fun over(color: Int, alpha: Int) = ColorUtils.compositeColors(ColorUtils.setAlphaComponent(color, alpha), 0xFFFFFFFF.toInt())
        val states = MaterialCheckBox.CHECKED_STATES
        assertEquals(0xFF1E88E5.toInt(), tint.colorFor(states[0]))
        assertEquals(over(0xFF212121.toInt(), 138), tint.colorFor(states[1]))
        assertEquals(over(0xFF212121.toInt(), 97), tint.colorFor(states[2]))
        assertEquals(over(0xFF212121.toInt(), 97), tint.colorFor(states[3]))

        // Attaching puts the cached theme tint back when none is set, and keeps an explicit one.
        checkBox.buttonTintList = null
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setContentView(checkBox)
        assertSame(tint, checkBox.buttonTintList)
        val explicit = ColorStateList.valueOf(Color.RED)
        checkBox.buttonTintList = explicit
        activity.setContentView(View(activity))
        activity.setContentView(checkBox)
        assertSame(explicit, checkBox.buttonTintList)
        checkBox.setUseMaterialThemeColors(false)
        assertNull(checkBox.buttonTintList)
    }

    private fun ColorStateList.colorFor(state: IntArray) = getColorForState(state, 0)
}
