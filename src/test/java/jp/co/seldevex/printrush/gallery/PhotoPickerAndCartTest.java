/*
 * Robolectric tests for the flat and album photo pickers and for the print cart screen. Each test
 * writes small JPEGs into a temporary folder and registers them in a fake media store, or puts
 * ImageInfo entries straight into the static print cart held by MainMenuActivity. The modification
 * time given to each image sets the newest-first order the pickers show. Helpers tap grid cells by
 * position, read paths and check marks back through the adapters, and read the latest alert
 * dialog. setUp has to run before anything else because the cart, the add-photo dialog flag and
 * the Picasso instance are statics that outlive a test.
 */
package jp.co.seldevex.printrush.gallery;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import jp.co.seldevex.printrush.FakeMediaStore;
import jp.co.seldevex.printrush.R;
import jp.co.seldevex.printrush.TestPhone;
import jp.co.seldevex.printrush.bizlogic.image.ImageInfo;
import jp.co.seldevex.printrush.model.MediaData;
import jp.co.seldevex.printrush.open.MainMenuActivity;
import jp.co.seldevex.printrush.print.PrintPhotoActivity;

/** The photo pickers and the print cart, on small JPEG files in a temp folder. */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickerAndCartTest {
    /**
     * JUnit deletes this folder after each test, so image files never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The fake store is installed before any screen is built, because the pickers query images
        // as they open.
        FakeMediaStore.install();
        // The pickers need storage permission granted before they list anything.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The cart is static. Clearing it makes the counts exact in the tests that fill it, for
        // example 198 added here plus 2 picked gives exactly 200.
        MainMenuActivity.clearPrintCart();
        // A false flag means the first plus tap in the cart shows the add-photo dialog, which
        // cartFirstPlusShowsTheDialogWhoseOkAddsOne relies on.
        MainMenuActivity.addPhotoDialogShown = false;
        TestPhone.resetPicasso();
    }

    // ---- Pickers ----

    @Test
    public void flatPickerShowsNewestFirstPicksUnpicksAndDoneOpensTheCart() throws IOException {
        // The modification times 100, 200 and 300 set the order, not the folder. The grid
        // therefore expects new, mid, old even though mid sits in another folder.
        String old = image("Camera", "old.jpg", 100);
        String mid = image("Shots", "mid.jpg", 200);
        String last = image("Camera", "new.jpg", 300);
        SelectPhotoActivity picker = open(SelectPhotoActivity.class, false);
        AdapterView<?> grid = picker.findViewById(R.id.gridview_photo);
        assertEquals(List.of(last, mid, old), paths(grid));

        // The taps land on positions 0, 2, 1 and 1 again. The second tap on 1 unpicks it, so only
        // cells 0 and 2 stay checked.
        pick(grid, 0, 2, 1, 1);
        assertEquals(List.of(true, false, true), checked(grid));
        // With pick mode off, Done starts the print cart instead of returning a result.
        picker.findViewById(R.id.btn_select_done).performClick();
        Intent next = shadowOf(picker).getNextStartedActivity();
        assertEquals(PrintPhotoActivity.class.getName(), next.getComponent().getClassName());
        // the picks join the cart in grid order; the cart shows the last added first
        assertEquals(List.of(old, last), shown(Robolectric.buildActivity(PrintPhotoActivity.class, next).setup().get()));
    }

    /**
     * Cancel unchecks every cell and hides Done, since nothing is picked any more.
     */
    @Test
    public void cancelClearsThePicks() throws IOException {
        image("Camera", "a.jpg", 1);
        image("Camera", "b.jpg", 2);
        SelectPhotoActivity picker = open(SelectPhotoActivity.class, false);
        AdapterView<?> grid = picker.findViewById(R.id.gridview_photo);
        pick(grid, 0, 1);
        picker.findViewById(R.id.btn_select_cancel).performClick();
        assertEquals(List.of(false, false), checked(grid));
        assertEquals(View.GONE, picker.findViewById(R.id.btn_select_done).getVisibility());
    }

    @Test
    public void startedToPickTheFlatPickerReturnsTheUris() throws IOException {
        image("Camera", "a.jpg", 1);
        String b = image("Camera", "b.jpg", 2);
        // In pick mode Done returns the picked URI instead of opening the cart. Position 0 holds b
        // because its time, 2, is newer than a's.
        SelectPhotoActivity picker = open(SelectPhotoActivity.class, true);
        pick(picker.findViewById(R.id.gridview_photo), 0);
        picker.findViewById(R.id.btn_select_done).performClick();
        assertReturned(picker, b);
    }

    @Test
    public void albumPickerShowsAFolderEachOpensItsPhotosAndBackReturns() throws IOException {
        String a1 = image("Camera", "a1.jpg", 100);
        String b = image("Shots", "b.jpg", 200);
        String a2 = image("Camera", "a2.jpg", 300);
        SelectPhotoAlbumActivity picker = open(SelectPhotoAlbumActivity.class, true);
        AdapterView<?> folders = picker.findViewById(R.id.list_folder_photo);
        // Three images in two buckets give two folder rows, Camera and Shots.
        assertEquals(2, folders.getCount());
        View row = folders.getAdapter().getView(0, null, folders);
        assertEquals("Camera", text(row, R.id.album_title));
        // The count label comes from the plural resource for the two Camera images.
        assertEquals(app.getResources().getQuantityString(R.plurals.album_media_count, 2, 2), text(row, R.id.album_count));

        // album taps folder row 0 and returns the photo grid, which lists that folder newest
        // first: a2 (300), then a1 (100).
        AdapterView<?> grid = album(picker, 0);
        assertEquals(List.of(a2, a1), paths(grid));
        // In the album picker, the back button returns to the folder list rather than finishing
        // the screen.
        picker.findViewById(R.id.btn_about_back).performClick();
        assertEquals(View.VISIBLE, folders.getVisibility());
        assertFalse(picker.isFinishing());

        assertEquals(List.of(b), paths(album(picker, 1)));
        // grid is the same view that album(picker, 1) just refilled, so position 0 is now b.
        pick(grid, 0);
        picker.findViewById(R.id.btn_select_done).performClick();
        assertReturned(picker, b);
    }

    @Test
    public void bothPickersSkipARowWithoutAPath() throws IOException {
        String a = image("Camera", "a.jpg", 1);
        // This row has a bucket and a size but no DATA path, and both pickers must leave it out.
        ContentValues row = new ContentValues();
        row.put("bucket_id", "Camera");
        row.put(MediaStore.MediaColumns.SIZE, 10);
        app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
        for (AdapterView<?> grid : grids()) {
            assertEquals(List.of(a), paths(grid));
        }
    }

    @Test
    public void bothPickersRefuseAFileOver80MiBWithItsMessageAndTakeOneOfExactly80() throws IOException {
        // 80 MiB is 83,886,080 bytes. resize changes only the store's SIZE column, not the file.
        // edge has the newer time, 2, so it sits at position 0 and big at position 1.
        resize(image("Camera", "big.jpg", 1), 80L * 1024 * 1024 + 1);
        resize(image("Camera", "edge.jpg", 2), 80L * 1024 * 1024);
        for (AdapterView<?> grid : grids()) {
            // Resetting first makes assertDialogSays read this picker's dialog and not one left
            // over from the previous pass of the loop.
            ShadowAlertDialog.reset();
            pick(grid, 0, 1);
            assertEquals(List.of(true, false), checked(grid));
            assertDialogSays(app.getString(R.string.msg_image_size_too_large));
        }
    }

    @Test
    public void bothPickersStopAt200WithTheCartYetLetAPickGo() throws IOException {
        // 198 cart entries plus two picks reach the 200 limit. The third pick is refused with the
        // max message, but unpicking still works while the cart is at the limit.
        for (int i = 0; i < 198; i++) {
            add("file:///photo" + i + ".jpg", 1);
        }
        for (String name : new String[] {"a.jpg", "b.jpg", "c.jpg"}) {
            image("Camera", name, 1);
        }
        for (AdapterView<?> grid : grids()) {
            ShadowAlertDialog.reset();
            pick(grid, 0, 1, 2);
            assertEquals(List.of(true, true, false), checked(grid));
            assertDialogSays(app.getResources().getQuantityString(R.plurals.msg_select_photo_max, 200, 200));
            pick(grid, 0);
            assertEquals(List.of(false, true, false), checked(grid));
        }
    }

    // ---- Print cart ----

    @Test
    public void cartAddsTheGivenImagesAndShowsTheLastAddedFirst() throws IOException {
        // old enters the cart with quantity 2 before the screen opens. The two URIs in the intent
        // are then added after it in array order.
        ImageInfo old = add(image("Camera", "old.jpg", 1), 2);
        String a = image("Camera", "a.jpg", 2);
        String b = image("Camera", "b.jpg", 3);
        Intent intent = new Intent(app, PrintPhotoActivity.class).putExtra("image_uri", new String[] {a, b});
        PrintPhotoActivity cart = Robolectric.buildActivity(PrintPhotoActivity.class, intent).setup().get();
        assertEquals(List.of(old.getPath(), a, b), MainMenuActivity.getPrintCart().stream().map(ImageInfo::getPath).toList());
        // The cart list keeps the order of adding, while the screen shows it reversed.
        assertEquals(List.of(b, a, old.getPath()), shown(cart));
    }

    @Test
    public void cartFirstPlusShowsTheDialogWhoseOkAddsOne() throws IOException {
        ImageInfo photo = add(image("Camera", "a.jpg", 1), 2);
        PrintPhotoActivity cart = cart();
        // row builds a fresh view from the adapter on each call, so the quantity text read
        // afterwards is current.
        tap(row(cart, 0).findViewById(R.id.btn_cart_add_photo));
        AlertDialog dialog = assertDialogSays(app.getString(R.string.text_dialog_add_photo));
        // The dialog alone does not change the quantity; only its OK button adds one.
        assertEquals(2, photo.getQuantity());
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("3", text(row(cart, 0), R.id.cart_num_item));
    }

    @Test
    public void cartPreviewTappedOpensLarge() throws IOException {
        add(image("Camera", "a.jpg", 1), 1);
        tap(row(cart(), 0).findViewById(R.id.cart_item_preview));
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview.isShowing());
        // The preview image's parent being the dialog preview layout identifies the dialog as the
        // large preview.
        assertEquals(R.id.layout_dialog_preview, ((View) preview.findViewById(R.id.dialog_preview).getParent()).getId());
    }

    @Test
    public void cartEditModeSelectsAllOrSomeAndDeletesTheSelectedKeepingTheOthersInOrder() throws IOException {
        ImageInfo a = add(image("Camera", "a.jpg", 1), 1);
        add(image("Camera", "b.jpg", 2), 1);
        ImageInfo c = add(image("Camera", "c.jpg", 3), 1);
        add(image("Camera", "d.jpg", 4), 1);
        PrintPhotoActivity cart = cart();
        TextView selectAll = cart.findViewById(R.id.btn_select_all);
        View delete = cart.findViewById(R.id.btn_select_done);
        // In edit mode, select all flips its label to unselect all and shows the delete button. A
        // second tap clears the selection and hides delete again.
        tap(cart.findViewById(R.id.btn_cart_edit));
        tap(selectAll);
        assertEquals(app.getString(R.string.unselect_all), selectAll.getText().toString());
        assertEquals(View.VISIBLE, delete.getVisibility());
        tap(selectAll);
        assertEquals(View.GONE, delete.getVisibility());

        pick(cart.findViewById(R.id.list_cart), 0, 2); // shown as d, c, b, a: d and b
        tap(delete);
        AlertDialog confirm = assertDialogSays(app.getString(R.string.msg_delete_image));
        tap(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        // Deletion keeps the survivors in the cart's original order. The screen still shows them
        // reversed.
        assertEquals(List.of(a, c), MainMenuActivity.getPrintCart());
        assertEquals(List.of(c.getPath(), a.getPath()), shown(cart));
    }

    @Test
    public void cartLeftAndReopenedAfterDeletingInAnEditThatOutlivedAPauseShowsTheRest() throws IOException {
        add(image("Camera", "a.jpg", 1), 1);
        add(image("Camera", "b.jpg", 2), 1);
        ImageInfo c = add(image("Camera", "c.jpg", 3), 1);
        // The controller is kept so that the same screen can be paused and resumed while edit mode
        // is on.
        var controller = Robolectric.buildActivity(PrintPhotoActivity.class).setup();
        tap(controller.get().findViewById(R.id.btn_cart_edit));
        controller.pause().resume();
        // After the pause the list still shows c, b, a, so positions 1 and 2 select b and a for
        // deletion.
        pick(controller.get().findViewById(R.id.list_cart), 1, 2);
        tap(controller.get().findViewById(R.id.btn_select_done));
        tap(assertDialogSays(app.getString(R.string.msg_delete_image)).getButton(DialogInterface.BUTTON_POSITIVE));
        controller.pause().resume();
        // A second pause and resume must rebuild the list from the cart, which now holds only c.
        assertEquals(List.of(c.getPath()), shown(controller.get()));
    }

    @Test
    public void cartRefreshLeavesNoLayoutListenersAndStopsWhenTheScreenCloses() throws IOException {
        // Location permission and GPS are set up before the screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        add(image("Camera", "a.jpg", 1), 1);
        var controller = Robolectric.buildActivity(PrintPhotoActivity.class).setup();
        // Two pause and resume cycles run the refresh more than once. A listener left behind by
        // each refresh would then show up as more than one.
        controller.pause().resume().pause().resume();
        ViewTreeObserver observer = controller.get().findViewById(R.id.list_cart).getViewTreeObserver();
        // Five seconds at the 1 s refresh period lets several refreshes run.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // at most the one that the last refresh added before the next layout
        int listeners = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(observer, "mOnGlobalLayoutListeners"), "size");
        assertTrue(listeners <= 1);
        // Once the screen is destroyed and two more seconds pass, the main queue must be empty, so
        // no refresh may post itself again.
        controller.pause().stop().destroy();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, ((ShadowPausedMessageQueue) Shadow.extract(getMainLooper().getQueue())).internalGetSize());
    }

    @Test
    public void cartDropsAnImageWhoseFileWasDeletedWithItsMessage() throws IOException {
        ImageInfo a = add(image("Camera", "a.jpg", 1), 1);
        ImageInfo b = add(image("Camera", "b.jpg", 2), 1);
        var controller = Robolectric.buildActivity(PrintPhotoActivity.class).setup();
        // The file is deleted after the screen has opened, so the resume that follows is where the
        // loss must be noticed.
        assertTrue(new File(a.getPathToPrint()).delete());
        controller.pause().resume();
        assertDialogSays(app.getString(R.string.msg_picture_deleted));
        assertEquals(List.of(b.getPath()), shown(controller.get()));
    }

    @Test
    public void cartSendWithoutWifiShowsTheNoWifiDialog() throws IOException {
        // A null active network means no connection at all.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        add(image("Camera", "a.jpg", 1), 1);
        PrintPhotoActivity cart = cart();
        tap(cart.findViewById(R.id.btn_select_done));
        assertDialogSays(app.getString(R.string.PhotolusioDeviceNotReachable));
        // Sending without Wi-Fi shows the dialog and starts no other screen.
        assertNull(shadowOf(cart).getNextStartedActivity());
    }

    @Test
    public void cartPlusStopsAt99AndMinusAt0() throws IOException {
        // Setting the flag skips the first-plus dialog, so plus adds one straight away.
        MainMenuActivity.addPhotoDialogShown = true;
        ImageInfo one = add(image("Camera", "one.jpg", 1), 1);
        ImageInfo many = add(image("Camera", "many.jpg", 2), 98);
        PrintPhotoActivity cart = cart();
        // The cart shows many at row 0 and one at row 1. Two pluses take 98 to 99 and then stop;
        // two minuses take 1 to 0 and then stop.
        for (int i = 0; i < 2; i++) {
            tap(row(cart, 0).findViewById(R.id.btn_cart_add_photo));
            tap(row(cart, 1).findViewById(R.id.btn_cart_minus_photo));
        }
        assertEquals(99, many.getQuantity());
        assertEquals(0, one.getQuantity());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void cartTakesImagesUpTo200() throws IOException {
        for (int i = 0; i < 198; i++) {
            add("file:///photo" + i + ".jpg", 1);
        }
        String[] two = {image("Camera", "a.jpg", 1), image("Camera", "b.jpg", 2)};
        // Only create runs, which is enough to add the intent's two images: 198 plus 2 gives 200.
        Robolectric.buildActivity(PrintPhotoActivity.class, new Intent().putExtra("image_uri", two)).create();
        assertEquals(200, MainMenuActivity.getPrintCart().size());
        // Adding one more at the limit leaves the size at 200 and shows the max message.
        Robolectric.buildActivity(PrintPhotoActivity.class, new Intent().putExtra("image_uri", new String[] {two[0]})).create();
        assertEquals(200, MainMenuActivity.getPrintCart().size());
        assertDialogSays(app.getResources().getQuantityString(R.plurals.msg_select_photo_max, 200, 200));
    }

    // ---- Helpers ----

    /** A small JPEG in the folder with its media store row (size from the file); returns its URI. */
    private String image(String folder, String name, long modified) throws IOException {
        File file = new File(tmp.getRoot(), folder + "/" + name);
        file.getParentFile().mkdirs();
        // ImageIO writes a 4 x 3 black JPEG, so the file is a real, decodable image.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // The folder name becomes the row's bucket, and modified sets its place in the
        // newest-first order.
        FakeMediaStore.add(app.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, file, folder, modified, 0);
        // A file URI string is returned, which is the form the tests compare with picker paths and
        // cart paths.
        return Uri.fromFile(file).toString();
    }

    private void resize(String uri, long size) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.SIZE, size);
        // The row is found by its DATA column, the file path taken out of the URI. Only the
        // recorded size changes.
        app.getContentResolver().update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.MediaColumns.DATA + "=?", new String[] {Uri.parse(uri).getPath()});
    }

    private static ImageInfo add(String uri, int quantity) {
        // The entry is built with 0 as its second value and goes into the static cart. The same
        // object is returned, so a test can read its quantity later.
        ImageInfo image = new ImageInfo(uri, 0, quantity);
        MainMenuActivity.addPrintImage(image);
        return image;
    }

    private static <T extends Activity> T open(Class<T> screen, boolean pickMode) {
        // The SelectFromIntentFilter extra chooses between pick mode, which returns a result, and
        // normal mode, which opens the cart.
        return Robolectric.buildActivity(screen, new Intent().putExtra("SelectFromIntentFilter", pickMode)).setup().get();
    }

    private static AdapterView<?> album(Activity picker, int row) {
        // Tapping a folder row opens its photos in the same screen's grid view.
        pick(picker.findViewById(R.id.list_folder_photo), row);
        return picker.findViewById(R.id.gridview_photo);
    }

    /** The flat picker's grid and the album picker's first album. */
    private static List<AdapterView<?>> grids() {
        // Each call opens two new screens, both with pick mode off.
        return List.of(open(SelectPhotoActivity.class, false).findViewById(R.id.gridview_photo),
                album(open(SelectPhotoAlbumActivity.class, false), 0));
    }

    private static void pick(AdapterView<?> view, int... positions) {
        for (int position : positions) {
            // No view and id 0 are passed, so only the position reaches the listener.
            view.performItemClick(null, position, 0);
        }
    }

    private static List<String> paths(AdapterView<?> grid) {
        return IntStream.range(0, grid.getCount()).mapToObj(i -> ((MediaData) grid.getItemAtPosition(i)).path).toList();
    }

    /** Whether each cell shows its check mark. */
    private static List<Boolean> checked(AdapterView<?> grid) {
        // A fresh cell is built for each position, so the check mark reflects the adapter's
        // current state.
        return IntStream.range(0, grid.getCount()).mapToObj(i -> grid.getAdapter().getView(i, null, grid)
                .findViewById(R.id.item_img_check).getVisibility() == View.VISIBLE).toList();
    }

    private static void assertReturned(Activity picker, String uri) {
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(List.of(uri), List.of(shadowOf(picker).getResultIntent().getStringArrayExtra("image_uri")));
        // A picker in pick mode must finish itself and start nothing else.
        assertTrue(picker.isFinishing());
        assertNull(shadowOf(picker).getNextStartedActivity());
    }

    private static PrintPhotoActivity cart() {
        return Robolectric.buildActivity(PrintPhotoActivity.class).setup().get();
    }

    /** Taps, then lets the cart's 500 ms button lock pass (less than its 1 s refresh period). */
    private static void tap(View view) {
        view.performClick();
        // The 600 ms idle also runs any refresh that comes due in that time.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private static View row(PrintPhotoActivity cart, int position) {
        AdapterView<?> list = cart.findViewById(R.id.list_cart);
        return list.getAdapter().getView(position, null, list);
    }

    private static List<String> shown(PrintPhotoActivity cart) {
        AdapterView<?> list = cart.findViewById(R.id.list_cart);
        // Items are read in display order, which for the cart is the reverse of the order of
        // adding.
        return IntStream.range(0, list.getCount()).mapToObj(i -> ((ImageInfo) list.getItemAtPosition(i)).getPath()).toList();
    }

    private static AlertDialog assertDialogSays(String message) {
        // The latest dialog is returned so that callers can press its buttons.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
