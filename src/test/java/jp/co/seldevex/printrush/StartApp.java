/*
 * Drives the app from its launch screen to the next one inside Robolectric. It builds
 * SplashActivity, moves the main looper's clock forward so that a delayed start can fire, then
 * builds the activity named by the started intent. Nothing is asserted, so a failure shows only as
 * an exception.
 */
package jp.co.seldevex.printrush;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import jp.co.seldevex.printrush.open.SplashActivity;

/**
 * Starts the app in Robolectric: launches SplashActivity, lets its 2 s pass, opens the screen it
 * leads to and prints that screen's class name. Not a test of the normal run (the name matches no
 * test pattern); run it with: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Runs the main looper's tasks that fall due within 2 s. If no activity was started by
        // then, next is null and getComponent throws NullPointerException.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        Class<? extends Activity> screen =
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        // The next screen is built with the started intent itself, so it receives whatever extras
        // that intent carries.
        Activity reached = Robolectric.buildActivity(screen, next).setup().get();
        System.out.println("Screen reached: " + reached.getClass().getName());
    }
}
