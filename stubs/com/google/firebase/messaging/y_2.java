// Stand-in for a minified merged holder (ClientMetrics.Builder / WorkInitializer): app namespace, store, scheduler.
package com.google.firebase.messaging;

public final class y_2 {
    public String b;
    public Object c;
    public Object d;
    public Object e;
}
