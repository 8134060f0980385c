/*
 * Plays a local video in a preview screen, then lets the user choose a clip of at most 30 seconds
 * on a scrollable frame strip and opens CutVideoFrameActivity with the clip's start and end in
 * milliseconds. The boolean previewMode splits the screen into two modes. Preview mode drives a
 * 0..1000 seek bar through progressHandler. Cut mode drives a VideoTimeBar through
 * rangePlaybackHandler and stops playback at the clip end. The clip is the strip window
 * (windowStart..windowEnd, moved by scrolling) narrowed by leftTrim and rightTrim (set by the time
 * bar handles). onResume rebuilds the player, onPause stops it, and the done button first enters
 * cut mode, then extracts frames.
 */
package jp.co.seldevex.printrush.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

import jp.co.seldevex.printrush.R;
import jp.co.seldevex.printrush.adapter.HorizontalListView;
import jp.co.seldevex.printrush.adapter.VideoThumbnailAdapter;
import jp.co.seldevex.printrush.utils.AppUtils;
import jp.co.seldevex.printrush.utils.Logger;
import jp.co.seldevex.printrush.utils.VideoFrameExtractor;
import jp.co.seldevex.printrush.view.VideoTimeBar;

/**
 * Implements the time bar listener so handle touches and moves come back to onTouched and
 * onPositionChanged.
 */
public class PreviewVideoActivity extends Activity
        implements VideoTimeBar.OnTimeBarChangeListener {

    /**
     * Intent extra keys: the path is read in onCreate and forwarded, and the two time keys carry
     * the clip bounds to the cut screen.
     */
    private static final String VIDEO_SELECT_PATH = "video_select_path";
    private static final String BEGIN_TIME = "begin_time";
    private static final String END_TIME = "end_time";
    /**
     * Chooses how the first frame is shown. On API 17 and later the player is started and then
     * paused at the first rendered frame; on older releases onPrepared only seeks to 0.
     */
    private final boolean isApi17OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;

    private RelativeLayout titleBar;
    private Button doneButton;

    private VideoView videoView;
    private ImageView playButton;
    private ImageView seekEndButton;
    private ImageView seekStartButton;
    private SeekBar progressBar;
    private TextView currentTimeText;
    private TextView endTimeText;

    private StringBuilder formatBuilder;
    private String videoPath;
    private int videoWidth;
    private int videoHeight;

    /**
     * True while the user drags the seek bar; updateProgress returns early and the tick loop stops
     * rescheduling.
     */
    private boolean trackingTouch;
    /**
     * Set by completion in cut mode so the range loop stops at its next tick; in preview it makes
     * the seek bar show 0.
     */
    private boolean reachedEnd = false;
    /**
     * Set by the seek-to-end button; updateProgress then shows a full bar, and togglePlayback
     * rewinds to 0 before starting.
     */
    private boolean atEndOfVideo = false;
    private boolean controlsVisible = true;
    /**
     * Guards the cut screen so it is opened at most once per frame extraction run.
     */
    private boolean cutStarted = false;
    /**
     * Reset on every initVideoPlayer, so the first-frame pause happens once per resume.
     */
    private boolean firstFrameRendered = false;
    /**
     * Scale factor from AppUtils.computeScale, multiplied into the fixed sizes used for views.
     */
    private float displayScale = 1.0f;
    /**
     * Minimum of the screen width and height; the frame strip's track width is derived from it.
     */
    private int screenShortSide;
    private int screenLongSide;
    /**
     * Taken from the "SelectFromIntentFilter" extra; when true the cut screen is started for a
     * result that is passed back to this activity's caller.
     */
    private boolean launchedForResult = false;

    private ProgressDialog loadingDialog;
    /**
     * Preview tick loop on message 0: each tick refreshes the bar and icon, then reschedules so
     * the next tick lands on the next 200 ms boundary of playback time. For example, position 1130
     * gives 1130 % 200 = 130, so the delay is 70 ms. Callers remove pending message 0 before
     * sending a new one, so only one chain runs.
     */
    private Handler progressHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (message.what == 0) {
                int tick = updateProgress();
                updatePlayIcon();

                // No tick is scheduled while dragging; onStopTrackingTouch restarts the chain.
                if (!trackingTouch) {
                    Message next = obtainMessage(0);
                    int delay = 200 - (tick % 200);
                    sendMessageDelayed(next, delay);
                }
            }
        }
    };

    private TextView clipStartText;
    private TextView clipEndText;
    private HorizontalListView frameList;
    private VideoTimeBar timeBar;
    private VideoFrameExtractor frameExtractor;
    private int windowLength;
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (videoView == null) return;
            if (!fromUser) return;

            // Maps the 0..1000 bar value to milliseconds, e.g. progress 250 on a 120000 ms video
            // gives 30000. The long math keeps duration*progress from overflowing int on long
            // videos, and the fromUser check stops updateProgress's own setProgress calls from
            // seeking.
            long newPos = (long) videoView.getDuration() * progress / 1000L;
            videoView.seekTo((int) newPos);

            if (currentTimeText != null) {
                currentTimeText.setText(AppUtils.formatTime((int) newPos));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // Clearing both end flags makes the labels follow the thumb instead of showing 0 or
            // the full duration.
            trackingTouch = true;
            reachedEnd = false;
            atEndOfVideo = false;
            progressHandler.removeMessages(0);
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            trackingTouch = false;
            updateProgress();
            updatePlayIcon();
            progressHandler.sendEmptyMessage(0);
        }
    };

    /**
     * The window holds absolute video times and always spans windowLength after setup or a scroll.
     * The trims are offsets inward from each edge, so the clip is windowStart+leftTrim ..
     * windowEnd-rightTrim.
     */
    private int windowStart = 0;
    private int windowEnd = 0;
    private int leftTrim = 0;
    private int rightTrim = 0;

    /**
     * Cut-mode playback loop. The marker is placed as a fraction of windowLength measured from the
     * clip start. For example, windowStart 10000, leftTrim 2000, position 15000 and windowLength
     * 30000 give 0.1. The loop keeps polling on 200 ms steps until the clip end or reachedEnd,
     * then pauses, rewinds to the clip start and hides the marker.
     */
    private Handler rangePlaybackHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            int currentPos = videoView.getCurrentPosition();
            Logger.logDebug("appdebug", "cur: " + currentPos + ", left: " + leftTrim);
            timeBar.setCurrentPosition(((currentPos - windowStart - leftTrim) * 1.0f / windowLength));
            // A fresh message is taken because the handled one is recycled by the looper after
            // handleMessage returns.
            message = obtainMessage();
            Logger.logDebug("appdebug", "duration: " + videoView.getDuration());
            Logger.logDebug("appdebug", "end time: " + (windowEnd - rightTrim));

            if (currentPos < (windowEnd - rightTrim) && !reachedEnd) {
                int tick = (currentPos % 200);
                sendMessageDelayed(message, 200 - tick);
            } else {
                Logger.logDebug("appdebug", "pause()");
                videoView.pause();
                videoView.seekTo(windowStart + leftTrim);
                timeBar.hideCurrentPosition();
                playButton.setImageResource(R.drawable.media_player_play);
            }
        }
    };

    /**
     * True in preview mode and false in cut mode. It is cleared by the done button after the cut
     * UI is built and set again in resetPreviewState.
     */
    private boolean previewMode = true;
    private int framesLoaded = 0;

    /**
     * Undoes showCutTimeline when back is pressed in cut mode. It restores the video margins and
     * seek bar, resets the handles and rewinds to 0. Window and trim values are left as they are;
     * setupFrameStrip resets them on the next entry.
     */
    private void resetPreviewState() {
        ((TextView) findViewById(R.id.title_bar_text)).setText(getResources().getString(R.string.title_preview_video));
        ((RelativeLayout.LayoutParams) videoView.getLayoutParams()).leftMargin = 0;
        ((RelativeLayout.LayoutParams) videoView.getLayoutParams()).rightMargin = 0;
        findViewById(R.id.layout_progress).setVisibility(View.VISIBLE);
        findViewById(R.id.layout_timebar).setVisibility(View.GONE);
        timeBar.resetHandles();
        clipStartText.setVisibility(View.GONE);
        clipEndText.setVisibility(View.GONE);
        seekEndButton.setVisibility(View.VISIBLE);
        seekStartButton.setVisibility(View.VISIBLE);
        videoView.seekTo(0);
        progressBar.setProgress(0);
        currentTimeText.setText(AppUtils.formatTime(0));
        playButton.setImageResource(R.drawable.media_player_play);
        previewMode = true;
        showControls();
    }

    /**
     * The pending tick is removed first so the send at the end does not start a second chain. When
     * atEndOfVideo is set, the player sits at the duration, so it is rewound before starting.
     */
    private void togglePlayback() {
        progressHandler.removeMessages(0);

        if (videoView.isPlaying()) {
            videoView.pause();
        } else {
            if (atEndOfVideo) {
                videoView.seekTo(0);
                reachedEnd = false;
                atEndOfVideo = false;
            }
            videoView.start();
        }

        updatePlayIcon();
        progressHandler.sendEmptyMessage(0);
    }

    /**
     * Hides all chrome and goes fullscreen; only reached from a preview-mode touch.
     */
    private void hideControls() {
        controlsVisible = false;
        titleBar.setVisibility(View.GONE);
        findViewById(R.id.layout_progress).setVisibility(View.GONE);
        findViewById(R.id.layout_button).setVisibility(View.GONE);
        doneButton.setVisibility(View.GONE);
        enterFullscreen();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    private void enterFullscreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    /**
     * Sizes the VideoView from the dimensions read in onCreate and wires the buttons again on
     * every resume. A wider-than-tall video fills the screen's short side: a 1920x1080 video on a
     * 1080 px side becomes 1080x607. Any other video gets a scaled fixed height: with scale 1.5
     * the height is 600, and a 1080x1920 video is 337 wide.
     */
    private void layoutVideoAndControls() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int shortSide = metrics.heightPixels;
        int longSide = metrics.widthPixels;
        if (shortSide > longSide) {
            shortSide = longSide;
        }

        if (videoWidth > videoHeight) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            layoutParams.width = shortSide;
            layoutParams.height = (videoHeight * shortSide) / videoWidth;
            videoView.setLayoutParams(layoutParams);
        } else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
            layoutParams.height = (int) (400 * displayScale);
            layoutParams.width = (layoutParams.height * videoWidth) / videoHeight;
            videoView.setLayoutParams(layoutParams);
        }

        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In cut mode a play press clears reachedEnd so the range loop keeps running, and
                // it starts from wherever the player currently sits.
                if (previewMode) {
                    togglePlayback();
                    showControls();
                } else {
                    if (!videoView.isPlaying()) {
                        videoView.start();
                        reachedEnd = false;
                        timeBar.showCurrentPosition();
                        playButton.setImageResource(R.drawable.media_player_pause);
                        rangePlaybackHandler.sendEmptyMessage(0);
                    } else {
                        videoView.pause();
                        timeBar.showCurrentPosition();
                        playButton.setImageResource(R.drawable.media_player_play);
                        rangePlaybackHandler.removeMessages(0);
                    }
                }
            }
        });

        seekEndButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // These buttons are hidden in cut mode, and the check also ignores them there.
                if (!previewMode) return;
                if (reachedEnd) {
                    updateProgress();
                    updatePlayIcon();
                } else {
                    // Pausing and seeking to the duration, with the flag set, makes updateProgress
                    // show a full bar and both labels at the duration.
                    atEndOfVideo = true;
                    videoView.pause();
                    videoView.seekTo(videoView.getDuration());
                    updateProgress();
                    updatePlayIcon();
                    showControls();
                }
            }
        });

        seekStartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!previewMode) return;

                reachedEnd = false;
                atEndOfVideo = false;
                videoView.seekTo(0);
                updateProgress();
                updatePlayIcon();
                showControls();
            }
        });
    }

    /**
     * Swaps the seek bar for the time bar layout and adds side margins to the video by changing
     * its layout params in place. The step and duration set here are replaced by setupFrameStrip
     * with windowLength.
     */
    private void showCutTimeline() {
        ((TextView) findViewById(R.id.title_bar_text)).setText(getResources().getString(R.string.title_cut_video));
        ((RelativeLayout.LayoutParams) videoView.getLayoutParams()).leftMargin = (int) getResources().getDimension(R.dimen.d10);
        ((RelativeLayout.LayoutParams) videoView.getLayoutParams()).rightMargin = (int) getResources().getDimension(R.dimen.d10);
        findViewById(R.id.layout_progress).setVisibility(View.GONE);
        final RelativeLayout layoutTimeBar = findViewById(R.id.layout_timebar);
        layoutTimeBar.setVisibility(View.VISIBLE);
        layoutTimeBar.getLayoutParams().height = (int) (146 * displayScale);
        frameList = findViewById(R.id.list_frame_video);
        frameList.getLayoutParams().height = (int) (126 * displayScale);
        clipStartText = findViewById(R.id.video_time_start);
        clipEndText = findViewById(R.id.video_time_end);
        timeBar = findViewById(R.id.video_timebar);
        timeBar.setOnTimeBarChangeListener(this);
        timeBar.setStepAndDuration(1000, 30000);
        timeBar.hideCurrentPosition();
        playButton.setImageResource(R.drawable.media_player_play);
        clipStartText.setVisibility(View.VISIBLE);
        clipEndText.setVisibility(View.VISIBLE);
        seekEndButton.setVisibility(View.GONE);
        seekStartButton.setVisibility(View.GONE);
    }

    /**
     * Runs on every onResume because onPause calls stopPlayback, so the path is set again and the
     * listeners are reattached. In cut mode onPrepared seeks to the clip start so a resume keeps
     * the chosen range.
     */
    @SuppressLint("NewApi")
    private void initVideoPlayer() {
        Logger.logDebug("appdebug", "init video");

        videoView = findViewById(R.id.video_view);
        videoView.setVideoPath(this.videoPath);
        layoutVideoAndControls();
        firstFrameRendered = false;

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Logger.logDebug("appdebug1", "onPrepared");
                if (!previewMode) {
                    videoView.seekTo(leftTrim + windowStart);
                    updatePlayIcon();
                } else {
                    updateProgress();
                }

                // Starting the player makes a frame render, and the info listener below pauses it
                // right away. Older releases only seek to 0 to show a frame.
                if (isApi17OrLater) {
                    mp.start();
                } else {
                    mp.seekTo(0);
                    updatePlayIcon(); // Update play/pause button.
                }
            }
        });

        if (isApi17OrLater) {
            videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @SuppressLint("NewApi")
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                        Logger.logDebug("appdebug1", "start Render");
                        // Only the first render after init pauses; later play presses are not
                        // interrupted because the flag stays true.
                        if (!firstFrameRendered) {
                            firstFrameRendered = true;
                            mp.pause(); // We want only the first frame.
                            updatePlayIcon(); // Update play/pause button.
                        }
                    }
                    return false;
                }
            });
        }

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Preview rewinds to 0. In cut mode, reachedEnd makes the range loop's next tick
                // pause and hide the marker.
                if (previewMode) {
                    videoView.seekTo(0);
                } else {
                    reachedEnd = true;
                    videoView.seekTo(leftTrim + windowStart);
                }
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {

                Logger.logDebug("appdebug", "onError");
                // Returning false leaves the error unhandled by this listener, so VideoView's own
                // error handling still runs.
                return false;
            }
        });
    }

    private void initViews() {
        displayScale = AppUtils.computeScale(this);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int height = metrics.heightPixels;
        int width = metrics.widthPixels;
        // Orders the two display sides so screenLongSide is never smaller than screenShortSide.
        screenLongSide = height;
        screenShortSide = width;
        if (height < width) {
            screenLongSide = width;
            screenShortSide = height;
        }

        titleBar = findViewById(R.id.title_bar);
        ImageView backImage = findViewById(R.id.btn_about_back);
        // The back icon's side is (2 * d5 + 40) * displayScale pixels.
        backImage.getLayoutParams().width = (int) ((getResources().getDimension(R.dimen.d5) * 2
                + 40) * displayScale);
        backImage.getLayoutParams().height = (int) ((getResources().getDimension(R.dimen.d5) * 2
                + 40) * displayScale);
        backImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackPressed();

            }
        });

        doneButton = findViewById(R.id.btn_select_done);
        doneButton.getLayoutParams().height = (int) (100 * displayScale);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First press: pause, cancel ticks, rewind, build the cut UI and frame strip, then
                // leave preview mode.
                if (previewMode) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        progressHandler.removeMessages(0);
                    }
                    videoView.seekTo(0);
                    showCutTimeline();
                    setupFrameStrip();
                    previewMode = false;
                } else {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        rangePlaybackHandler.removeMessages(0);
                        timeBar.hideCurrentPosition();
                    }
                    // Second press: stop range playback, show the dialog and request frames before
                    // opening the cut screen.
                    showLoadingDialog();

                    // Clip length in ms. For example, windowStart 10000, leftTrim 2000, windowEnd
                    // 40000 and rightTrim 5000 give 35000 - 12000 = 23000. Integer division makes
                    // each step 766, so the 31 offsets are 0, 766, ..., 22980, counted from 0
                    // rather than from the clip's absolute start.
                    final int totalMs = (windowEnd - rightTrim) - (windowStart + leftTrim);

                    // Cut video frame

                    final int segCount = 30;
                    final ArrayList<Integer> positions = new ArrayList<>();
                    for (int i = 0; i <= segCount; i++) {
                        positions.add((totalMs / segCount) * i);
                    }

                    // Both counters are reset so each run counts its own callbacks and can open
                    // the cut screen again.
                    framesLoaded = 0;
                    cutStarted = false;

                    frameExtractor.extractFrames(positions, new VideoFrameExtractor.FrameCallback() {
                        @Override
                        public void onFrameReady() {
                            framesLoaded++;

                            // Open the cut screen once half of the frames are ready
                            if (framesLoaded >= positions.size() / 2 && !cutStarted) {
                                // With 31 positions the integer half is 15, so the 15th callback
                                // opens the screen and this flag keeps the remaining callbacks
                                // from opening it again.
                                cutStarted = true;
                                dismissLoadingDialog();

                                Intent cutIntent = new Intent(PreviewVideoActivity.this, CutVideoFrameActivity.class);
                                cutIntent.putExtra(VIDEO_SELECT_PATH, videoPath);
                                cutIntent.putExtra(BEGIN_TIME, windowStart + leftTrim);
                                cutIntent.putExtra(END_TIME, windowEnd - rightTrim);

                                // Request code 500 is matched in onActivityResult, which forwards
                                // an OK result to this activity's caller.
                                if (launchedForResult) {
                                    cutIntent.putExtra("SelectFromIntentFilter", true);
                                    startActivityForResult(cutIntent, 500);
                                } else {
                                    startActivity(cutIntent);
                                }
                            }
                        }
                    });
                }
            }
        });

        currentTimeText = findViewById(R.id.media_controller_current_time);
        endTimeText = findViewById(R.id.media_controller_end_time);
        progressBar = findViewById(R.id.media_controller_progress);
        playButton = findViewById(R.id.media_controller_play);
        seekEndButton = findViewById(R.id.media_controller_next);
        seekStartButton = findViewById(R.id.media_controller_previous);
        // Each control is 46 * displayScale pixels plus twice the d20 dimension on both sides.
        playButton.getLayoutParams().width = (int) (46 * displayScale) + (int) (getResources().getDimension(R.dimen.d20) * 2);
        playButton.getLayoutParams().height = (int) (46 * displayScale) + (int) (getResources().getDimension(R.dimen.d20) * 2);
        seekStartButton.getLayoutParams().width = (int) (46 * displayScale) + (int) (getResources().getDimension(R.dimen.d20) * 2);
        seekStartButton.getLayoutParams().height = (int) (46 * displayScale) + (int) (getResources().getDimension(R.dimen.d20) * 2);
        seekEndButton.getLayoutParams().width = (int) (46 * displayScale) + (int) (getResources().getDimension(R.dimen.d20) * 2);
        seekEndButton.getLayoutParams().height = (int) (46 * displayScale) + (int) (getResources().getDimension(R.dimen.d20) * 2);

        formatBuilder = new StringBuilder();
        new Formatter(formatBuilder, Locale.getDefault());

        if (progressBar != null) {
            progressBar.setOnSeekBarChangeListener(this.seekBarListener);
            // A max of 1000 makes the bar per-mille; the seek listener and updateProgress both
            // assume this scale.
            progressBar.setMax(1000);
        }

    }

    /**
     * Builds the thumbnail strip and resets the clip range. windowLength is the duration capped at
     * 30000 ms. frameSpan is the milliseconds covered by one thumbnail: windowLength 30000,
     * itemWidth 168 and trackWidth 1000 give 5040. Thumbnail i is taken at the middle of its span,
     * i.e. 2520, 7560 and so on.
     */
    private void setupFrameStrip() {
        // chon window length 30s
        final int videoDuration = frameExtractor.getVideoDuration();
        if (videoDuration < 30000)
            windowLength = videoDuration;
        else
            windowLength = 30000;
        timeBar.setStepAndDuration(1000, windowLength);
        final int trackWidth = (int) (screenShortSide - getResources().getDimension(R.dimen.d10) * 2);
        final int itemHeight = (int) (126 * displayScale);
        final int itemWidth = (int) (itemHeight * frameExtractor.getAspectRatio());
        final int frameSpan = windowLength * itemWidth / trackWidth;
        final ArrayList<Integer> frameMilliseconds = new ArrayList<>();

        int frameCount;
        if (videoDuration < 30000){
            // Short video: enough thumbnails to fill the track plus one, e.g. the integer quotient
            // 1000 / 168 = 5 gives 6. The strip is made non-scrollable because the window already
            // covers the whole video.
            frameCount = (int)Math.ceil(trackWidth / itemWidth + 1);
            for (int i = 0; i < frameCount; i++) {
                frameMilliseconds.add((int) (frameSpan * (0.5 + i)));
            }
        }else {
            // Long video: one thumbnail per span across the whole duration plus one, e.g. 100000 /
            // 5040 = 19 gives 20.
            frameCount = (int) (Math.ceil(videoDuration / frameSpan) + 1);
            for (int i = 0; i < frameCount; i++) {
                frameMilliseconds.add((int) (frameSpan * (0.5 + i)));
            }
        }

        VideoThumbnailAdapter adapter = new VideoThumbnailAdapter(
                this,
                frameExtractor,
                frameMilliseconds
        );

        frameList.setAdapter(adapter);
        if(videoDuration < 30000)
            frameList.setScrollable(false);

        frameList.setOnScrollListener(new HorizontalListView.OnScrollListener() {
            @Override
            public void onScrolled(float dx) {
                // Converts scrolled pixels to ms at windowLength per trackWidth, e.g. dx -50 over
                // 1000 px of a 30000 ms window gives -1500. A backward move clamps the start at 0
                // and a forward move clamps the end at the duration. The other edge follows, so
                // the window keeps its length and the trims slide along with it.
                int delta = (int) ((windowLength * dx) / trackWidth);
                if (delta < 0) {
                    windowStart += delta;
                    if (windowStart < 0) windowStart = 0;
                    windowEnd = windowStart + windowLength;
                } else {
                    windowEnd += delta;
                    if (windowEnd > videoDuration) windowEnd = videoDuration;
                    windowStart = windowEnd - windowLength;
                }

                // Seeks to the new clip start so the shown frame follows the scroll; the labels
                // are posted through runOnUiThread.
                videoView.seekTo(windowStart + leftTrim);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        clipStartText.setText(AppUtils.formatTime(windowStart + leftTrim));
                        clipEndText.setText(AppUtils.formatTime(windowEnd - rightTrim));
                    }
                });
            }
        });

        // Starts each cut session at the beginning of the video with no trims, discarding any
        // range from an earlier session.
        windowStart = 0;
        windowEnd = windowLength;
        leftTrim = 0;
        rightTrim = 0;
        clipStartText.setText(AppUtils.formatTime(0));
        clipEndText.setText(AppUtils.formatTime(windowEnd));
    }

    /**
     * Refreshes the preview bar and labels and returns the playback position that progressHandler
     * uses to align its next tick. It returns 0 when there is no view, while dragging, or when -1
     * is reported. For example, position 45000 of 180000 gives bar value 250. The duration > 0
     * check avoids division by zero.
     */
    private int updateProgress() {

        int position;
        int duration;
        if (videoView == null || trackingTouch) {
            return 0;
        }
        // At the end the bar is forced full and both labels show the duration, since the reported
        // position may not reach it.
        if (atEndOfVideo) {
            duration = videoView.getDuration();
            if (duration == -1) {
                return 0;
            }
            if (progressBar != null) {
                progressBar.setProgress(1000);
                endTimeText.setText(AppUtils.formatTime(duration));
                currentTimeText.setText(AppUtils.formatTime(duration));
            }
            return duration;
        }
        else {
            position = videoView.getCurrentPosition();
            if (position == -1)
                return 0;
        }

        duration = videoView.getDuration();
        if (duration == -1) {
            return 0;
        }

        // Update the progress bar
        if (progressBar != null) {
            // After completion in cut mode the bar and current label read 0 rather than the
            // player's position.
            if (reachedEnd) {
                progressBar.setProgress(0);
            } else if (duration > 0) {
                long pos = 1000L * position / duration;
                progressBar.setProgress((int) pos);
            }
        }
        if (endTimeText != null) {
            endTimeText.setText(AppUtils.formatTime(duration));
        }
        if (currentTimeText != null) {
            currentTimeText.setText(
                    reachedEnd ? AppUtils.formatTime(0) : AppUtils.formatTime(position)
            );
        }

        return position;
    }

    /**
     * Reverses hideControls; it is called on resume, on back with hidden controls, and after
     * preview-mode buttons.
     */
    private void showControls() {
        controlsVisible = true;
        titleBar.setVisibility(View.VISIBLE);
        // The seek bar belongs to plain playback; the cut timeline takes its place in cut mode.
        findViewById(R.id.layout_progress).setVisibility(previewMode ? View.VISIBLE : View.GONE);
        findViewById(R.id.layout_button).setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.VISIBLE);
        exitFullscreen();
    }

    private void showLoadingDialog() {

        // The dialog is created once and reused. It is not cancelable, so it stays until
        // dismissLoadingDialog runs from the frame callback.
        if (loadingDialog == null) {
            loadingDialog = new ProgressDialog(PreviewVideoActivity.this);
            loadingDialog.setMessage("Loading...");
            loadingDialog.setCancelable(false);
        }
        loadingDialog.show();
    }

    private void exitFullscreen() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void updatePlayIcon() {
        playButton.setImageResource(
                videoView.isPlaying() ? R.drawable.media_player_pause : R.drawable.media_player_play
        );
    }

    @Override
    public void onTouched() {
        timeBar.hideCurrentPosition();
        if (videoView.isPlaying()) {
            rangePlaybackHandler.removeMessages(0);
            videoView.pause();
            playButton.setImageResource(R.drawable.media_player_play);
        }
    }

    @Override
    public void onPositionChanged(boolean isStart, int position) {
        if (isStart) {
            leftTrim = position;
            clipStartText.setText(AppUtils.formatTime(windowStart + leftTrim));
        } else {
            rightTrim = windowLength - position;
            Logger.logDebug("appdebug", "timebar: " + windowLength);
            Logger.logDebug("appdebug", "end: " + windowEnd + ", right: " + rightTrim);
            Logger.logDebug("appdebug", "start: " + windowStart + ", left: " + leftTrim);
            clipEndText.setText(AppUtils.formatTime(
                    (windowEnd - rightTrim) < 1000 ?
                            1000 : windowEnd - rightTrim));
            if ((windowEnd - rightTrim) <= videoView.getCurrentPosition()) {
                return;
            }
        }

        videoView.seekTo(windowStart + leftTrim);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result from the cut screen is passed back to this activity's caller and this
        // screen finishes; other results use the default handling.
        if ((requestCode == 500)
                && (resultCode == RESULT_OK)) {
            setResult(RESULT_OK, data);
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back works in steps: cut mode returns to preview, hidden controls are shown again, and
        // only then is playback stopped and the activity left.
        if (!previewMode) {
            if (videoView.isPlaying()) {
                videoView.pause();
                rangePlaybackHandler.removeMessages(0);
                timeBar.hideCurrentPosition();
            }
            resetPreviewState();
        } else if (!controlsVisible) {
            showControls();
        } else {
            if (videoView != null) {
                videoView.pause();
                videoView.stopPlayback();
            }

            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_video);

        // The video dimensions must be read here, because onResume runs layoutVideoAndControls and
        // it divides by them.
        launchedForResult = getIntent().getBooleanExtra(
                "SelectFromIntentFilter", false);

        videoPath = getIntent().getStringExtra(VIDEO_SELECT_PATH);
        frameExtractor = VideoFrameExtractor.create(this, videoPath);
        videoWidth = frameExtractor.getWidth();
        videoHeight = frameExtractor.getHeight();

        initViews();
    }

    @Override
    protected void onDestroy() {
        // Releases the extractor created in onCreate; it is used by the strip and by frame
        // extraction until then.
        frameExtractor.release();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Both loops are cancelled before stopPlayback so no tick touches the stopped player;
        // onResume builds a new one.
        rangePlaybackHandler.removeMessages(0);
        if (timeBar != null) {
            timeBar.hideCurrentPosition();
        }
        progressHandler.removeMessages(0);
        if (videoView != null) {
            videoView.pause();
            videoView.stopPlayback();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the end flags so the rebuilt player starts from a normal state; previewMode is
        // kept, so a resume in cut mode returns to the clip start.
        atEndOfVideo = false;
        reachedEnd = false;
        initVideoPlayer();
        showControls();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN toggles the controls; cut mode falls through to the default handling so
        // the timeline views get their touches.
        if (previewMode) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (!controlsVisible) {
                    showControls();
                } else {
                    hideControls();
                }

            }
            // In preview mode a touch toggles the controls and is consumed here.
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }
}
