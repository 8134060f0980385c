/*
 * Shows a splash layout for two seconds, then opens either MainMenuActivity or RuleActivity and
 * finishes. The main menu is chosen only when isFirstRunning is set and the stored terms version
 * is at least 3, which are the values RuleActivity writes on acceptance.
 */
package jp.co.seldevex.printrush.open;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import app.db.NotificationDbHelper;

import jp.co.seldevex.printrush.R;
import jp.co.seldevex.printrush.utils.SharedPrefs;

public class SplashActivity extends Activity {
    private SharedPrefs preferences;
    private Handler handler = new Handler();
    private Runnable launchTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // The instance is created only for its constructor's effects and is not kept.
        new NotificationDbHelper(this);

        preferences = new SharedPrefs(this);

        launchTask = new Runnable() {

            @Override
            public void run() {
                boolean isFirstRunning = preferences
                        .getBoolean("isFirstRunning");
                String termsVersion = preferences.getString("terms_version");
                // An unset version reads as an empty string here; mapping it to "0" keeps parseInt
                // from throwing and sends a fresh install to RuleActivity (0 < 3).
                if (termsVersion.equals("")) {
                    termsVersion = "0";
                }
                int version = Integer.parseInt(termsVersion);

                Intent intent = null;
                // Example: isFirstRunning true with "3" goes to the menu; with "2", the terms are
                // shown again.
                if (isFirstRunning && 3 <= version) {
                    MainMenuActivity.firstLaunch = false;
                    intent = new Intent(SplashActivity.this, MainMenuActivity.class);
                } else {
                    intent = new Intent(SplashActivity.this, RuleActivity.class);
                }
                startActivity(intent);
                finish();
            }
        };
    }

    @Override
    protected void onPause() {
        // Removing the pending task when paused stops a splash in the background from opening the
        // next screen; onResume posts it again with a full 2000 ms delay.
        handler.removeCallbacks(launchTask);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        handler.postDelayed(launchTask, 2000);
    }

}
