// Stand-in for an ion-filesystem options class (minified): the encoding files are read and written in.
package file;

import java.nio.charset.Charset;

public final class FileSettings {
    public final Charset encoding;

    public FileSettings(Charset encoding) {
        this.encoding = encoding;
    }
}
