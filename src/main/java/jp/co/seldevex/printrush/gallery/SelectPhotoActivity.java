/*
 * Shows the images in the device's media store, newest first, in a grid where the user picks
 * photos to print. onCreate reads whether the screen should return its pick to the caller, wires
 * the buttons and grid in setupViews, and then asks for storage permission. Loading waits for
 * onPermissionGranted, which fills mediaList and builds the adapter over that list, so grid
 * positions index mediaList. Selection state lives in the adapter, and the limit counts it
 * together with the main menu's print cart. The done button either hands the chosen paths back to
 * the caller as a result or starts the print screen with them.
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

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import jp.co.seldevex.printrush.R;
import jp.co.seldevex.printrush.adapter.PhotoSelectAdapter;
import jp.co.seldevex.printrush.model.MediaData;
import jp.co.seldevex.printrush.open.MainMenuActivity;
import jp.co.seldevex.printrush.print.PrintPhotoActivity;
import jp.co.seldevex.printrush.utils.AppUtils;
import jp.co.seldevex.printrush.utils.PermissionActivity;

public class SelectPhotoActivity extends PermissionActivity {
    /**
     * Upper bound on the combined count from getSelectedCount; the album screen reads this same
     * constant, so changing it changes both screens.
     */
    public static final int MAX_SELECTION = 200;

    private PhotoSelectAdapter adapter;
    private ArrayList<MediaData> mediaList;
    private Button cancelButton;
    private Button doneButton;
    /**
     * Set from the SelectFromIntentFilter extra; when true, the done button returns a result
     * instead of opening the print screen.
     */
    private boolean fromIntentFilter = false;
    private GridView photoGrid;

    // Selections on this screen plus those already held by the main menu
    private int getSelectedCount() {
        int hybridCount = 0;
        // adapter stays null until images load, so before then only the cart is counted.
        if (adapter != null) hybridCount = adapter.getSelectedCount();
        hybridCount += MainMenuActivity.getPrintCart().size();
        return hybridCount;
    }

    private void setupViews() {
        float scale = AppUtils.computeScale(this);

        ImageView btnBack = findViewById(R.id.btn_about_back);
        ViewGroup.LayoutParams backParams = btnBack.getLayoutParams();
        // The square back button's side is twice d5 plus 40, then scaled; for example, d5 = 10 and
        // scale = 1.5 give (20 + 40) * 1.5 = 90.
        float backDim = this.getResources().getDimension(R.dimen.d5) * 2 + 40;
        backParams.width = (int) (backDim * scale);
        backParams.height = (int) (backDim * scale);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        cancelButton = findViewById(R.id.btn_select_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing touches only this screen's selections while the cart count remains, so
                // the done button can stay visible afterwards.
                adapter.clearSelection();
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
                // Positions index mediaList because the adapter was built over that same list;
                // uris follows the order getSelectedPositions returns, so positions [3, 0] give
                // uris[0] = path of item 3.
                ArrayList<Integer> selectedItems = adapter.getSelectedPositions();

                // Build array of selected URI
                String[] uris = new String[selectedItems.size()];
                for (int k = 0; k < selectedItems.size(); k++) {
                    uris[k] = mediaList.get(selectedItems.get(k)).path;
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
                    Intent intent = new Intent(SelectPhotoActivity.this, PrintPhotoActivity.class);
                    intent.putExtra("image_uri", uris);
                    startActivity(intent);
                }
            }
        });
        // This runs before any adapter exists, so at startup the button shows only when the cart
        // already holds items.
        updateDoneButton();

        photoGrid = findViewById(R.id.gridview_photo);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Deselecting is always allowed; only adding a photo is checked against the limit
                // and the size bound.
                if (!adapter.isSelected(position)) {
                    // Example: with 150 items in the cart and 50 selected here, the count is 200,
                    // so a further tap shows the limit dialog and selects nothing.
                    if(getSelectedCount() >= MAX_SELECTION) {
                        String msg = getResources().getQuantityString(R.plurals.msg_select_photo_max, MAX_SELECTION, MAX_SELECTION);
                        AppUtils.showMessageDialog(SelectPhotoActivity.this, msg);
                    }
                    else if(mediaList.get(position).size <= 83886080L) {
                        adapter.toggleSelection(position);
                    }
                    else {
                        AppUtils.showMessageDialog(SelectPhotoActivity.this, getResources().getString(R.string.msg_image_size_too_large));
                    }
                }
                else{
                    adapter.toggleSelection(position);
                }

                // Cancel reflects only this screen's selections, while done also counts the cart.
                if (adapter.getSelectedCount() > 0) {
                    cancelButton.setVisibility(View.VISIBLE);
                }
                else {
                    cancelButton.setVisibility(View.GONE);
                }
                updateDoneButton();
            }
        });
    }

    private void loadImages() {
        // DATA supplies the file path from which the stored URI string is built; unlike the album
        // screen, rows are not filtered on size here.
        final String[] columns = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.ORIENTATION,
                MediaStore.Images.Media.SIZE };

        ContentResolver cr = getContentResolver();
        // Rows come newest modified first, which is the order the grid shows.
        Cursor imagecursor = cr.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                columns, null, null, MediaStore.Images.Media.DATE_MODIFIED + " DESC");

        // A null or empty cursor leaves mediaList and adapter null, so the grid stays empty.
        if (imagecursor != null && imagecursor.getCount() > 0) {
            mediaList = new ArrayList<>();
            while (imagecursor.moveToNext()) {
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
                // Rows without a path are skipped.
                if (path == null) continue;

                File file = new File(path);
                Uri uri = Uri.fromFile(file);
                try {
                    // The file URI string goes through URLEncoder and then Uri.decode, and that
                    // result is what the done button sends; an item is added only if this step
                    // does not throw.
                    mediaData.path = Uri.decode(URLEncoder.encode(uri.toString(), "utf-8"));
                    mediaList.add(mediaData);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            imagecursor.close();

            adapter = new PhotoSelectAdapter(SelectPhotoActivity.this, mediaList);
            photoGrid.setAdapter(adapter);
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
        // Nothing queries the media store until this callback runs, so the grid stays empty until
        // then.
        loadImages();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_photo);

        fromIntentFilter = getIntent().getBooleanExtra("SelectFromIntentFilter", false);

        // Views are wired before the permission request so that photoGrid and doneButton exist if
        // loading starts right away.
        setupViews();

        String[] permSets = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        requestPermissionsIfNeeded(permSets);
    }
}
