// Stand-in for appcompat's back handling (AppCompatDelegateImpl.onBackPressed, minified): what takes a back press.
package compat;

public interface BackHandler {
    void handleBackInvoked();
}
