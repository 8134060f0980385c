package jp.co.seldevex.printrush.print;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import app.upload.auth.AuthSession;
import app.upload2.ImageUploader;
import jp.co.seldevex.printrush.R;
import jp.co.seldevex.printrush.TestPhone;
import jp.co.seldevex.printrush.bizlogic.image.ImageInfo;
import jp.co.seldevex.printrush.open.MainMenuActivity;
import printdevice.PrintDeviceServer;

/**
 * Send from the print cart, on Wi-Fi whose gateway is 127.0.0.1, to the print device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SendToPrintDeviceTest {
    /**
     * The folder holds both the cart images and each server's save folder, and it is deleted after
     * every test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    /**
     * Stays null in the unreachable-device test, which is why tearDown checks it before stopping.
     */
    private PrintDeviceServer device;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestPhone.joinDeviceWifi(app);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The cart must show this SSID in its Wi-Fi label, as the auth-off test checks.
        shadowOf(info).setSSID("PrintDevice");
        shadowOf(wifi).setConnectionInfo(info);
        // from API 28 the cart shows the SSID only with location permission and GPS on
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // one coordinator, uploader and login per app: start each test as a fresh app
        ReflectionHelpers.setStaticField(PrintRush.class, "instance", null);
        ReflectionHelpers.setStaticField(ImageUploader.class, "instance", null);
        ReflectionHelpers.setStaticField(AuthSession.class, "credentials", null);
        // Static OTP state is cleared as well, so a password entered in one test does not carry
        // into the next.
        AuthSession.clearOtp();
        TestPhone.resetPicasso();
        MainMenuActivity.clearPrintCart();
        // Cart order is a then b; the saved names depend on it, with position first and quantity
        // second.
        MainMenuActivity.addPrintImage(image("a.jpg", 2));
        MainMenuActivity.addPrintImage(image("b.jpg", 1));
    }

    @After
    public void tearDown() {
        if (device != null) {
            device.stop();
        }
    }

    private ImageInfo image(String name, int quantity) throws Exception {
        File file = tmp.newFile(name);
        // Writing the name as content makes each file non-empty and different from the other.
        Files.write(file.toPath(), name.getBytes());
        return new ImageInfo(file.getPath(), file.lastModified(), quantity);
    }

    private void startDevice(boolean authMode) throws Exception {
        // Each start gets a new folder, so a restarted server lists only the files saved after the
        // restart.
        device = new PrintDeviceServer(authMode, tmp.newFolder());
        device.start();
    }

    /**
     * Lets the worker threads run and the main looper handle what they post, until done.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds: about 5 s of real sleep and 20 s of looper time, after which the
        // assertion fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            // Idling runs the tasks the worker threads have posted and moves the clock, so delayed
            // posts fire as well.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    private PrintPhotoActivity send() {
        PrintPhotoActivity cart = Robolectric.buildActivity(PrintPhotoActivity.class).setup().get();
        cart.findViewById(R.id.btn_select_done).performClick();
        return cart;
    }

    private AlertDialog waitForDialogAfter(AlertDialog previous) throws InterruptedException {
        // Comparing by identity with the previous dialog ignores one that is still showing from
        // before; null accepts the first dialog shown.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private AlertDialog enterPassword(AlertDialog passwordDialog, String password) throws InterruptedException {
        EditText input = passwordDialog.findViewById(R.id.input_password);
        input.setText(password);
        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return waitForDialogAfter(passwordDialog);
    }

    private void assertUploadsFinish(PrintPhotoActivity cart) throws InterruptedException {
        // peek leaves the intent in the queue, so the following get can still take it.
        waitFor(() -> shadowOf(cart).peekNextStartedActivity() != null);
        Intent next = shadowOf(cart).getNextStartedActivity();
        SendPrintRushActivity sending = Robolectric.buildActivity(SendPrintRushActivity.class, next).setup().get();
        waitFor(() -> sending.findViewById(R.id.layout_finish).getVisibility() == View.VISIBLE);
        // "2/2" counts images, not copies, because a has quantity 2 and still counts as one.
        assertEquals("2/2", ((TextView) sending.findViewById(R.id.num_progress)).getText().toString());
        List<String> saved = new ArrayList<>();
        for (File file : device.getSavedFiles()) {
            saved.add(file.getName());
        }
        assertEquals(List.of("1_2_a.jpg", "2_1_b.jpg"), saved);
    }

    @Test
    public void authModeOffUploadsEveryImageWithItsQuantity() throws Exception {
        startDevice(false);
        PrintPhotoActivity cart = Robolectric.buildActivity(PrintPhotoActivity.class).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("PrintDevice", ((TextView) cart.findViewById(R.id.tv_wifi_name)).getText().toString());

        cart.findViewById(R.id.btn_select_done).performClick();

        assertUploadsFinish(cart);
    }

    @Test
    public void authModeOnAsksForThePasswordUntilItIsRight() throws Exception {
        startDevice(true);
        PrintPhotoActivity cart = send();
        AlertDialog passwordDialog = waitForDialogAfter(null);
        assertNotNull(passwordDialog.findViewById(R.id.input_password));
        String errorText = app.getString(R.string.ErrorPassword);

        // Both an empty password and a wrong one must produce the error dialog, and closing it
        // must bring the password dialog back.
        for (String wrong : new String[]{"", "9999"}) {
            AlertDialog error = enterPassword(passwordDialog, wrong);
            assertEquals(errorText, shadowOf(error).getMessage().toString());
            error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            passwordDialog = waitForDialogAfter(error);
            assertNotNull(passwordDialog.findViewById(R.id.input_password));
        }
        ((EditText) passwordDialog.findViewById(R.id.input_password)).setText(PrintDeviceServer.DEFAULT_PASSWORD);
        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertUploadsFinish(cart);
    }

    @Test
    public void deviceLostDuringUploadShowsTheErrorDialog() throws Exception {
        startDevice(false);
        PrintPhotoActivity cart = send();
        // The server is stopped after the sending screen has been requested but before it is
        // created, so its first upload finds no server.
        waitFor(() -> shadowOf(cart).peekNextStartedActivity() != null);
        device.stop();
        Robolectric.buildActivity(SendPrintRushActivity.class, shadowOf(cart).getNextStartedActivity()).setup();

        AlertDialog dialog = waitForDialogAfter(null);
        assertEquals(app.getString(R.string.ConnectionError), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void anImageSentAsTheScreenStopsIsNotSentAgain() throws Exception {
        startDevice(false);
        PrintPhotoActivity cart = send();
        waitFor(() -> shadowOf(cart).peekNextStartedActivity() != null);
        device.stop();
        ActivityController<SendPrintRushActivity> sending;
        // A plain socket on port 8080 with backlog 1 takes the server's place, so the test decides
        // when the first upload is answered.
        try (ServerSocket held = new ServerSocket(8080, 1, InetAddress.getByName("127.0.0.1"))) {
            sending = Robolectric.buildActivity(SendPrintRushActivity.class, shadowOf(cart).getNextStartedActivity()).setup();
            try (Socket upload = held.accept()) {
                // The whole request is read first, so the upload has really been sent before the
                // screen stops.
                TestPhone.readRequest(upload.getInputStream());
                sending.pause().stop();
                // The reply reports success for a, with Content-Length 8 matching the 8 characters
                // of "Result=1".
                upload.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 8\r\n\r\nResult=1".getBytes());
            }
        }
        // Even though the screen has stopped, the success reply still removes a from the cart,
        // leaving only b.
        waitFor(() -> MainMenuActivity.getPrintCart().size() == 1);

        startDevice(false);
        // Resuming sends what is left: b goes first now with quantity 1, so it is saved as
        // "1_1_b.jpg" and nothing else is saved.
        sending.restart().resume();
        waitFor(() -> sending.get().findViewById(R.id.layout_finish).getVisibility() == View.VISIBLE);
        assertEquals("1_1_b.jpg", device.getSavedFiles().get(0).getName());
        assertEquals(1, device.getSavedFiles().size());
    }

    @Test
    public void stoppedDeviceShowsItIsNotReachable() throws Exception {
        // No server is started here, so nothing is listening and the cart must report that the
        // device is not reachable.
        send();
        AlertDialog dialog = waitForDialogAfter(null);
        assertEquals(app.getString(R.string.PhotolusioDeviceNotReachable), shadowOf(dialog).getMessage().toString());
    }
}
