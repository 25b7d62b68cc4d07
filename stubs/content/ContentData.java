// Stand-in for androidx.core's InputContentInfoCompatImpl (minified): hands on to a real InputContentInfoCompat.
package content;

import android.content.ClipDescription;
import android.net.Uri;

import androidx.core.view.inputmethod.InputContentInfoCompat;

/**
 * Forwards every call unchanged to the InputContentInfoCompat given to its constructor.
 */
public final class ContentData {
    private final InputContentInfoCompat info;

    public ContentData(InputContentInfoCompat info) {
        this.info = info;
    }

    public void requestPermission() {
        info.requestPermission();
    }

    public Object unwrap() {
        return info.unwrap();
    }

    public ClipDescription getDescription() {
        return info.getDescription();
    }

    public Uri getContentUri() {
        return info.getContentUri();
    }

    public Uri getLinkUri() {
        return info.getLinkUri();
    }
}
