/*
 * An upload progress screen registers itself as PrintRush's upload listener in onStart, resumes
 * the upload and cancels it in onStop, so the upload runs only while the screen is visible.
 * Progress callbacks fill a bar and an "n/max" label. On finish the screen swaps the progress
 * layout for a done layout and stops keeping the screen on. Upload errors show a dialog whose OK
 * button goes back, as do the back and done buttons.
 */
package jp.co.seldevex.printrush.print;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.seldevex.printrush.R;
import jp.co.seldevex.printrush.utils.AppUtils;
import jp.co.seldevex.printrush.utils.Logger;

public class SendPrintRushActivity extends Activity implements PrintRush.UploadListener {

    private ProgressBar progressBar;
    private RelativeLayout finishLayout;
    private RelativeLayout progressLayout;
    private Button doneButton;

    private PrintRush printRush;
    private TextView progressText;

    private void initViews() {
        final float scale = AppUtils.computeScale(this);

        ImageView backButton = findViewById(R.id.btn_about_back);
        // The back button is square: twice the d5 dimension plus 40, times the scale. For example,
        // d5 of 10 px and a scale of 1.5 give (20 + 40) * 1.5 = 90 px.
        backButton.getLayoutParams().width = (int) ((2 * getResources()
                .getDimension(R.dimen.d5) + 40) * scale);
        backButton.getLayoutParams().height = (int) ((2 * getResources()
                .getDimension(R.dimen.d5) + 40) * scale);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        progressBar = findViewById(R.id.print_progress);
        progressBar.getLayoutParams().height = (int) (70 * scale);
        progressBar.setProgress(0);

        progressLayout = findViewById(R.id.layout_progress);
        finishLayout = findViewById(R.id.layout_finish);
        ImageView finishImg = findViewById(R.id.img_done);
        finishImg.getLayoutParams().width = (int) (320 * scale);
        finishImg.getLayoutParams().height = (int) (320 * scale);

        progressText = findViewById(R.id.num_progress);

        doneButton = findViewById(R.id.btn_print_done);
        doneButton.getLayoutParams().height = (int) (100 * scale);
        doneButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onUploadFinished() {
        progressLayout.setVisibility(View.GONE);
        finishLayout.setVisibility(View.VISIBLE);
        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        });
    }

    @Override
    public void onUploadError(int error_code) {
        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();

            }
        };
        // error_code is resolved with getString, so it must be a string resource id; the dialog's
        // OK button leaves through onBackPressed.
        AppUtils.showTitledOkDialog(this, "Error", getResources().getString(error_code), click);
    }

    @Override
    public void onProgress(int progress) {
        progressBar.setProgress(progress);
        // The label shows the count sent in this run over the bar's max, for example "2/3".
        progressText.setText(progress + "/" + progressBar.getMax());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on during the upload; onUploadFinished clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_send_print_rush);
        initViews();
    }

    /**
     * Registers as upload listener and resumes the upload
     */
    @Override
    protected void onStart() {
        super.onStart();
        Logger.logDebug("devlog","sendUploadStart");

        printRush = PrintRush.getInstance(this);
        printRush.setUploadListener(this);

        // Max is the number of images still to send, because sent ones were removed from the list.
        // For example, 5 images stopped after 2 resume with max 3, and the count restarts at 0
        // once the new run begins. Until the first progress callback, the bar shows the previous
        // run's count.
        progressBar.setProgress(printRush.getUploadedCount());
        progressBar.setMax(printRush.getImageCount());

        printRush.resumeUpload();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping the screen cancels the upload after the current image; the next onStart resumes
        // with the images that remain.
        printRush.cancel();
    }
}
