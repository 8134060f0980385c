/*
 * Shows the terms text read from a raw resource and lets the user accept it only after ticking a
 * custom check box, which turns the accept button on and off. Accepting always stores terms
 * version 3. A first acceptance also checks Google Play services, sets the registration and
 * notification flags and starts RegistrationIntentService. Unless the screen was opened in
 * print-photo mode, acceptance then opens MainMenuActivity, and every accepted path returns
 * RESULT_OK and finishes. A local receiver for "registrationComplete" is registered in onResume
 * and removed in onPause, so it listens only while the screen is in front.
 */
package jp.co.seldevex.printrush.open;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Locale;

import jp.co.seldevex.printrush.R;
import jp.co.seldevex.printrush.gcm.RegistrationIntentService;
import jp.co.seldevex.printrush.utils.AppUtils;
import jp.co.seldevex.printrush.utils.Logger;
import jp.co.seldevex.printrush.utils.SharedPrefs;
import jp.co.seldevex.printrush.view.BaseLoadingActivity;

public class RuleActivity extends BaseLoadingActivity {

    /**
     * Tracks the check box image; it starts false, so the first tap shows the ticked image and
     * enables the accept button.
     */
    private boolean checkBoxChecked = false;
    private Button acceptButton;
    private BroadcastReceiver registrationReceiver;
    /**
     * Set from the "IntentPrintPhotoAcitivty" extra; when true, the screen returns a result to its
     * caller instead of opening the main menu.
     */
    private boolean printPhotoMode = false;
    private SharedPrefs preferences;

    /**
     * Returns true only when Play services report SUCCESS. For an error the user can resolve, it
     * shows the platform dialog with request code 9000 and leaves the screen open; for any other
     * error it finishes the activity. Both failure paths return false, so the caller skips
     * registration.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        Logger.logDebug("devlog","resultCode: " + resultCode);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, 9000).show();
            } else {
                Logger.logWarning("devlog", "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }

    private void initViews() {
        final float scale = AppUtils.computeScale(this);

        acceptButton = findViewById(R.id.btn_rule_accept);
        acceptButton.getLayoutParams().height = (int) (100 * scale);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = null;
                // Already registered: only the stored terms version is refreshed, which lets
                // SplashActivity's check against 3 pass on the next launch.
                if (preferences.getBoolean("isRegApplication")) {
                    preferences.putString("terms_version", String.valueOf(3));
                    if (!printPhotoMode) {
                        intent = new Intent(RuleActivity.this,
                                MainMenuActivity.class);
                        startActivity(intent);
                    }
                } else {
                    // Returning here skips setResult and finish, so the screen stays behind the
                    // Play services dialog, unless checkPlayServices has already finished it.
                    if (!checkPlayServices()) {
                        Logger.logInfo("devlog","No valid Google Play Services APK found.");
                        return;
                    } else {
                        // These flags are written before the service starts; SplashActivity reads
                        // isFirstRunning together with terms_version to decide whether to show
                        // this screen again.
                        preferences.putBoolean("isFirstRunning", true);
                        preferences.putBoolean("isRegApplication", true);
                        preferences.putBoolean("isGetNotification", true);
                        preferences.putString("terms_version",
                                String.valueOf(3));
                        startService(new Intent(RuleActivity.this, RegistrationIntentService.class));

                        intent = new Intent(RuleActivity.this,
                                MainMenuActivity.class);
                        if (!printPhotoMode) {
                            startActivity(intent);
                        }
                    }
                }
                // Reached on both accepted paths, so a caller in print-photo mode always gets
                // RESULT_OK after acceptance.
                setResult(RESULT_OK);
                finish();
            }
        });

        String ruleText = AppUtils.readRawResource(this, R.raw.terms);

        TextView rule = findViewById(R.id.rule);
        rule.setText(ruleText);

        LinearLayout checkBoxLayout = findViewById(R.id.layout_check_box);
        // The check box row takes the accept button's scaled height (100 * scale), so both rows
        // match.
        checkBoxLayout.getLayoutParams().height = acceptButton
                .getLayoutParams().height;
        final ImageView checkBoxImage = findViewById(R.id.img_check_box);
        checkBoxImage.getLayoutParams().width = (int) (30 * scale);
        checkBoxImage.getLayoutParams().height = (int) (30 * scale);

        checkBoxLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (checkBoxChecked) {
                    checkBoxImage.setImageResource(R.drawable.check_box_off);
                    acceptButton.setEnabled(false);
                    checkBoxChecked = false;
                } else {
                    checkBoxImage.setImageResource(R.drawable.check_box_on);
                    acceptButton.setEnabled(true);
                    checkBoxChecked = true;
                }
            }
        });
    }



    @Override
    public void onBackPressed() {
        // In print-photo mode going back reports RESULT_CANCELED, so the caller can tell refusal
        // from acceptance; otherwise default back handling applies.
        if (printPhotoMode) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rule);
        // Extras are absent when the screen is opened without them, as SplashActivity does;
        // printPhotoMode then stays false.
        if (getIntent().getExtras() != null) {
            printPhotoMode = getIntent().getExtras().getBoolean(
                    "IntentPrintPhotoAcitivty");
        }
        // preferences must exist before initViews, because the accept click listener reads it.
        preferences = new SharedPrefs(this);
        initViews();

        // Receiver for the registration complete broadcast
        registrationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Locale.getDefault().getLanguage().equals("ja");
            }
        };

    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so the receiver is never left registered while
        // the activity is paused.
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(
                        registrationReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(
                        registrationReceiver,
                        new IntentFilter("registrationComplete"));
    }
}
