/*
 * Wraps one MediaMetadataRetriever opened on a file path. The constructor reads width, height and
 * duration once, and getFrame looks up a millisecond position in an LruCache before asking the
 * retriever to decode it. extractFrames runs getFrame over a list in an AsyncTask, so the cache
 * fills off the main thread, and later loadFrame calls find the frames there. getFrame and release
 * share the object's lock, so a background decode and a release never use the retriever at the
 * same time. After release the object must not be used again.
 */
package jp.co.seldevex.printrush.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads the size, duration, date and frames of one video file through MediaMetadataRetriever.
 * Frames are kept in a memory cache keyed by their time in milliseconds, so a frame taken once
 * (or ahead by extractFrames) is not decoded again.
 */
public class VideoFrameExtractor {

    /**
     * Told on the main thread each time extractFrames has one more frame ready.
     */
    public interface FrameCallback {
        void onFrameReady();
    }

    private final MediaMetadataRetriever retriever;
    private final int width;
    private final int height;
    private final int duration;
    private final LruCache<Integer, Bitmap> frameCache;

    private VideoFrameExtractor(MediaMetadataRetriever retriever) {
        this.retriever = retriever;
        // If the file lacks one of these keys, extractMetadata gives null and parseInt throws
        // NumberFormatException, so create fails.
        this.width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        this.height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        this.duration = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        // The cache takes an eighth of the heap, counted in bitmap bytes.
        frameCache = new LruCache<Integer, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(Integer key, Bitmap value) {
                // Returns bytes so that entries are counted in the same unit as the byte limit
                // passed to the constructor.
                return value.getByteCount();
            }
        };
    }

    /**
     * Opens the video file at path. An unreadable file throws IllegalArgumentException.
     */
    public static VideoFrameExtractor create(Context context, String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(path);
        Logger.logDebug("devlog", "video opened: " + path);
        return new VideoFrameExtractor(retriever);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Returns the duration in milliseconds.
     */
    public int getVideoDuration() {
        return duration;
    }

    /**
     * Returns width over height, e.g. 1.777 for 1920x1080.
     */
    public float getAspectRatio() {
        // The cast makes this float division, so a height of 0 gives Infinity rather than an
        // exception.
        return (float) width / height;
    }

    /**
     * Returns the frame at the given time in milliseconds, or null when none can be decoded.
     */
    public synchronized Bitmap getFrame(int ms) {
        Bitmap frame = frameCache.get(ms);
        if (frame == null) {
            // getFrameAtTime takes microseconds. The long multiply avoids int overflow for
            // positions past 2,147,483 ms, about 35.8 minutes. OPTION_CLOSEST decodes the nearest
            // frame rather than the nearest sync frame.
            frame = retriever.getFrameAtTime(ms * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
            // A failed decode is not cached, so the same position is decoded again on each later
            // call.
            if (frame != null) {
                frameCache.put(ms, frame);
            }
        }
        return frame;
    }

    /**
     * Puts the frame at the given time in milliseconds into the view.
     */
    public void loadFrame(int ms, ImageView view) {
        // Runs getFrame on the calling thread. An uncached frame is decoded here, and the call
        // waits on the lock while extractFrames is decoding.
        view.setImageBitmap(getFrame(ms));
    }

    /**
     * Returns the video's date metadata as stored, e.g. "20150822T101530.000Z", or null.
     */
    public String getMetadataDate() {
        return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
    }

    /**
     * Decodes the frames at the given times (milliseconds) in the background into the cache and
     * calls the callback on the main thread after each one.
     */
    public void extractFrames(final ArrayList<Integer> positions, final FrameCallback callback) {
        // execute() runs tasks on AsyncTask's serial executor, so extractFrames calls from all
        // instances queue one behind another.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The list is read on the background thread, so the caller must not change it
                // until the last callback.
                for (int position : positions) {
                    getFrame(position);
                    // Called once for every position, even when getFrame returned null, so the
                    // callback runs exactly positions.size() times.
                    publishProgress();
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                callback.onFrameReady();
            }
        }.execute();
    }

    /**
     * Drops the cached frames and frees the retriever. The extractor cannot be used afterwards.
     */
    public synchronized void release() {
        // The cache is emptied first, so no bitmap from this video is kept after the retriever is
        // gone; a failure to release is logged, not thrown.
        frameCache.evictAll();
        try {
            retriever.release();
        } catch (IOException e) {
            Logger.logError("devlog", "releasing the video failed", e);
        }
    }
}
