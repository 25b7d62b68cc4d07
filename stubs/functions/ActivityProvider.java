// Stand-in for a minified Function0 body holder: provide() runs the captured work and returns its value.
package functions;

public interface ActivityProvider {
    Object provide();
}
