// Stand-in for com.google.firebase.encoders.EncodingException (minified name).
package encoding;

public class EncodingException extends RuntimeException {
    public EncodingException(String message) {
        super(message);
    }
}
