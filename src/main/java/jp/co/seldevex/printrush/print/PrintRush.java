/*
 * A process-wide singleton runs a print job in two phases. The confirm phase asks the server for
 * its auth mode and, when that mode is on, checks a one-time password. The upload phase sends a
 * list of images one at a time. Public calls post a message code to UiHandler, which runs on the
 * looper of the thread that first created the instance and starts a worker thread for the server
 * call. Workers post other codes back, and the handler turns them into listener callbacks.
 * printState is set by whichever listener setter ran last and decides which listener gets error
 * results.
 */
package jp.co.seldevex.printrush.print;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import app.upload.UploadController;
import app.upload.result.AuthModeResult;
import app.upload.result.AuthResult;
import app.upload.result.BaseResult;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import jp.co.seldevex.printrush.R;
import jp.co.seldevex.printrush.bizlogic.image.ImageInfo;
import jp.co.seldevex.printrush.utils.Logger;

public class PrintRush {
    /**
     * Created on the first getInstance call; later calls ignore their Context argument.
     */
    private static PrintRush instance;
    private PrintState printState;

    /**
     * Holds the caller's list itself: uploadImages removes each sent image from it, so it holds
     * only the images still to send.
     */
    private ArrayList<ImageInfo> images;
    /**
     * Number of images sent in the current uploadImages run; reset to 0 when each run starts.
     */
    int uploadedCount;
    UploadController uploader;

    private UploadListener uploadListener;
    private ConfirmListener confirmListener;

    /**
     * Last server result, written by the workers and read on the handler thread by notifyResult to
     * get the error code.
     */
    volatile BaseResult uploadResult;
    volatile UploadStatus uploadStatus;
    private Thread workerThread;
    private UiHandler uiHandler;
    /**
     * Set by cancel and cleared by resumeUpload; the worker checks it around each send, so a
     * cancel takes effect only after the current image's send returns.
     */
    private volatile boolean cancelRequested;

    /**
     * UploadStatus: INIT -> START - FINISH | ERROR | -> CANCEL
     */

    private enum PrintState {
        CONFIRM_STATE, UPLOAD_STATE
    }

    private enum UploadStatus {
        INIT, START, FINISH, ERROR, CANCEL
    }

    PrintRush(Context ctx) {
        uploader = new UploadController(ctx);
        uploadResult = null;
        uploadStatus = UploadStatus.INIT;
        workerThread = null;
        uploadedCount = 0;

        uiHandler = new UiHandler(this);
    }

    public static PrintRush getInstance(Context ctx) {
        if (instance == null) {
            instance = new PrintRush(ctx);
        }
        return instance;
    }

    /**
     * Holds PrintRush through a SoftReference and drops messages once that reference is cleared.
     * Codes 100, 200 and 300 start worker threads; 500, 700, 750, 800 and 900 become listener
     * callbacks.
     */
    private static class UiHandler extends Handler {

        private final SoftReference<PrintRush> rushRef;

        // constructor: pass in the outer-class
        public UiHandler(PrintRush rush) {
            rushRef = new SoftReference<PrintRush>(rush);
        }

        @Override
        public void handleMessage(Message msg) {
            PrintRush rush = rushRef.get();
            if (rush == null) {
                return;
            }

            switch (msg.what) {
                // for workerThread to start upload
                case 300:
                    rush.startUpload();
                    break;

                // for worker thread to check password input
                case 200:
                    rush.startPasswordCheck();
                    break;

                case 100:
                    rush.startVerifyMode();
                    break;

                // UI update: upload progress
                case 800:
                    rush.notifyProgress();
                    break;

                // UI update: upload finished
                case 900:
                    rush.notifyUploadFinished();
                    break;

                // UI update: error result
                case 700:
                    rush.notifyResult();
                    break;

                // UI update: password input is required
                case 500:
                    rush.notifyConfirmRequired();
                    break;

                // UI update, error for wrong password
                case 750:
                    rush.notifyPasswordError();
                    break;

            }
        }
    }

    private void notifyConfirmRequired() {
        confirmListener.onConfirmRequired();
    }

    /**
     * Sends the error code from the last result to the confirm or upload listener, as printState
     * selects; every worker sets uploadResult before posting 700.
     */
    private void notifyResult() {
        if (printState == PrintState.CONFIRM_STATE) {
            confirmListener.onConfirmError(uploadResult.getError().getCode());
        } else {
            uploadListener.onUploadError(uploadResult.getError().getCode());
        }
    }

    private void notifyPasswordError() {
        // Passes a string resource id in the error code argument.
        confirmListener.onConfirmError(R.string.ErrorPassword);
    }

    /* ################
      * Interfaces
      * ################
     */

    public interface UploadListener {
        void onProgress(int uploadedCount);

        void onUploadFinished();

        void onUploadError(int error_code);
    }

    public interface ConfirmListener {

        void onConfirmRequired();

        void onConfirmError(int error_code);

        void onConfirmReady();
    }


    /* ###################
      * Functions for SendPrintRush
      * ################### */

    void cancel() {
        // The running uploadImages sees the cancel at its next check and stops without posting
        // 900.
        uploadStatus = UploadStatus.CANCEL;
        cancelRequested = true;
    }

    /**
     * input authentication code from user
     */
    public void submitPassword(String code) {
        // The OTP is stored on the uploader before the check thread starts, so authenticate uses
        // it.
        uploader.setOtp(code);

        uiHandler.sendEmptyMessage(200);
    }

    /**
     * sets the images to upload and resets the uploaded count
     */
    public void setImages(ArrayList<ImageInfo> images) {
        this.images = images;
        uploadedCount = 0;
    }

    public void setConfirmListener(ConfirmListener listener) {
        printState = PrintState.CONFIRM_STATE;
        this.confirmListener = listener;
    }

    /**
     * called by SendPrintRushActivity upon initialization
     */
    public void setUploadListener(UploadListener listener) {
        printState = PrintState.UPLOAD_STATE;
        this.uploadListener = listener;
    }

    void notifyUploadFinished() {
        uploadListener.onUploadFinished();
    }

    /**
     * called by SendPrintRushActivity
     */
    public int getUploadedCount() {
        return uploadedCount;
    }

    /**
     * called by SendPrintRushActivity
     */
    public int getImageCount() {
        // Counts the images still to send, not the original total, because sent images are removed
        // from the list.
        return images.size();
    }

    /**
     * asks the server whether otp input mode is required
     */
    public void requestVerifyMode() {
        uiHandler.sendEmptyMessage(100);
    }

    /**
     * Called by SendPrintRushActivity, start upload process
     * create a thread for upload to avoid blocking of UI
     */
    public void resumeUpload() {
        // Cleared before the upload starts, so a cancel left over from an earlier stop does not
        // end the new run at once.
        cancelRequested = false;
        uiHandler.sendEmptyMessage(300);
    }

    /* #####################
      * UI update
      * ##################### */
    void notifyProgress() {
        uploadListener.onProgress(uploadedCount);
    }

    /* #####################
      * Functions for Worker Thread
      * ##################### */
    void startUpload() {
        workerThread = new Thread(new Runnable() {
            public void run() {
                uploadImages();
            }
        });
        workerThread.setName("REQUEST_UPLOAD_THREAD");
        workerThread.start();
    }


    /**
     * For worker thread to check password
     */
    void startPasswordCheck() {
        workerThread = new Thread(new Runnable() {
            public void run() {
                checkPassword();
            }
        });
        workerThread.setName("REQUEST_VERIFY_THREAD");
        workerThread.start();
    }

    /**
     * For worker thread to check otp input mode
     */
    void startVerifyMode() {
        workerThread = new Thread(new Runnable() {
            public void run() {
                checkVerifyMode();
            }
        });

        workerThread.setName("REQUEST_VERIFYMODE_THREAD");
        workerThread.start();
    }

    /**
     * Synchronized on the singleton, so this method and the other worker methods never overlap; a
     * second worker blocks until the first returns. Each pass sends the head of the list. Example:
     * with three images and no errors, it posts 800 three times with counts 1, 2 and 3, then 900
     * after 100 ms. An empty list skips the loop and still posts 900.
     */
    synchronized void uploadImages() {
        uploadStatus = UploadStatus.START;

        boolean finished = true;
        uploadedCount = 0;
        while (images.size() > 0) {
            if (cancelRequested) {
                if (uploadStatus == UploadStatus.CANCEL) {
                    uiHandler.sendEmptyMessage(950);
                }
                finished = false;
                break;
            }

            ImageInfo image = images.get(0);
            uploadResult = uploader.sendImage(image.getPathToPrint(), image.getQuantity());
            // On failure the image stays at the head of the list, so a later resumeUpload retries
            // it first.
            if (!uploadResult.isSuccess()) {
                uploadStatus = UploadStatus.ERROR;
                uiHandler.sendEmptyMessage(700);
                finished = false;
                break;
            }

            // Cancelled during the send: the image is removed, but uploadedCount does not grow and
            // no 800 is posted.
            if (cancelRequested) {
                if (uploadStatus == UploadStatus.CANCEL) {
                    // the image was sent: it leaves the list so that the next run does not send it again
                    images.remove(0);
                    uiHandler.sendEmptyMessage(950);
                    finished = false;
                    break;
                }
            }

            uploadedCount++;
            images.remove(0);
            Logger.logDebug("devlog","send image: " + uploadedCount + ", isCancel: " + cancelRequested);
            uiHandler.sendEmptyMessage(800);
        }

        // finished stays true only when the loop emptied the list; the error and cancel paths set
        // it to false.
        if (finished) {
            uploadStatus = UploadStatus.FINISH;
            uiHandler.sendEmptyMessageDelayed(900, 100); // send finished
        }
    }

    synchronized void checkPassword() {
        AuthResult result = uploader.authenticate();
        uploadResult = result;

        if (result.isSuccess()) {
            // Called directly on the worker thread, not through the handler.
            confirmListener.onConfirmReady();
        } else {
            // A failed check that still needs verification clears the OTP, so the next
            // submitPassword supplies a fresh one; other failures report the server error through
            // 700.
            if (result.getNeedsVerify()) {
                // show error message and request for input again
                uploader.clearOtp();
                uiHandler.sendEmptyMessage(750);
            } else {
                uiHandler.sendEmptyMessage(700);
            }
        }
    }

    /**
     * check for whether entering otp mode
     */
    synchronized void checkVerifyMode() {
        AuthModeResult result = uploader.fetchAuthMode();
        uploadResult = result;

        // A failed request is reported through 700 before the auth mode is read.
        if (!result.isSuccess()) {
            uiHandler.sendEmptyMessage(700);
            return;
        }

        if (result.getAuthMode()) {
            // start password input process
            uiHandler.sendEmptyMessage(500);
        } else {
            // no password input needed
            confirmListener.onConfirmReady();
        }
    }
}
