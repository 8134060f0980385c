/*
 * Robolectric tests that pick a video, play and trim it in the preview, and cut frames from it
 * into the print cart or into a result for the caller. Native graphics gives bitmaps real pixels,
 * so each test frame carries its time as a red level that is read back from image views and from
 * the saved JPEG. Every test first creates empty files under external storage's DCIM folder and
 * registers metadata, frames and media store rows for them. It then drives the screens with
 * clicks, hand-built touch sequences and short idles of the main looper. setUp resets the static
 * cart and both Picasso instances and makes background tasks run inline.
 */
package jp.co.seldevex.printrush.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.co.seldevex.printrush.FakeMediaStore;
import jp.co.seldevex.printrush.R;
import jp.co.seldevex.printrush.TestPhone;
import jp.co.seldevex.printrush.adapter.HorizontalListView;
import jp.co.seldevex.printrush.adapter.VideoSelectAdapter;
import jp.co.seldevex.printrush.bizlogic.image.ImageInfo;
import jp.co.seldevex.printrush.model.MediaData;
import jp.co.seldevex.printrush.open.MainMenuActivity;
import jp.co.seldevex.printrush.print.PrintPhotoActivity;
import jp.co.seldevex.printrush.utils.AppUtils;

/**
 * Pick a video, preview and trim it, cut frames from it into the print cart. The
 * media store is a table of video files whose metadata and frames the retriever shadow serves.
 * The default screen is 320 x 470 px, so the trim track is 300 px wide for a 30 s window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoPickAndCutTest {
    /**
     * This is the date every test video reports. The saved EXIF dates are expected to be
     * 2015:08:22 10:15:30 in UTC.
     */
    private static final String METADATA_DATE = "20150822T101530.000Z";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FakeMediaStore.install();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainMenuActivity.clearPrintCart();
        TestPhone.resetPicasso();
        // The video adapter keeps a Picasso of its own. It is cleared so each test builds it
        // afresh, as the loader thread count in reopenedPickersShareOneThumbnailLoader needs.
        ReflectionHelpers.setStaticField(VideoSelectAdapter.class, "picasso", null);
        // Background tasks run at once; their main-thread steps run when the looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        // The cart is cleared again after each test because some tests fill it to its 200 limit.
        MainMenuActivity.clearPrintCart();
    }

    // ---- Pick, preview, trim and cut ----

    @Test
    public void pickersListPlayableVideosWithDurationsAndOpenThePreview() throws IOException {
        // The modification times 300, 200 and 100 make a, b, c the newest-first order.
        String a = video("Camera", "a.mp4", 65000, 300);
        String b = video("Camera", "b.m4v", 3000, 200);
        String c = video("Clips", "c.3gp", 12000, 100);
        video("Clips", "d.avi", 5000, 400);
        video("Clips", "e.MP4", 5000, 500);

        SelectVideoActivity flat = Robolectric.buildActivity(SelectVideoActivity.class).setup().get();
        AdapterView<?> grid = flat.findViewById(R.id.gridview_video);
        // d.avi and e.MP4 are not listed. The upper-case extension keeps e out even though it is
        // an mp4 file.
        assertEquals(Arrays.asList(a, b, c), paths(grid));
        View first = grid.getAdapter().getView(0, null, grid);
        // 65000 ms is 1 min 5 s, shown as "01:05".
        assertEquals("01:05", text(first, R.id.item_video_duration));
        grid.performItemClick(first, 0, 0);
        assertOpens(flat, PreviewVideoActivity.class, a);

        SelectVideoAlbumActivity albums = Robolectric.buildActivity(SelectVideoAlbumActivity.class).setup().get();
        ListView folders = albums.findViewById(R.id.list_folder_photo);
        // The two folders are Camera and Clips. Row 1, Clips, holds only c once d and e are
        // dropped.
        assertEquals(2, folders.getAdapter().getCount());
        folders.performItemClick(null, 1, 0);
        AdapterView<?> videos = albums.findViewById(R.id.gridview_video);
        assertEquals(Arrays.asList(c), paths(videos));
        // The duration comes from the store row, which video filled with 12000.
        assertEquals(12000, ((MediaData) videos.getAdapter().getItem(0)).duration);
        videos.performItemClick(null, 0, 0);
        assertOpens(albums, PreviewVideoActivity.class, c);
    }

    @Test
    public void previewPlayPauseAndSeekBarDriveTheVideoAndLabels() throws IOException {
        // preview gives the VideoView shadow a 90000 ms duration, because the empty file has none
        // of its own.
        PreviewVideoActivity preview = preview(video("Camera", "a.mp4", 90000, 1), 90000, false);
        VideoView video = preview.findViewById(R.id.video_view);
        View play = preview.findViewById(R.id.media_controller_play);

        play.performClick();
        // The play click posts work that runs only when the looper idles.
        settle();
        assertTrue(video.isPlaying());
        // The end label shows the 90 s duration.
        assertEquals("01:30", text(preview, R.id.media_controller_end_time));
        play.performClick();
        assertFalse(video.isPlaying());

        SeekBar bar = preview.findViewById(R.id.media_controller_progress);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        listener.onProgressChanged(bar, 250, true);
        listener.onStopTrackingTouch(bar);
        // Progress 250 on the 0 to 1000 scale (1000 is the end, as skipToEnd shows) is 250 / 1000
        // x 90000 = 22500 ms. The label drops the half second and shows "00:22".
        assertEquals(22500, video.getCurrentPosition());
        assertEquals(250, bar.getProgress());
        assertEquals("00:22", text(preview, R.id.media_controller_current_time));
    }

    @Test
    public void doneShowsTheTimelineWhoseStripAndHandlesMoveTheLabels() throws IOException {
        PreviewVideoActivity preview = preview(video("Camera", "a.mp4", 90000, 1), 90000, false);
        openTimeline(preview);
        assertEquals(View.VISIBLE, preview.findViewById(R.id.layout_timebar).getVisibility());
        assertEquals(View.GONE, preview.findViewById(R.id.layout_progress).getVisibility());
        // The first window runs from the start of the video to 30 s.
        assertLabels(preview, "00:00", "00:30");

        // Between the handles the finger drags the strip: 100 px of the 300 px track are 10 s.
        onTimeline(preview, 250, 130);
        // The finger covers 120 px. drag spends the first 20 px starting the drag, which leaves
        // the 100 px mentioned above.
        assertLabels(preview, "00:10", "00:40");

        // The handles move over a 252 px track, so 63 px are 7.5 s.
        onTimeline(preview, 12, 12 + 63);
        // The left handle ends at x 75, 63 px right of its start. The start becomes 10 + 7.5 =
        // 17.5 s, the label truncates it to "00:17", and the video seeks there.
        assertLabels(preview, "00:17", "00:40");
        assertEquals(17500, ((VideoView) preview.findViewById(R.id.video_view)).getCurrentPosition());
        onTimeline(preview, 288, 288 - 63);
        // The right handle moves 63 px left, so the end becomes 40 - 7.5 = 32.5 s, shown as
        // "00:32".
        assertLabels(preview, "00:17", "00:32");
    }

    @Test
    public void doneAgainOpensTheCutScreenWithTheTrimmedClip() throws IOException {
        String path = video("Camera", "a.mp4", 90000, 1);
        PreviewVideoActivity preview = preview(path, 90000, false);
        openTimeline(preview);
        // Only the left handle moves here, on the untouched 0 to 30 s window, so the start becomes
        // 7.5 s.
        onTimeline(preview, 12, 12 + 63);

        // The second Done, pressed while the timeline is showing, opens the cut screen and passes
        // the trimmed window in milliseconds.
        preview.findViewById(R.id.btn_select_done).performClick();
        settle();
        Intent cut = assertOpens(preview, CutVideoFrameActivity.class, path);
        assertEquals(7500, cut.getIntExtra("begin_time", -1));
        assertEquals(30000, cut.getIntExtra("end_time", -1));
    }

    @Test
    public void aTapTakesTheFrameUnderTheSmallPreview() throws IOException {
        CutVideoFrameActivity cut = cutScreen(false);
        View small = cut.findViewById(R.id.layout_video_small);
        // The large preview opens on the frame at 10 s, the begin time that cutScreen passes.
        assertEquals(10000, shownTime(cut, R.id.img_preview_large));

        // The first tap takes the 10 s frame. The slide moves the small preview to a later frame,
        // which the large preview follows, and the second tap takes that frame.
        tap(small);
        slide(small, 100);
        int second = shownTime(cut, R.id.img_preview_small);
        assertTrue(second > 10000);
        assertEquals(second, shownTime(cut, R.id.img_preview_large));
        tap(small);

        assertEquals(Arrays.asList(10000, second), chosen(cut));
        assertEquals(View.VISIBLE, cut.findViewById(R.id.btn_select_done).getVisibility());
    }

    @Test
    public void theListTogglesFrames() throws IOException {
        CutVideoFrameActivity cut = cutScreen(false);
        tap(cut.findViewById(R.id.layout_video_small));
        settle();

        // Tapping item 0 lets its frame go: the selected mark is hidden and Done becomes invisible
        // because nothing is chosen. A second tap takes the frame again.
        tapListItem(cut, 0);
        assertEquals(View.GONE, listItem(cut, 0).findViewById(R.id.img_frame_selected).getVisibility());
        assertEquals(View.INVISIBLE, cut.findViewById(R.id.btn_select_done).getVisibility());
        tapListItem(cut, 0);
        assertEquals(View.VISIBLE, listItem(cut, 0).findViewById(R.id.img_frame_selected).getVisibility());
        assertEquals(View.VISIBLE, cut.findViewById(R.id.btn_select_done).getVisibility());
    }

    @Test
    public void framesAndCartStayWithin200() throws IOException {
        // 199 entries in the cart plus the first frame make 200. The second frame is refused with
        // the max message.
        fillCart(199);
        CutVideoFrameActivity cut = cutScreen(false);
        View small = cut.findViewById(R.id.layout_video_small);
        tap(small);
        slide(small, 100);
        tap(small);

        assertEquals(Arrays.asList(10000), chosen(cut));
        assertDialogSays(app.getResources().getQuantityString(R.plurals.msg_select_photo_max, 200, 200));
    }

    @Test
    public void doneSavesTheChosenFramesAsJpegWithExifAndOpensThePrintCart() throws Exception {
        CutVideoFrameActivity cut = cutScreen(false);
        View small = cut.findViewById(R.id.layout_video_small);
        tap(small);
        slide(small, 100);
        // The time of the later frame is noted before it is taken. Letting the 10 s frame go in
        // the list then leaves only that later frame to save.
        int kept = shownTime(cut, R.id.img_preview_small);
        tap(small);
        settle();
        tapListItem(cut, 0);

        String[] uris = save(cut);
        assertEquals(1, uris.length);
        File jpeg = new File(Uri.parse(uris[0]).getPath());
        // The JPEG sits one folder below the external Pictures folder.
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES),
                jpeg.getParentFile().getParentFile());
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // The red level survives JPEG compression to within 3, so it still gives the frame's
        // second.
        assertEquals(kept / 1000, Color.red(saved.getPixel(0, 0)), 3);
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        assertTrue(exif.getAttribute(ExifInterface.TAG_SOFTWARE).endsWith(" v" + AppUtils.getAppVersionName(app)));
        // The date metadata set by video comes back as the EXIF original and digitized dates,
        // formatted in UTC.
        assertEquals(utc(2015, 8, 22, 10, 15, 30), exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
        assertEquals(utc(2015, 8, 22, 10, 15, 30), exif.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED));
        assertTrue(exif.getAttribute(ExifInterface.TAG_DATETIME) != null);

        // In this test the images table starts empty, so the first row is the saved frame. Its
        // path and MIME type are checked.
        try (Cursor row = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(jpeg.getPath(), row.getString(0));
            assertEquals("image/jpeg", row.getString(1));
        }

        // getNextStartedActivity still finds this intent, because save only peeked at it.
        Intent print = shadowOf(cut).getNextStartedActivity();
        assertEquals(PrintPhotoActivity.class.getName(), print.getComponent().getClassName());
        // Building the cart from that intent is what adds the frame to the static cart.
        Robolectric.buildActivity(PrintPhotoActivity.class, print).setup();
        assertEquals(uris[0], MainMenuActivity.getPrintCart().get(0).getPath());
    }

    @Test
    public void pickModeReturnsTheSavedFrames() throws Exception {
        CutVideoFrameActivity cut = cutScreen(true);
        // One tap takes the 10 s frame, which is enough for Done to save it.
        tap(cut.findViewById(R.id.layout_video_small));

        String[] uris = save(cut);
        ShadowActivity shadow = shadowOf(cut);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(Arrays.asList(uris), Arrays.asList(shadow.getResultIntent().getStringArrayExtra("image_uri")));
        assertTrue(cut.isFinishing());
        // In pick mode the URIs go back as the result, and the print cart is never started.
        assertNull(shadow.getNextStartedActivity());
    }

    // ---- Rules ----

    @Test
    public void theFlatPickerAsksForStorageAndLoadsOnceGranted() throws IOException {
        String a = video("Camera", "a.mp4", 65000, 1);
        // With storage denied, the picker asks for permission and sets no adapter.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SelectVideoActivity flat = Robolectric.buildActivity(SelectVideoActivity.class).setup().get();
        AdapterView<?> grid = flat.findViewById(R.id.gridview_video);
        assertNull(grid.getAdapter());

        ShadowActivity.PermissionsRequest request = shadowOf(flat).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        // The grant goes straight into the screen's callback, which then loads the list into the
        // same grid.
        flat.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList(a), paths(grid));
    }

    @Test
    public void theAlbumPickerSkipsUnreadableVideosAndBackReturnsToTheFolders() throws IOException {
        String a = video("Camera", "a.mp4", 65000, 1);
        String broken = video("Broken", "broken.mp4", 0, 2);
        // A null duration makes the video unreadable. Its folder, Broken, has nothing else in it,
        // so the folder list shows only Camera.
        ShadowMediaMetadataRetriever.addMetadata(broken, MediaMetadataRetriever.METADATA_KEY_DURATION, null);
        SelectVideoAlbumActivity albums = Robolectric.buildActivity(SelectVideoAlbumActivity.class).setup().get();
        ListView folders = albums.findViewById(R.id.list_folder_photo);
        assertEquals(1, folders.getAdapter().getCount());

        folders.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList(a), paths(albums.findViewById(R.id.gridview_video)));
        // The first back returns from the videos to the folder list; the second back finishes the
        // screen.
        albums.onBackPressed();
        assertEquals(View.VISIBLE, folders.getVisibility());
        assertFalse(albums.isFinishing());
        albums.onBackPressed();
        assertTrue(albums.isFinishing());
    }

    @Test
    public void bothPickersSkipUnreadableVideosAndRowsWithoutAPath() throws IOException {
        String a = video("Camera", "a.mp4", 65000, 1);
        // b is given a null duration, and the row below has a bucket but no DATA path. Both
        // pickers must leave out both of them.
        ShadowMediaMetadataRetriever.addMetadata(video("Camera", "b.mp4", 0, 2), MediaMetadataRetriever.METADATA_KEY_DURATION, null);
        ContentValues row = new ContentValues();
        row.put("bucket_id", "Camera");
        app.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, row);

        SelectVideoActivity flat = Robolectric.buildActivity(SelectVideoActivity.class).setup().get();
        assertEquals(Arrays.asList(a), paths(flat.findViewById(R.id.gridview_video)));
        SelectVideoAlbumActivity albums = Robolectric.buildActivity(SelectVideoAlbumActivity.class).setup().get();
        ((ListView) albums.findViewById(R.id.list_folder_photo)).performItemClick(null, 0, 0);
        assertEquals(Arrays.asList(a), paths(albums.findViewById(R.id.gridview_video)));
    }

    @Test
    public void reopenedPickersShareOneThumbnailLoader() throws IOException {
        video("Camera", "a.mp4", 65000, 1);
        Robolectric.buildActivity(SelectVideoActivity.class).setup();
        // The count is taken after one picker has loaded thumbnails. Reopening both pickers must
        // not add a dispatcher thread.
        long loaders = loaderThreads();
        Robolectric.buildActivity(SelectVideoActivity.class).setup();
        ((ListView) Robolectric.buildActivity(SelectVideoAlbumActivity.class).setup().get()
                .findViewById(R.id.list_folder_photo)).performItemClick(null, 0, 0);
        assertEquals(loaders, loaderThreads());
    }

    @Test
    public void inPickModeEachScreenIsStartedForAResultThatIsPassedBack() throws IOException {
        String path = video("Camera", "a.mp4", 90000, 1);
        SelectVideoActivity flat = Robolectric.buildActivity(SelectVideoActivity.class,
                new Intent().putExtra("SelectFromIntentFilter", true)).setup().get();
        AdapterView<?> grid = flat.findViewById(R.id.gridview_video);
        grid.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult toPreview = shadowOf(flat).getNextStartedActivityForResult();
        assertTrue(toPreview.intent.getBooleanExtra("SelectFromIntentFilter", false));

        // The preview is built by hand with the same flag, rather than from the intent that the
        // flat picker started.
        PreviewVideoActivity preview = preview(path, 90000, true);
        openTimeline(preview);
        preview.findViewById(R.id.btn_select_done).performClick();
        settle();
        ShadowActivity.IntentForResult toCut = shadowOf(preview).getNextStartedActivityForResult();
        assertTrue(toCut.intent.getBooleanExtra("SelectFromIntentFilter", false));

        Intent frames = new Intent().putExtra("image_uri", new String[] {"file:///frame.jpg"});
        // A result from the cut screen makes the preview pass it on and finish. The flat picker
        // does the same with the preview's result.
        shadowOf(preview).receiveResult(toCut.intent, Activity.RESULT_OK, frames);
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        assertTrue(preview.isFinishing());
        shadowOf(flat).receiveResult(toPreview.intent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        assertEquals("file:///frame.jpg", shadowOf(flat).getResultIntent().getStringArrayExtra("image_uri")[0]);
        assertTrue(flat.isFinishing());
    }

    @Test
    public void skipToEndPinsTheLabelsAndPlayThenStartsOver() throws IOException {
        PreviewVideoActivity preview = preview(video("Camera", "a.mp4", 90000, 1), 90000, false);
        VideoView video = preview.findViewById(R.id.video_view);
        // The skip button jumps to the end: progress reaches its 1000 maximum and the current
        // label shows 01:30.
        preview.findViewById(R.id.media_controller_next).performClick();
        assertEquals(1000, ((SeekBar) preview.findViewById(R.id.media_controller_progress)).getProgress());
        assertEquals("01:30", text(preview, R.id.media_controller_current_time));

        preview.findViewById(R.id.media_controller_play).performClick();
        // Play after the end starts again from 0.
        assertTrue(video.isPlaying());
        assertEquals(0, video.getCurrentPosition());
    }

    @Test
    public void backInTheTimelineReturnsToThePlainPreview() throws IOException {
        PreviewVideoActivity preview = preview(video("Camera", "a.mp4", 90000, 1), 90000, false);
        openTimeline(preview);
        // Back from the timeline returns to the plain preview and restores its title, without
        // finishing the screen.
        preview.onBackPressed();
        assertFalse(preview.isFinishing());
        assertEquals(View.GONE, preview.findViewById(R.id.layout_timebar).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.layout_progress).getVisibility());
        assertEquals(app.getString(R.string.title_preview_video), text(preview, R.id.title_bar_text));
    }

    @Test
    public void theTimelineKeepsTheSeekBarHiddenAfterAPause() throws IOException {
        Intent intent = new Intent(app, PreviewVideoActivity.class).putExtra("video_select_path", video("Camera", "a.mp4", 90000, 1));
        var controller = Robolectric.buildActivity(PreviewVideoActivity.class, intent).setup();
        openTimeline(controller.get());
        // After a pause and resume the timeline stays up and the seek bar stays hidden.
        controller.pause().resume();
        assertEquals(View.GONE, controller.get().findViewById(R.id.layout_progress).getVisibility());
        assertEquals(View.VISIBLE, controller.get().findViewById(R.id.layout_timebar).getVisibility());
    }

    @Test
    public void theStripOfAShortVideoStaysAndOfALongOneStopsAtItsEnd() throws IOException {
        PreviewVideoActivity shortOne = preview(video("Camera", "short.mp4", 20000, 1), 20000, false);
        openTimeline(shortOne);
        // A 20 s video fits inside the 30 s window, so the window covers all of it and dragging
        // the strip leaves it in place.
        assertLabels(shortOne, "00:00", "00:20");
        onTimeline(shortOne, 250, 50);
        assertLabels(shortOne, "00:00", "00:20");

        PreviewVideoActivity longOne = preview(video("Camera", "long.mp4", 90000, 2), 90000, false);
        openTimeline(longOne);
        for (int i = 0; i < 6; i++) {
            // Each drag covers 210 px, and the first 20 px only start it, so 190 px at 0.1 s per
            // px moves about 19 s. Six drags would pass the end, and the window stops at 60 to 90
            // s.
            onTimeline(longOne, 255, 45);
        }
        assertLabels(longOne, "01:00", "01:30");
    }

    @Test
    public void withoutADateInTheVideoTheExifDateIsTheFileTime() throws Exception {
        String path = video("Camera", "a.mp4", 40000, 1);
        // With no date metadata, the file's last-modified time is used instead.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DATE, null);
        Calendar time = Calendar.getInstance();
        time.clear();
        // The Calendar uses the default time zone, and the EXIF date is expected in the same local
        // form.
        time.set(2020, Calendar.MARCH, 4, 5, 6, 7);
        new File(path).setLastModified(time.getTimeInMillis());
        CutVideoFrameActivity cut = cutScreen(path, false);
        tap(cut.findViewById(R.id.layout_video_small));

        String[] uris = save(cut);
        ExifInterface exif = new ExifInterface(Uri.parse(uris[0]).getPath());
        assertEquals("2020:03:04 05:06:07", exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
    }

    @Test
    public void takingAFrameBackThroughTheListCountsAgainstTheCart() throws IOException {
        // With 198 in the cart, the frames at 10 s and the next one bring it to 200. Letting the
        // 10 s frame go leaves 199, and the third frame brings it back to 200.
        fillCart(198);
        CutVideoFrameActivity cut = cutScreen(false);
        View small = cut.findViewById(R.id.layout_video_small);
        tap(small);
        slide(small, 100);
        tap(small);
        settle();
        tapListItem(cut, 0);
        slide(small, 100);
        tap(small);
        settle();

        // Taking the 10 s frame back would make 201, so it stays unselected and the max message
        // shows.
        tapListItem(cut, 0);
        assertEquals(View.GONE, listItem(cut, 0).findViewById(R.id.img_frame_selected).getVisibility());
        assertDialogSays(app.getResources().getQuantityString(R.plurals.msg_select_photo_max, 200, 200));
    }

    @Test
    public void aFrameLetGoInTheListShowsUnselectedAndATapTakesItAgain() throws IOException {
        CutVideoFrameActivity cut = cutScreen(false);
        View small = cut.findViewById(R.id.layout_video_small);
        tap(small);
        settle();
        tapListItem(cut, 0);
        // Sliding away and back returns to the 10 s frame, which was let go. The check icon
        // therefore shows the scissor drawable instead of a selected mark.
        slide(small, 100);
        slide(small, -100);
        ImageView check = cut.findViewById(R.id.img_check_selected);
        assertEquals(R.drawable.scissor, shadowOf(check.getDrawable()).getCreatedFromResId());

        tap(small);
        settle();
        // Taking the frame again reuses its list entry rather than adding a second one.
        assertEquals(Arrays.asList(10000), chosen(cut));
        assertEquals(View.VISIBLE, listItem(cut, 0).findViewById(R.id.img_frame_selected).getVisibility());
    }

    /**
     * With the shadow that fails once released, sliding after Done shows a frame past 10 s only if
     * frames still come from a retriever that has not been released.
     */
    @Test
    @Config(shadows = PhoneRetriever.class)
    public void backFromThePrintCartTheSliderStillShowsFrames() throws Exception {
        CutVideoFrameActivity cut = cutScreen(false);
        View small = cut.findViewById(R.id.layout_video_small);
        tap(small);
        save(cut);
        slide(small, 100);
        assertTrue(shownTime(cut, R.id.img_preview_small) > 10000);
    }

    @Test
    public void aSecondCutScreenLeavesTheFirstOnItsOwnVideo() throws IOException {
        CutVideoFrameActivity first = cutScreen(false);
        Intent other = new Intent(app, CutVideoFrameActivity.class).putExtra("video_select_path", video("Clips", "b.mp4", 40000, 2))
                .putExtra("begin_time", 10000).putExtra("end_time", 39000);
        Robolectric.buildActivity(CutVideoFrameActivity.class, other).setup();
        slide(first.findViewById(R.id.layout_video_small), 100);
        assertTrue(shownTime(first, R.id.img_preview_small) > 10000);
    }

    // ---- Helpers ----

    /** The retriever as on a phone, where a released one gives no more frames. */
    @Implements(MediaMetadataRetriever.class)
    public static class PhoneRetriever extends ShadowMediaMetadataRetriever {
        /**
         * The flag belongs to each shadow instance, so only the released retriever stops giving
         * frames.
         */
        private boolean released;

        @Implementation
        protected void release() {
            released = true;
        }

        @Override
        @Implementation
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            if (released) {
                // A released retriever fails the way the comment on PhoneRetriever describes.
                // Until then, frames come from the shadow's registered set.
                throw new IllegalStateException("No retriever available");
            }
            return super.getFrameAtTime(timeUs, option);
        }
    }

    private static long loaderThreads() {
        // The count covers every live thread in the JVM that carries Picasso's dispatcher thread
        // name.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Picasso-Dispatcher")).count();
    }

    private String dir(String folder) {
        // Videos go in a DCIM subfolder of external storage named after the bucket, and the folder
        // is created if it is missing.
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/" + folder);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /** A 1920 x 1080 video file with its media store row, its duration and date metadata. */
    private String video(String folder, String name, int durationMs, long modified) throws IOException {
        File file = new File(dir(folder), name);
        // The file is empty; everything the screens read about it comes from the retriever shadow
        // and the store row.
        file.createNewFile();
        String path = file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DATE, METADATA_DATE);
        // The row carries the bucket, the modification time that sets the order, and the same
        // duration as the metadata.
        FakeMediaStore.add(app.getContentResolver(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file, folder, modified, durationMs);
        // An absolute path is returned, the form that the video pickers' paths and the
        // video_select_path extra use.
        return path;
    }

    private PreviewVideoActivity preview(String path, int durationMs, boolean pickMode) {
        Intent intent = new Intent(app, PreviewVideoActivity.class).putExtra("video_select_path", path);
        if (pickMode) {
            intent.putExtra("SelectFromIntentFilter", true);
        }
        PreviewVideoActivity preview = Robolectric.buildActivity(PreviewVideoActivity.class, intent).setup().get();
        shadowOf((VideoView) preview.findViewById(R.id.video_view)).setDuration(durationMs);
        // Settling runs the preview's posted updates before a test reads labels or the player.
        settle();
        return preview;
    }

    private void openTimeline(PreviewVideoActivity preview) {
        // The first Done in the preview opens the trim timeline instead of leaving the screen.
        preview.findViewById(R.id.btn_select_done).performClick();
        settle();
    }

    /** A finger on the trim timeline, where the time bar lies over the frame strip. */
    private static void onTimeline(PreviewVideoActivity preview, float fromX, float toX) {
        View timeline = preview.findViewById(R.id.layout_timebar);
        // The finger runs along the middle of the time bar's height.
        drag(timeline, fromX, toX, timeline.getHeight() / 2f);
    }

    private CutVideoFrameActivity cutScreen(boolean pickMode) throws IOException {
        // The video is 40 s long, long enough for the 10 to 39 s window.
        return cutScreen(video("Camera", "a.mp4", 40000, 1), pickMode);
    }

    /**
     * The cut screen on 10..39 s of the video, as the preview opens it; every frame on its 1 s
     * grid has its own red level, the time in seconds.
     */
    private CutVideoFrameActivity cutScreen(String path, boolean pickMode) {
        // The loop stops before 39000, so the frames run from 10 s to 38 s. Each one is registered
        // at its time in microseconds, for example 17 s at 17000000.
        for (int ms = 10000; ms < 39000; ms += 1000) {
            Bitmap frame = Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888);
            // Red equals the second, for example rgb(17, 0, 0) at 17 s, which shownTime turns back
            // into 17000.
            frame.eraseColor(Color.rgb(ms / 1000, 0, 0));
            ShadowMediaMetadataRetriever.addFrame(path, ms * 1000L, frame);
        }
        Intent intent = new Intent(app, CutVideoFrameActivity.class).putExtra("video_select_path", path)
                .putExtra("begin_time", 10000).putExtra("end_time", 39000);
        if (pickMode) {
            intent.putExtra("SelectFromIntentFilter", true);
        }
        CutVideoFrameActivity cut = Robolectric.buildActivity(CutVideoFrameActivity.class, intent).setup().get();
        // Settling lets the frame loads the screen posts fill its previews.
        settle();
        return cut;
    }

    /** Presses Done and the finished dialog's button; returns the saved images' URIs. */
    private String[] save(CutVideoFrameActivity cut) {
        cut.findViewById(R.id.btn_select_done).performClick();
        settle();
        // Pressing the positive button either finishes with a result in pick mode or starts the
        // print cart.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // peekNextStartedActivity leaves the started intent in place, so a caller can still take
        // it with getNextStartedActivity.
        Intent result = cut.isFinishing() ? shadowOf(cut).getResultIntent() : shadowOf(cut).peekNextStartedActivity();
        return result.getStringArrayExtra("image_uri");
    }

    private static void fillCart(int count) {
        for (int i = 0; i < count; i++) {
            // The cart gets plain path entries, each with its index as the second value and
            // quantity 1.
            MainMenuActivity.addPrintImage(new ImageInfo("/photo" + i + ".jpg", i, 1));
        }
    }

    private static List<Integer> chosen(CutVideoFrameActivity cut) {
        HorizontalListView list = cut.findViewById(R.id.list_frame_selected);
        List<Integer> times = new ArrayList<>();
        // Before any frame is chosen the list has no adapter, and an empty list is returned.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            times.add((Integer) list.getAdapter().getItem(i));
        }
        return times;
    }

    private static View listItem(CutVideoFrameActivity cut, int index) {
        return ((HorizontalListView) cut.findViewById(R.id.list_frame_selected)).getChildAt(index);
    }

    private static void tapListItem(CutVideoFrameActivity cut, int index) {
        View item = listItem(cut, index);
        // The touch goes to the centre of the item, taken from its left edge in the list, 5 px
        // from the top.
        float x = item.getLeft() + item.getWidth() / 2f;
        View list = cut.findViewById(R.id.list_frame_selected);
        touch(list, MotionEvent.ACTION_DOWN, x, 5);
        touch(list, MotionEvent.ACTION_UP, x, 5);
        settle();
    }

    /** The time in ms of the frame an image view shows, read from its red level. */
    private static int shownTime(Activity activity, int id) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) activity.findViewById(id)).getDrawable()).getBitmap();
        // Red times 1000 gives the time, for example red 17 gives 17000 ms.
        return Color.red(shown.getPixel(0, 0)) * 1000;
    }

    private static List<String> paths(AdapterView<?> grid) {
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            paths.add(((MediaData) grid.getAdapter().getItem(i)).path);
        }
        return paths;
    }

    private static Intent assertOpens(Activity from, Class<?> screen, String path) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        assertEquals(path, next.getStringExtra("video_select_path"));
        return next;
    }

    private static void assertLabels(Activity preview, String start, String end) {
        assertEquals(start, text(preview, R.id.video_time_start));
        assertEquals(end, text(preview, R.id.video_time_end));
    }

    private static void assertDialogSays(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
    }

    private static String utc(int year, int month, int day, int hour, int minute, int second) {
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        time.clear();
        // Calendar months start at 0, so month 8 becomes August. The format matches the EXIF date
        // form.
        time.set(year, month - 1, day, hour, minute, second);
        return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(time.getTime());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void settle() {
        // 20 ms of idling runs whatever the screens have posted that comes due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private static void touch(View view, int action, float x, float y) {
        // The down time, event time and meta state are all 0, because the screens are tested only
        // on action and position.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_UP, 5, 5);
    }

    /** Drags the small preview right by dx pixels and lets it go. */
    private static void slide(View view, float dx) {
        touch(view, MotionEvent.ACTION_DOWN, 5, 5);
        touch(view, MotionEvent.ACTION_MOVE, 5 + dx, 5);
        touch(view, MotionEvent.ACTION_UP, 5 + dx, 5);
        settle();
    }

    /** A finger from one x to another; the first 20 px only start the drag on a list. */
    private static void drag(View view, float fromX, float toX, float y) {
        touch(view, MotionEvent.ACTION_DOWN, fromX, y);
        // The first move covers 20 px in the direction of travel, so a drag from 250 to 130 passes
        // 230 first.
        touch(view, MotionEvent.ACTION_MOVE, fromX + Math.signum(toX - fromX) * 20, y);
        touch(view, MotionEvent.ACTION_MOVE, toX, y);
        touch(view, MotionEvent.ACTION_UP, toX, y);
        settle();
    }
}
