// Stand-in for firebase-messaging's ImageDownload (minified): hands the blocking download on to the real one.
package com.google.firebase.messaging;

import java.io.IOException;

public final class t_2 {
    private final ImageDownload download;

    public t_2(String url) {
        this.download = ImageDownload.create(url);
    }

    /** The image as a Bitmap. */
    public Object a() throws IOException {
        return download.blockingDownload();
    }
}
