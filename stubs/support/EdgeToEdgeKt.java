// Stand-in for androidx.activity's ImmLeaksCleaner.Cleaner (minified under this name): only named.
package support;

public class EdgeToEdgeKt {
}
