// Stand-in for androidx.core's InputContentInfoCompat (minified): impl holds the content the IME commits.
package input;

import android.content.ClipDescription;
import android.net.Uri;

import androidx.core.view.inputmethod.InputContentInfoCompat;

import content.ContentData;

public final class InputContentInfo {
    public final Object impl;

    public InputContentInfo(Uri contentUri, ClipDescription description, Uri linkUri) {
        this.impl = new ContentData(new InputContentInfoCompat(contentUri, description, linkUri));
    }
}
