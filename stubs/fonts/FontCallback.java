// Stand-in for androidx.core's ResourcesCompat.FontCallback (minified): hands a typeface on to onFontRetrieved.
package fonts;

import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

public abstract class FontCallback extends ResourcesCompat.FontCallback {
    public final void deliverTypeface(Typeface typeface) {
        onFontRetrieved(typeface);
    }
}
