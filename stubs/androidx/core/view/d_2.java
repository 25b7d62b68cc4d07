// Stand-in for androidx.core's ContentInfoCompat.BuilderCompat (minified): builds the content handed to a view.
package androidx.core.view;

import android.net.Uri;
import android.os.Bundle;

public interface d_2 {
    void k(Uri linkUri);

    void setExtras(Bundle extras);

    ContentInfoCompat build();
}
