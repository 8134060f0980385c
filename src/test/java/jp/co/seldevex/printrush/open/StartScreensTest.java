/*
 * Drives the start path one screen at a time. SplashActivity waits two seconds and then opens
 * either RuleActivity (the terms) or MainMenuActivity, depending on what SharedPrefs records about
 * accepted terms. RuleActivity's accept button is tied to a checkbox. Accepting either opens the
 * menu and starts registration, or, with the print-photo extra, only returns a result. The menu
 * buttons lead to four screens, and About builds its text from the app name, the version and a raw
 * file. setUp resets the static launch flag and print cart on MainMenuActivity so that one test's
 * start does not steer another's.
 */
package jp.co.seldevex.printrush.open;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import jp.co.seldevex.printrush.R;
import jp.co.seldevex.printrush.gallery.SelectPhotoActivity;
import jp.co.seldevex.printrush.gallery.SelectVideoActivity;
import jp.co.seldevex.printrush.gcm.RegistrationIntentService;
import jp.co.seldevex.printrush.menu.AboutActivity;
import jp.co.seldevex.printrush.print.PrintPhotoActivity;
import jp.co.seldevex.printrush.utils.SharedPrefs;

/**
 * The launcher, the terms, the main menu and About, each from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {
    private Context app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The accept test relies on this starting true, so that it can see the flag cleared after
        // its second launch.
        MainMenuActivity.firstLaunch = true;
        MainMenuActivity.clearPrintCart();
    }

    /**
     * Starts the launcher, checks it waits 2 s, and returns the screen it opens. Showing the
     * splash itself moves the clock a few ms past the post, so the check stops 100 ms short.
     */
    private Intent launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1900, TimeUnit.MILLISECONDS);
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Together with the 1900 ms above, this brings the clock to the full 2000 ms, at which the
        // next screen must be started.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The splash must finish itself as it moves on, so it does not remain behind the next
        // screen.
        assertTrue(splash.isFinishing());
        // getNextStartedActivity removes the intent from the shadow's queue, so a second call
        // would return null.
        return shadowOf(splash).getNextStartedActivity();
    }

    private static String screen(Intent intent) {
        // Only explicit intents have a component; an intent without one throws
        // NullPointerException here.
        return intent.getComponent().getClassName();
    }

    private String raw(int id) {
        // The "\\A" delimiter matches only at the start of input, so next() returns the whole
        // resource as one token; an empty resource would throw NoSuchElementException.
        return new Scanner(app.getResources().openRawResource(id), "UTF-8").useDelimiter("\\A").next();
    }

    private static void accept(Activity rule) {
        // The box must be clicked first, because the accept button stays disabled until it is
        // checked.
        rule.findViewById(R.id.layout_check_box).performClick();
        rule.findViewById(R.id.btn_rule_accept).performClick();
    }

    @Test
    public void firstStartShowsTheTermsAfterTwoSeconds() {
        Intent next = launch();
        assertEquals(RuleActivity.class.getName(), screen(next));
        RuleActivity rule = Robolectric.buildActivity(RuleActivity.class, next).setup().get();
        // The terms view must show the raw resource text exactly, with nothing added or trimmed.
        assertEquals(raw(R.raw.terms), ((TextView) rule.findViewById(R.id.rule)).getText().toString());
    }

    @Test
    public void acceptStaysDisabledUntilTheBoxIsChecked() {
        RuleActivity rule = Robolectric.buildActivity(RuleActivity.class).setup().get();
        Button accept = rule.findViewById(R.id.btn_rule_accept);
        assertFalse(accept.isEnabled());
        rule.findViewById(R.id.layout_check_box).performClick();
        assertTrue(accept.isEnabled());
        // A second click unchecks the box, which must disable the button again rather than leave
        // it enabled.
        rule.findViewById(R.id.layout_check_box).performClick();
        assertFalse(accept.isEnabled());
    }

    @Test
    public void acceptOpensTheMainMenuAndTheNextStartGoesStraightThere() {
        // Building the terms screen from launch()'s own intent gives it exactly the extras the
        // splash sends.
        RuleActivity rule = Robolectric.buildActivity(RuleActivity.class, launch()).setup().get();
        accept(rule);
        assertEquals(MainMenuActivity.class.getName(), screen(shadowOf(rule).getNextStartedActivity()));
        // Acceptance also starts push registration, and getNextStartedService consumes that intent
        // in the same way.
        assertEquals(RegistrationIntentService.class.getName(), screen(shadowOf(rule).getNextStartedService()));
        assertTrue(rule.isFinishing());

        // SharedPrefs are not cleared within a test, so the stored acceptance sends this second
        // launch straight to the menu.
        assertEquals(MainMenuActivity.class.getName(), screen(launch()));
        assertFalse(MainMenuActivity.firstLaunch);
    }

    @Test
    public void printPhotoModeOnlyReturnsAResult() {
        // The extra key is matched character for character by RuleActivity, so it is used here
        // exactly as spelled.
        Intent intent = new Intent(app, RuleActivity.class).putExtra("IntentPrintPhotoAcitivty", true);
        RuleActivity accepted = Robolectric.buildActivity(RuleActivity.class, intent).setup().get();
        accept(accepted);
        assertEquals(Activity.RESULT_OK, shadowOf(accepted).getResultCode());
        assertNull(shadowOf(accepted).getNextStartedActivity());

        RuleActivity declined = Robolectric.buildActivity(RuleActivity.class, intent).setup().get();
        // Backing out in this mode must cancel the result and finish, instead of leaving the terms
        // screen open.
        declined.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(declined).getResultCode());
        assertTrue(declined.isFinishing());
    }

    @Test
    public void mainMenuLeadsToEachScreenAndAboutShowsNameVersionAndText() throws Exception {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        int[] buttons = {R.id.btn_menu_photo, R.id.btn_menu_video, R.id.btn_menu_cart, R.id.btn_menu_about};
        Class<?>[] screens = {SelectPhotoActivity.class, SelectVideoActivity.class, PrintPhotoActivity.class,
                AboutActivity.class};
        Intent next = null;
        // Each click's intent is consumed before the next click, so after the loop next holds the
        // About intent used below.
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            next = shadowOf(menu).getNextStartedActivity();
            assertEquals(screens[i].getName(), screen(next));
        }

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next).setup().get();
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        // Expected text is the app name, " Ver." and the versionName, then a newline and the raw
        // about text; for example, "X Ver.1.2\n" followed by the file.
        assertEquals(app.getString(R.string.app_name) + " Ver." + version + "\n" + raw(R.raw.about_viewer),
                ((TextView) about.findViewById(R.id.about_text)).getText().toString());
    }

    @Test
    public void anOlderAcceptedTermsVersionShowsTheTermsAgain() {
        SharedPrefs prefs = new SharedPrefs(app);
        // A stored acceptance with terms_version "2" must still lead back to the terms, which the
        // name of this test calls an older accepted version.
        prefs.putBoolean("isFirstRunning", true);
        prefs.putString("terms_version", "2");
        assertEquals(RuleActivity.class.getName(), screen(launch()));
    }
}
