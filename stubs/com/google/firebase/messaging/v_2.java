// Stand-in for com.google.firebase.components.ComponentContainer (minified name): only named.
package com.google.firebase.messaging;

public interface v_2 {
}
