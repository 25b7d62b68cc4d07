// Stand-in for ContentInfoCompat.BuilderCompatImpl (minified), the builder before API 31: clip c from source d.
package androidx.core.view;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;

public final class e_2 implements d_2 {
    public ClipData c;
    public int d;
    private Uri linkUri;
    private Bundle extras;

    @Override
    public void k(Uri linkUri) {
        this.linkUri = linkUri;
    }

    @Override
    public void setExtras(Bundle extras) {
        this.extras = extras;
    }

    @Override
    public ContentInfoCompat build() {
        return new ContentInfoCompat.Builder(c, d).setLinkUri(linkUri).setExtras(extras).build();
    }
}
