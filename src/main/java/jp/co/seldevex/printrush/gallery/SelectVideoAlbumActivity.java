/*
 * Lets the user pick a video from the device's external storage. onCreate asks for write-storage
 * permission, and onPermissionGranted then runs loadVideoAlbums. That method queries MediaStore
 * videos, newest modified first, and groups those whose duration can be read into one Album per
 * folder bucket, shown as a list. Tapping an album replaces the list with a grid of its videos,
 * and tapping a video opens PreviewVideoActivity with that file's path. showingAlbums tracks which
 * view is visible, so Back returns from the grid to the list before it leaves the screen.
 */
package jp.co.seldevex.printrush.gallery;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;

import jp.co.seldevex.printrush.R;
import jp.co.seldevex.printrush.adapter.AlbumListAdapter;
import jp.co.seldevex.printrush.adapter.VideoSelectAdapter;
import jp.co.seldevex.printrush.model.Album;
import jp.co.seldevex.printrush.model.MediaData;
import jp.co.seldevex.printrush.utils.AppUtils;
import jp.co.seldevex.printrush.utils.Logger;
import jp.co.seldevex.printrush.utils.PermissionActivity;

public class SelectVideoAlbumActivity extends PermissionActivity {

    private GridView gridVideo;
    private ListView folderList;
    private ArrayList<Album> albums;
    /**
     * True while the folder list is shown and false while the video grid is shown; onBackPressed
     * uses it to decide between closing and going back to the list.
     */
    boolean showingAlbums = true;
    /**
     * The media list of the album currently shown in the grid; the grid click listener indexes
     * into it by position, so it must be set before the grid becomes visible.
     */
    private ArrayList<MediaData> videoList;

    /**
     * Set in onCreate from the "SelectFromIntentFilter" extra; when true, the preview is started
     * for a result so the chosen video can be passed back to the caller.
     */
    private boolean fromIntentFilter=false;

    /**
     * Builds a new adapter on every call, so the grid always reflects the album just tapped.
     */
    private void showVideoGrid(ArrayList<MediaData> videos) {
        this.videoList = videos;
        folderList.setVisibility(View.GONE);
        gridVideo.setVisibility(View.VISIBLE);
        VideoSelectAdapter videoSelectAdapter = new VideoSelectAdapter(
                SelectVideoAlbumActivity.this, videoList);
        gridVideo.setAdapter(videoSelectAdapter);
        showingAlbums = false;
    }

    /**
     * The folder list keeps the adapter set by loadVideoAlbums, so switching back needs only a
     * visibility change.
     */
    private void showAlbumList() {
        gridVideo.setVisibility(View.GONE);
        folderList.setVisibility(View.VISIBLE);
        showingAlbums = true;
    }

    private void initViews() {

        float scale = AppUtils.computeScale(this);
        ImageView btnBack = findViewById(R.id.btn_about_back);
        // The side is twice the d5 dimension plus 40 pixels, times the scale; for example, d5 = 10
        // px and scale 1.5 give (20 + 40) * 1.5 = 90 px.
        btnBack.getLayoutParams().width = (int) ((getResources().getDimension(R.dimen.d5)*2+40) * scale);
        btnBack.getLayoutParams().height = (int) ((getResources().getDimension(R.dimen.d5) * 2 + 40) * scale);

        btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Going through onBackPressed means that from the grid the button returns to the
                // album list instead of closing the screen.
                onBackPressed();
            }
        });
        gridVideo = findViewById(R.id.gridview_video);
        gridVideo.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                System.gc();
                Intent intent = new Intent(SelectVideoAlbumActivity.this,
                        PreviewVideoActivity.class);
                intent.putExtra("video_select_path", videoList.get(position).path);

                if (fromIntentFilter) {
                    intent.putExtra("SelectFromIntentFilter",true);
                    // Request code 500 must match the check in onActivityResult, or the preview's
                    // result is not forwarded.
                    startActivityForResult(intent, 500);
                } else startActivity(intent);
            }

        });

        folderList = findViewById(R.id.list_folder_photo);
        folderList.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The position lines up with albums because the list adapter is built from that
                // same list.
                showVideoGrid(albums.get(position).getMediaList());
            }
        });
    }

    /**
     * Load all Video albums from the device.
     */
    private void loadVideoAlbums() {
        // bucketIds runs parallel to albums: entry i holds the bucket ID of album i, and the two
        // lists are only ever appended together.
        albums = new ArrayList<Album>();
        ArrayList<String> bucketIds = new ArrayList<String>();
        String[] projection = new String[] { MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Video.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Video.Media.DURATION };
        Cursor cursor = getContentResolver()
                .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        projection, null, null,
                        MediaStore.Video.Media.DATE_MODIFIED + " DESC");
        // A null cursor does nothing; an empty one is closed without setting any adapter.
        if (cursor != null && cursor.getCount() > 0) {

            // Rows arrive newest modified first, so each album is created from its most recently
            // modified video, and albums are listed in the order of their newest video.
            while (cursor.moveToNext()) {
                String bucketId = cursor.getString(cursor
                        .getColumnIndex(MediaStore.Video.Media.BUCKET_ID));
                if (!bucketIds.contains(bucketId)) {
                    // If bucket(folder) not loaded, add it in albums list
                    Album album = new Album(Album.Type.VIDEO);
                    album.setTitle(cursor
                            .getString(cursor
                                    .getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)));
                    MediaData media = new MediaData();
                    media.id = cursor.getInt(cursor
                            .getColumnIndex(MediaStore.Video.Media._ID));
                    media.path = cursor
                            .getString(cursor
                                    .getColumnIndex(MediaStore.Video.Media.DATA));
                    // Check if selected file is video
                    if (media.path != null && (media.path.endsWith(".mp4") || media.path.endsWith(".m4v") || media.path.endsWith(".3gp"))){
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(media.path);
                            // The duration comes back as a millisecond string; a missing or
                            // non-numeric value makes parseInt throw NumberFormatException, which
                            // the RuntimeException handler catches, so the file is dropped.
                            media.duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                            album.addMedia(media);
                            // The bucket is registered only after its first readable video
                            // succeeds; if that video fails, the bucket stays unregistered and the
                            // next video from it takes this branch again.
                            bucketIds.add(bucketId);
                            albums.add(album);
                        } catch(RuntimeException e) {
                            Logger.logInfo("devlog", "MediaMetadataRetriever.setDataSource() failed. maybe invalid movie file.");
                            // continue still runs the finally block, so the retriever is released
                            // on the failure path as well.
                            continue;
                        } finally {
                            try {
                                retriever.release();
                            } catch (IOException e) {
                                Logger.logError("devlog", "releasing the video failed", e);
                            }
                        }
                    }
                } else {
                    MediaData media = new MediaData();
                    media.id = cursor.getInt(cursor
                            .getColumnIndex(MediaStore.Video.Media._ID));
                    media.path = cursor
                            .getString(cursor
                                    .getColumnIndex(MediaStore.Video.Media.DATA));
                    // Check if selected file is video
                    if (media.path != null && (media.path.endsWith(".mp4") || media.path.endsWith(".m4v") || media.path.endsWith(".3gp"))){
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(media.path);
                            media.duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                            // indexOf finds the matching album through the parallel bucketIds
                            // list.
                            albums.get(bucketIds.indexOf(bucketId)).addMedia(media); // Add media to album
                        } catch(RuntimeException e) {
                            Logger.logInfo("devlog", "MediaMetadataRetriever.setDataSource() failed. maybe invalid movie file.");
                            continue;
                        } finally {
                            try {
                                retriever.release();
                            } catch (IOException e) {
                                Logger.logError("devlog", "releasing the video failed", e);
                            }
                        }
                    }
                }
            }
            // The adapter is set whenever there was at least one row, even if every file was
            // filtered out and albums is empty.
            cursor.close();
            // Update the list
            folderList.setAdapter(new AlbumListAdapter(this, albums));
        } else if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    protected void onPermissionGranted() {
        Logger.logDebug("devlog", "grant permission");
        // Resets the flag without changing view visibility, so Back behaves as if the album list
        // is showing.
        loadVideoAlbums();
        showingAlbums = true;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only an OK result from the preview is passed on to this activity's caller, which then
        // finishes; any other result keeps the user on this screen.
        if  ((requestCode == 500) && (resultCode ==  RESULT_OK)) {
            setResult(RESULT_OK, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onBackPressed() {
        if (showingAlbums) {
            super.onBackPressed();
        } else {
            showAlbumList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_video_album);
        // Read here, but used only when a video is tapped.
        this.fromIntentFilter = getIntent().getBooleanExtra("SelectFromIntentFilter", false);
        initViews();
        Logger.logDebug("devlog", "request permission");
        requestPermissionsIfNeeded(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
    }

    @Override
    protected void onResume() {
        Logger.logDebug("devlog", "onResume");
        super.onResume();
    }
}
