// Stand-in for two merged minified holders: ContentInfoCompat's API 31 builder, and the CCT backend's encoder holder.
package compat;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.d_2;

public final class ContentHolder implements d_2 {
    // The platform ContentInfo.Builder, or the encoder configuration.
    public final Object content;

    public ContentHolder(ClipData clip, int source) {
        this(new ContentInfo.Builder(clip, source));
    }

    public ContentHolder(Object content) {
        this.content = content;
    }

    @Override
    public void k(Uri linkUri) {
        ((ContentInfo.Builder) content).setLinkUri(linkUri);
    }

    @Override
    public void setExtras(Bundle extras) {
        ((ContentInfo.Builder) content).setExtras(extras);
    }

    @Override
    public ContentInfoCompat build() {
        return ContentInfoCompat.toContentInfoCompat(((ContentInfo.Builder) content).build());
    }
}
