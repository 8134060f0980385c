/*
 * Lists the device's videos, newest first, in a grid and opens a preview of the tapped one.
 * Loading waits for onPermissionGranted, and loadVideos keeps only rows whose path has one of
 * three extensions and whose duration can be read from the file, so grid positions index
 * videoList. When the screen was opened with SelectFromIntentFilter, it passes the flag on to the
 * preview and starts it for a result. A successful result is then handed back to this screen's own
 * caller before the screen finishes.
 */
package jp.co.seldevex.printrush.gallery;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;

import jp.co.seldevex.printrush.R;
import jp.co.seldevex.printrush.adapter.VideoSelectAdapter;
import jp.co.seldevex.printrush.model.MediaData;
import jp.co.seldevex.printrush.utils.AppUtils;
import jp.co.seldevex.printrush.utils.Logger;
import jp.co.seldevex.printrush.utils.PermissionActivity;

public class SelectVideoActivity extends PermissionActivity {
    /**
     * Set from the SelectFromIntentFilter extra; decides whether the preview is started for a
     * result.
     */
    private boolean fromIntentFilter = false;

    private GridView videoGrid;
    private ArrayList<MediaData> videoList;

    private void setupViews() {
        float scale = AppUtils.computeScale(this);

        ImageView btnBack = findViewById(R.id.btn_about_back);
        ViewGroup.LayoutParams backParams = btnBack.getLayoutParams();
        float backDim = this.getResources().getDimension(R.dimen.d5) * 2 + 40;
        backParams.width = (int) (backDim * scale);
        backParams.height = (int) (backDim * scale);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        videoGrid = findViewById(R.id.gridview_video);
        videoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                System.gc();
                Intent intent = new Intent(SelectVideoActivity.this, PreviewVideoActivity.class);
                // The tapped position indexes videoList, the list the adapter was built over, and
                // the preview receives the raw file path from DATA.
                intent.putExtra("video_select_path", videoList.get(position).path);
                if(fromIntentFilter) {
                    intent.putExtra("SelectFromIntentFilter", true);
                    // Request code 500 is what onActivityResult matches to forward the preview's
                    // result.
                    startActivityForResult(intent, 500);
                }
                else
                    startActivity(intent);
            }
        });
    }

    private void loadVideos() {
        final String[] columns = {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION };

        ContentResolver cr = getContentResolver();
        Cursor videocursor = cr.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");

        if (videocursor != null && videocursor.getCount() > 0) {
            // Column indexes are resolved once before the loop; getColumnIndexOrThrow throws
            // instead of returning -1 when a column is absent.
            int vidsIdColumn = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
            int vidsDataColumn = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            int vidsDurationColumn = videocursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION);

            videoList = new ArrayList<>();
            while (videocursor.moveToNext()) {
                MediaData media = new MediaData();
                media.id = videocursor.getInt(vidsIdColumn);
                media.path = videocursor.getString(vidsDataColumn);

                // Only paths ending in these lower-case extensions are listed; endsWith is
                // case-sensitive, so ".MP4" is skipped, and so is a row without a path.
                if(media.path == null || !media.path.endsWith(".mp4") && !media.path.endsWith(".m4v") && !media.path.endsWith(".3gp")) continue;

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(media.path);
                    // extractMetadata returns the duration as a string of milliseconds; a null or
                    // non-numeric value makes parseInt throw NumberFormatException, a
                    // RuntimeException caught below.
                    media.duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                } catch (RuntimeException e) {
                    // An unreadable video, or one without a duration, is left out.
                    Logger.logInfo("devlog", "MediaMetadataRetriever.setDataSource() failed. maybe invalid movie file.");
                    continue;
                } finally {
                    try {
                        // release sits in finally, so the retriever is freed both when the video
                        // is kept and when the catch skips it with continue.
                        retriever.release();
                    } catch (IOException e) {
                        Logger.logError("devlog", "releasing the video failed", e);
                    }
                }

                videoList.add(media);
            }
            videocursor.close();
            // The adapter is set only when rows exist; a null or empty cursor leaves the grid
            // empty.
            videoGrid.setAdapter(new VideoSelectAdapter(SelectVideoActivity.this, videoList));
        } else if (videocursor != null) {
            videocursor.close();
        }

    }

    // -----------------------
    // Permission
    // -----------------------
    @Override
    protected void onPermissionGranted() {
        loadVideos();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from request 500 is forwarded: the preview's data intent becomes this
        // screen's result, and finishing returns it to whoever started this screen.
        if(requestCode == 500 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
        else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_video);
        fromIntentFilter = getIntent().getBooleanExtra("SelectFromIntentFilter", false);
        // Views are wired before the permission request so videoGrid exists if loading starts
        // right away.
        setupViews();
        requestPermissionsIfNeeded(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }
}
