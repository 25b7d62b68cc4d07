// Stand-in for core-splashscreen's SplashScreenViewProvider (minified): the splash view over the activity, and its removal.
package splash;

import android.view.View;
import android.view.ViewGroup;

public final class SplashController {
    public final Host host;

    public SplashController(View splashView) {
        this.host = new Host(splashView);
    }

    /** Takes the splash view off the screen. */
    public void remove() {
        View view = host.getSplashView();
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public static final class Host {
        private final View splashView;

        Host(View splashView) {
            this.splashView = splashView;
        }

        public View getSplashView() {
            return splashView;
        }
    }
}
