// Stand-in for Capacitor SplashScreen's exit listener (minified): the splash ends, its view goes.
package com.capacitorjs.plugins.splashscreen;

import splash.SplashController;

public final class c_2 {
    private final SplashScreen splashScreen;

    public c_2(SplashScreen splashScreen) {
        this.splashScreen = splashScreen;
    }

    public void a(SplashController splash) {
        splash.remove();
        splashScreen.isVisible = false;
        splashScreen.isHiding = false;
    }
}
