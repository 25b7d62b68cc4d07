// Stand-in for the CCT backend's BatchedLogRequest (minified name): only named.
package payload;

public interface RequestPayload {
}
