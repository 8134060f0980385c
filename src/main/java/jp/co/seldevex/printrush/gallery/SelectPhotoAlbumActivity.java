/*
 * Lets the user pick photos to print by first choosing an album, built by grouping media-store
 * images by bucket id, and then selecting within that album's grid. The screen has two states,
 * tracked by atAlbumList: the folder list, and the photo grid opened by showPhotos. Back from the
 * grid returns to the list through showAlbumList instead of leaving the screen. Each album opened
 * gets a fresh PhotoSelectAdapter, and the selection limit counts that adapter's picks plus the
 * main menu's print cart. Loading waits for onPermissionGranted, and the done button either
 * returns the chosen paths to the caller or opens the print screen.
 */
package jp.co.seldevex.printrush.gallery;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.co.seldevex.printrush.R;
import jp.co.seldevex.printrush.adapter.AlbumListAdapter;
import jp.co.seldevex.printrush.adapter.PhotoSelectAdapter;
import jp.co.seldevex.printrush.model.Album;
import jp.co.seldevex.printrush.model.MediaData;
import jp.co.seldevex.printrush.open.MainMenuActivity;
import jp.co.seldevex.printrush.print.PrintPhotoActivity;
import jp.co.seldevex.printrush.utils.AppUtils;
import jp.co.seldevex.printrush.utils.PermissionActivity;

public class SelectPhotoAlbumActivity extends PermissionActivity {

    /**
     * loadAlbums appends to this list and to its local idList in the same step, so a bucket's
     * index in idList is its album's index here.
     */
    private ArrayList<Album> albums;
    /**
     * Media of the album currently shown; grid positions index this list.
     */
    private ArrayList<MediaData> photoList;
    /**
     * Only showPhotos assigns this, and returning to the list does not clear it, so
     * getSelectedCount keeps counting the last album's picks until another album is opened.
     */
    private PhotoSelectAdapter photoAdapter;

    private ListView folderList;
    private GridView photoGrid;
    private Button cancelButton;
    private Button doneButton;

    /**
     * True while the folder list is showing; onBackPressed uses it to choose between leaving the
     * screen and going back to the list.
     */
    private boolean atAlbumList = true;
    private boolean fromIntentFilter = false;

    private void showPhotos(ArrayList<MediaData> photos) {
        photoList = photos;

        folderList.setVisibility(View.GONE);
        RelativeLayout layoutPhoto = findViewById(R.id.layout_photo);
        layoutPhoto.setVisibility(View.VISIBLE);

        // A new adapter is built on every call, so any selection held by the previous adapter is
        // no longer used by this screen.
        photoAdapter = new PhotoSelectAdapter(this, photoList);
        photoGrid.setAdapter(photoAdapter);

        atAlbumList = false;

        // Done is recomputed here because showAlbumList hid it when the list was shown.
        updateDoneButton();
    }

    private void showAlbumList() {
        RelativeLayout layoutPhoto = findViewById(R.id.layout_photo);
        layoutPhoto.setVisibility(View.GONE);
        folderList.setVisibility(View.VISIBLE);
        // Both buttons are hidden on the list whatever the counts are; showPhotos recomputes done
        // when a grid is shown again.
        cancelButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
        atAlbumList = true;
    }

    // Selections on this screen plus those already held by the main menu
    private int getSelectedCount() {
        int hybridCount = 0;
        if (photoAdapter != null) hybridCount = photoAdapter.getSelectedCount();
        hybridCount += MainMenuActivity.getPrintCart().size();
        return hybridCount;
    }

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
                // Routed through onBackPressed so the on-screen arrow and the system back key both
                // step from the grid to the list first.
                onBackPressed();
            }
        });

        cancelButton = findViewById(R.id.btn_select_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing affects only the current album's adapter, so a non-empty cart can keep
                // done visible.
                photoAdapter.clearSelection();
                cancelButton.setVisibility(View.GONE);
                updateDoneButton();
            }
        });

        doneButton = findViewById(R.id.btn_select_done);
        ViewGroup.LayoutParams doneParams = doneButton.getLayoutParams();
        doneParams.height = (int) (100 * scale);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Positions index photoList, the album currently shown, in the order
                // getSelectedPositions returns.
                ArrayList<Integer> selectedItems = photoAdapter.getSelectedPositions();

                // Build array of selected URI
                String[] uris = new String[selectedItems.size()];
                for (int k = 0; k < selectedItems.size(); k++) {
                    uris[k] = photoList.get(selectedItems.get(k)).path;
                }

                if(fromIntentFilter) {
                    // The caller's own intent is reused, so its extras come back together with
                    // image_uri.
                    Intent resultIntent = getIntent();
                    resultIntent.putExtra("image_uri", uris);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
                else {
                    Intent intent = new Intent(SelectPhotoAlbumActivity.this, PrintPhotoActivity.class);
                    intent.putExtra("image_uri", uris);
                    startActivity(intent);
                }
            }
        });

        photoGrid = findViewById(R.id.gridview_photo);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same rules as the all-photos screen: only adding is checked, against
                // SelectPhotoActivity.MAX_SELECTION including the cart, and against the
                // 83886080-byte size bound.
                if (!photoAdapter.isSelected(position)) {
                    if (getSelectedCount() >= SelectPhotoActivity.MAX_SELECTION) {
                        String msg = getResources().getQuantityString(R.plurals.msg_select_photo_max, SelectPhotoActivity.MAX_SELECTION, SelectPhotoActivity.MAX_SELECTION);
                        AppUtils.showMessageDialog(SelectPhotoAlbumActivity.this, msg);
                    } else if (photoList.get(position).size <= 83886080L) {
                        photoAdapter.toggleSelection(position);
                    } else {
                        AppUtils.showMessageDialog(SelectPhotoAlbumActivity.this, getResources().getString(R.string.msg_image_size_too_large));
                    }
                }
                else{
                    photoAdapter.toggleSelection(position);
                }

                // Cancel reflects only this album's picks, while done also counts the cart.
                if (photoAdapter.getSelectedCount() > 0) {
                    cancelButton.setVisibility(View.VISIBLE);
                } else {
                    cancelButton.setVisibility(View.GONE);
                }
                updateDoneButton();
            }
        });

        folderList = findViewById(R.id.list_folder_photo);
        folderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions match albums because AlbumListAdapter is built over that same
                // list.
                showPhotos(albums.get(position).getMediaList());
            }
        });
    }

    private void loadAlbums() {
        albums = new ArrayList<>();
        ArrayList<String> idList = new ArrayList<>();
        final String[] columns = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_ID,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.SIZE };

        ContentResolver cr = getContentResolver();
        // Rows come newest modified first, so each album's media keep that order.
        Cursor imagecursor = cr.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");

        if (imagecursor != null && imagecursor.getCount() > 0) {
            while (imagecursor.moveToNext()) {
                String bucketId = imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID));
                Album album;
                // The first row of a bucket that passes the checks below creates its album; a
                // skipped row leaves the bucket unregistered, so a later row of the same bucket
                // can still create it. Example: bucket A rows of size 0 and then size 500 give one
                // album A holding only the second row.
                if (!idList.contains(bucketId)) {
                    album = new Album(Album.Type.IMAGE);
                    album.setTitle(imagecursor.getString(imagecursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)));

                    MediaData mediaData = new MediaData();
                    mediaData.id = (imagecursor.getInt(imagecursor
                            .getColumnIndex(MediaStore.Images.Media._ID)));
                    mediaData.orientation = (imagecursor.getInt(imagecursor
                            .getColumnIndex(MediaStore.Images.Media.ORIENTATION)));
                    mediaData.size = (imagecursor.getLong(imagecursor
                            .getColumnIndex(MediaStore.Images.Media.SIZE)));
                    String path =
                            imagecursor.getString(imagecursor
                                    .getColumnIndex(MediaStore.Images.Media.DATA));
                    if (path == null) continue;
                    File file = new File(path);

                    // Rows with a recorded size of zero, or whose file reports length 0, are
                    // skipped; File.length also returns 0 for a missing file, so such rows drop
                    // out here.
                    if (mediaData.size == 0 || file.length() == 0) continue;

                    Uri uri = Uri.fromFile(file);
                    try {
                        mediaData.path = Uri.decode(URLEncoder.encode(uri.toString(), "utf-8"));
                        album.addMedia(mediaData);
                        // Album and bucket id are appended together only after the path is built,
                        // which keeps idList and albums index-aligned; with rows newest first,
                        // albums are ordered by their newest kept photo.
                        albums.add(album);
                        idList.add(bucketId);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    MediaData mediaData = new MediaData();
                    mediaData.id = (imagecursor.getInt(imagecursor
                            .getColumnIndex(MediaStore.Images.Media._ID)));
                    mediaData.orientation = (imagecursor.getInt(imagecursor
                            .getColumnIndex(MediaStore.Images.Media.ORIENTATION)));
                    mediaData.size = (imagecursor.getLong(imagecursor
                            .getColumnIndex(MediaStore.Images.Media.SIZE)));
                    String path =
                            imagecursor.getString(imagecursor
                                    .getColumnIndex(MediaStore.Images.Media.DATA));
                    if (path == null) continue;
                    File file = new File(path);

                    if (mediaData.size == 0 || file.length() == 0) continue;

                    Uri uri = Uri.fromFile(file);

                    try {
                        mediaData.path = Uri.decode(URLEncoder.encode(uri.toString(), "utf-8"));
                        // indexOf finds the album created earlier for this bucket, at the same
                        // index in albums.
                        int position = idList.indexOf(bucketId);
                        albums.get(position).addMedia(mediaData);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }
            imagecursor.close();
            // The adapter is set only when rows exist; a null or empty cursor leaves the folder
            // list empty.
            folderList.setAdapter(new AlbumListAdapter(SelectPhotoAlbumActivity.this, albums));
        } else if (imagecursor != null) {
            imagecursor.close();
        }

    }

    private void updateDoneButton() {
        doneButton.setVisibility(getSelectedCount() > 0 ? View.VISIBLE : View.GONE);
    }

    // -----------------------
    // Permission
    // -----------------------
    @Override
    protected void onPermissionGranted() {
        loadAlbums();
        // The screen starts on the folder list once albums are loaded.
        atAlbumList = true;
    }

    @Override
    public void onBackPressed() {
        // From the grid, back returns to the list instead of closing the activity.
        if (atAlbumList) {
            super.onBackPressed();
        }
        else{
            showAlbumList();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_photo_album);

        fromIntentFilter = getIntent().getBooleanExtra("SelectFromIntentFilter", false);

        // Views are wired before the permission request so folderList and the buttons exist if
        // loading starts right away.
        setupViews();

        String[] permSets = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        requestPermissionsIfNeeded(permSets);
    }
}
