package app.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.upload.auth.AuthSession;
import app.upload.result.AuthResult;
import app.upload2.ImageUploader;
import jp.co.seldevex.printrush.R;
import jp.co.seldevex.printrush.TestPhone;
import jp.co.seldevex.printrush.bizlogic.model.lang.AccessException;
import printdevice.PrintDeviceServer;

/**
 * UploadController against the print device stand-in, or a one-shot server of its own for odd
 * answers, with the phone on Wi-Fi whose gateway is 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadControllerTest {
    /**
     * The Content-Length of 20 is exactly "Result=0\nErrCode=999" (8 + 1 + 11 bytes), so the whole
     * body is read; this reply is expected to give the x99 codes.
     */
    private static final String ERROR_999 = "HTTP/1.1 200 OK\r\nContent-Length: 20\r\n\r\nResult=0\nErrCode=999";
    /**
     * A 200 reply with no body; login and upload are expected to give x13 for it.
     */
    private static final String EMPTY = "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n";
    /**
     * Expected to give x12 for every call.
     */
    private static final String STATUS_500 = "HTTP/1.1 500 Server Error\r\nContent-Length: 0\r\n\r\n";

    /**
     * Holds the test image, the device's save folder and the parent of the missing file;
     * everything is deleted after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private UploadController controller;
    private PrintDeviceServer device;
    private String image;

    /**
     * Unlike Runnable, this can take method references that throw the checked AccessException,
     * such as uploader()::login.
     */
    private interface Call {
        void run() throws AccessException;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestPhone.joinDeviceWifi(app);
        // one uploader and one login per app: start each test as a fresh app
        ReflectionHelpers.setStaticField(ImageUploader.class, "instance", null);
        ReflectionHelpers.setStaticField(AuthSession.class, "credentials", null);
        AuthSession.clearOtp();
        controller = new UploadController(app);
        // The file holds arbitrary bytes; it is only compared byte for byte, never decoded as an
        // image.
        image = tmp.newFile("photo.jpg").getPath();
        Files.write(new File(image).toPath(), "jpeg bytes".getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        if (device != null) {
            device.stop();
        }
    }

    /**
     * Uses port 8080, the same port as withAnswer, so a test stops one device before it starts
     * another; tearDown stops only the last one.
     */
    private void startDevice(boolean authMode, String authKey) throws Exception {
        device = new PrintDeviceServer(PrintDeviceServer.DEFAULT_AUTH_ID, authKey, PrintDeviceServer.DEFAULT_PASSWORD,
                authMode, tmp.newFolder(), 8080);
        device.start();
    }

    private ImageUploader uploader() {
        return ImageUploader.getInstance(app);
    }

    /**
     * Returns 0 on success or the exception's code, so one assertEquals covers both outcomes; any
     * other exception fails the test.
     */
    private static int codeOf(Call call) {
        try {
            call.run();
            return 0;
        } catch (AccessException e) {
            return e.getErrorCode();
        }
    }

    /**
     * Runs the call while a server on 8080 reads one request and writes the raw answer, or closes
     * the connection without one when answer is null.
     */
    private static <T> T withAnswer(String answer, Callable<T> call) throws Exception {
        try (ServerSocket server = new ServerSocket()) {
            // Set before bind, so the port can be bound again right after an earlier socket on it
            // was closed.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress("127.0.0.1", 8080));
            Thread thread = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    TestPhone.readRequest(socket.getInputStream());
                    // With a null answer the socket is closed by try-with-resources without a
                    // reply; the uploader is expected to give x01 for that, and the controller
                    // SystemError.
                    if (answer != null) {
                        socket.getOutputStream().write(answer.getBytes(StandardCharsets.UTF_8));
                    }
                } catch (Exception ignored) {
                    // the call under test sees the failure
                }
            });
            thread.start();
            // The call runs on the test thread while the accept thread serves it. The join is
            // capped at 5 s, and closing the ServerSocket afterwards stops an accept that never
            // got a connection.
            T result = call.call();
            thread.join(5000);
            return result;
        }
    }

    @Test
    public void loginThenSendImageSavesItWithItsQuantity() throws Exception {
        controller.setOtp(PrintDeviceServer.DEFAULT_PASSWORD);
        // the session cookie may come last in the header, with no ';' after it
        assertEquals(0, (int) withAnswer("HTTP/1.1 200 OK\r\nSet-Cookie: JSESSIONID=last\r\nContent-Length: 8\r\n\r\nResult=1",
                () -> codeOf(uploader()::login)));

        // The second half goes through the real device with auth mode on: read the mode, log in
        // with the default password, then send.
        startDevice(true, PrintDeviceServer.DEFAULT_AUTH_KEY);
        assertTrue(controller.fetchAuthMode().getAuthMode());
        controller.setOtp(PrintDeviceServer.DEFAULT_PASSWORD);
        assertTrue(controller.authenticate().isSuccess());

        assertTrue(controller.sendImage(image, 3).isSuccess());

        File saved = device.getSavedFiles().get(0);
        // The saved name carries the quantity 3 and the original file name, and the contents must
        // equal the source bytes.
        assertEquals("1_3_photo.jpg", saved.getName());
        assertArrayEquals(Files.readAllBytes(new File(image).toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void fetchAuthModeErrors() throws Exception {
        // Nothing is listening yet. For auth mode the controller reports
        // PhotolusioDeviceNotReachable, while login and upload report ConnectionError for the same
        // case.
        assertEquals(R.string.PhotolusioDeviceNotReachable, controller.fetchAuthMode().getError().getCode());
        assertEquals(5311, codeOf(uploader()::fetchAuthMode));
        assertEquals(R.string.SystemError, (int) withAnswer(null, () -> controller.fetchAuthMode().getError().getCode()));
        assertEquals(5301, (int) withAnswer(null, () -> codeOf(uploader()::fetchAuthMode)));
        assertEquals(5312, (int) withAnswer(STATUS_500, () -> codeOf(uploader()::fetchAuthMode)));
        // A 200 reply that carries only Result=1 is expected to be rejected as 5313.
        assertEquals(5313, (int) withAnswer("HTTP/1.1 200 OK\r\nContent-Length: 8\r\n\r\nResult=1", () -> codeOf(uploader()::fetchAuthMode)));
        assertEquals(5399, (int) withAnswer(ERROR_999, () -> codeOf(uploader()::fetchAuthMode)));

        // A device with a different auth key is expected to give 5321, which the controller
        // reports as ConnectionError.
        startDevice(false, "other-key");
        assertEquals(5321, codeOf(uploader()::fetchAuthMode));
        assertEquals(R.string.ConnectionError, controller.fetchAuthMode().getError().getCode());
    }

    @Test
    public void fetchAuthModeOff() throws Exception {
        startDevice(false, PrintDeviceServer.DEFAULT_AUTH_KEY);
        assertFalse(controller.fetchAuthMode().getAuthMode());
    }

    @Test
    public void authenticateErrors() throws Exception {
        // Nothing is listening, so getting ErrorPassword rather than ConnectionError shows that
        // the missing OTP is reported before any connection is made.
        AuthResult noOtp = controller.authenticate();
        assertTrue(noOtp.getNeedsVerify());
        assertEquals(R.string.ErrorPassword, noOtp.getError().getCode());

        // A password the device does not accept; it is used for every login below until the last
        // block.
        controller.setOtp("9999");
        assertEquals(5211, codeOf(uploader()::login));
        assertEquals(R.string.ConnectionError, controller.authenticate().getError().getCode());
        assertEquals(R.string.SystemError, (int) withAnswer(null, () -> controller.authenticate().getError().getCode()));
        assertEquals(5201, (int) withAnswer(null, () -> codeOf(uploader()::login)));
        assertEquals(5212, (int) withAnswer(STATUS_500, () -> codeOf(uploader()::login)));
        assertEquals(5213, (int) withAnswer(EMPTY, () -> codeOf(uploader()::login)));
        assertEquals(5299, (int) withAnswer(ERROR_999, () -> codeOf(uploader()::login)));

        // With auth mode on, the wrong password is expected to give VerifyError and to ask for
        // verification again.
        startDevice(true, PrintDeviceServer.DEFAULT_AUTH_KEY);
        AuthResult wrong = controller.authenticate();
        assertTrue(wrong.getNeedsVerify());
        assertEquals(R.string.VerifyError, wrong.getError().getCode());
        // Stopped so that port 8080 is free for the next device.
        device.stop();

        // The password is now correct, but the key differs, and 5221 is still expected.
        startDevice(true, "other-key");
        controller.setOtp(PrintDeviceServer.DEFAULT_PASSWORD);
        assertEquals(5221, codeOf(uploader()::login));
    }

    @Test
    public void sendImageErrors() throws Exception {
        // Nothing is listening: 5111 from the uploader, ConnectionError from the controller.
        assertEquals(5111, codeOf(() -> uploader().upload(image, 1)));
        assertEquals(R.string.ConnectionError, controller.sendImage(image, 1).getError().getCode());
        assertEquals(R.string.SystemError, (int) withAnswer(null, () -> controller.sendImage(image, 1).getError().getCode()));
        assertEquals(5101, (int) withAnswer(null, () -> codeOf(() -> uploader().upload(image, 1))));
        assertEquals(5112, (int) withAnswer(STATUS_500, () -> codeOf(() -> uploader().upload(image, 1))));
        assertEquals(5113, (int) withAnswer(EMPTY, () -> codeOf(() -> uploader().upload(image, 1))));
        assertEquals(5199, (int) withAnswer(ERROR_999, () -> codeOf(() -> uploader().upload(image, 1))));

        startDevice(true, PrintDeviceServer.DEFAULT_AUTH_KEY);
        // The device is up, so the missing file is expected to give its own 5102 code rather than
        // a network code.
        String missing = tmp.getRoot() + "/missing.jpg";
        assertEquals(R.string.SendImageError, controller.sendImage(missing, 1).getError().getCode());
        assertEquals(5102, codeOf(() -> uploader().upload(missing, 1)));
        // auth mode on without a login: no session
        assertEquals(5122, codeOf(() -> uploader().upload(image, 1)));
        device.stop();

        startDevice(false, "other-key");
        assertEquals(5121, codeOf(() -> uploader().upload(image, 1)));
        // None of the rejected uploads may leave a file on the device.
        assertTrue(device.getSavedFiles().isEmpty());
    }

    @Test
    public void unexpectedFailureIsSystemError() {
        // With a null context each call fails inside the controller, and every such failure is
        // expected to come back as SystemError.
        UploadController noContext = new UploadController(null);
        assertEquals(R.string.SystemError, noContext.fetchAuthMode().getError().getCode());
        noContext.setOtp(PrintDeviceServer.DEFAULT_PASSWORD);
        assertEquals(R.string.SystemError, noContext.authenticate().getError().getCode());
        assertEquals(R.string.SystemError, noContext.sendImage(image, 1).getError().getCode());
    }
}
