/*
 * Shows an about screen with the app name, the normalized version from the package info, and the
 * text of the raw about_viewer resource. It also sizes a back button that closes the screen.
 */
package jp.co.seldevex.printrush.menu;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.co.seldevex.printrush.R;
import jp.co.seldevex.printrush.utils.AppUtils;

public class AboutActivity extends Activity {
    private void showAppInfo() {
        float scale = AppUtils.computeScale(this);
        ImageView btnBack = findViewById(R.id.btn_about_back);
        btnBack.getLayoutParams().width = (int) ((getResources().getDimension(R.dimen.d5)*2+40) * scale);
        // Same sizing as the gallery back button: (2 × d5 + 40) × scale pixels on each side.
        btnBack.getLayoutParams().height = (int) ((getResources().getDimension(R.dimen.d5)*2+40) * scale);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        PackageManager pm = getPackageManager();
        PackageInfo pInfo = null;

        try {
            // Looking up the app's own package should succeed; if it fails, pInfo stays null and
            // the text view is left with its layout content.
            pInfo = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        if (pInfo != null) {
            String version = AppUtils.normalizeVersion(pInfo.versionName);
            // The version line comes first, followed by the raw resource text on the next line.
            String aboutStr = getResources().getString(R.string.app_name) + " Ver." + version + "\n" + AppUtils.readRawResource(this, R.raw.about_viewer);
            TextView aboutView = findViewById(R.id.about_text);
            aboutView.setText(aboutStr);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        showAppInfo();
    }
}
