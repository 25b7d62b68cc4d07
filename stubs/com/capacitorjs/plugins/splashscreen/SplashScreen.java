// Stand-in for @capacitor/splash-screen's SplashScreen: whether the launch splash must stay on screen.
package com.capacitorjs.plugins.splashscreen;

public class SplashScreen {
    public volatile boolean isVisible;
    public volatile boolean isHiding;

    public static boolean i(SplashScreen splashScreen) {
        return splashScreen.isVisible || splashScreen.isHiding;
    }
}
