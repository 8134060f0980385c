/*
 * Lets the user scrub through a video clip between begin and end times given in the launching
 * intent, pick frames, and save the picked frames as JPEG files. A draggable small preview snaps
 * to one of 29 evenly spaced times. A short tap on it selects that time, and picked times appear
 * in a horizontal list where taps toggle them. Selection lives in two parallel lists plus a
 * running count, and together with the print cart it is capped by
 * SelectPhotoActivity.MAX_SELECTION. Done starts a background task that extracts, saves, registers
 * and tags each selected frame. It then returns the saved URIs to the caller or opens the print
 * screen.
 */
package jp.co.seldevex.printrush.gallery;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.co.seldevex.printrush.R;
import jp.co.seldevex.printrush.adapter.HorizontalListView;
import jp.co.seldevex.printrush.adapter.VideoFrameAdapter;
import jp.co.seldevex.printrush.open.MainMenuActivity;
import jp.co.seldevex.printrush.print.PrintPhotoActivity;
import jp.co.seldevex.printrush.utils.AppUtils;
import jp.co.seldevex.printrush.utils.Logger;
import jp.co.seldevex.printrush.utils.VideoFrameExtractor;

public class CutVideoFrameActivity extends Activity {
	// views
	private RelativeLayout smallVideoLayout;
	private ImageView previewSmall;
	private ImageView previewLarge;
	private Button doneButton;
	private HorizontalListView frameList;
	private VideoFrameAdapter frameAdapter;
	private ImageView checkIcon;

	// helper
	private VideoFrameExtractor videoHelper;

	/**
	 * Clip bounds read from the intent. duration is endTime - beginTime, set in initViews, and
	 * every frame time below uses the same units.
	 */
	private int beginTime, endTime, duration;

	/**
	 * Filled once with 29 grid times in initViews; only element 0 is read afterwards, and the drag
	 * code recomputes the same grid itself.
	 */
	private ArrayList<Integer> frameTimes;      // time of all frames
	/**
	 * Only grows: a time is appended the first time it is selected and is never removed, so row
	 * positions in frameList stay stable.
	 */
	private ArrayList<Integer> selectedTimes;   // time of all frames saving
	private ArrayList<Boolean> selectedFlags;   // whether a frame is selected saving

	private String videoPath;
	private float scale = 1.0f;
	private int screenHeight;
	private int screenWidth;

	private int currentTime;

	private boolean pickMode;
	/**
	 * Number of true entries in selectedFlags. Every select and deselect path keeps it in step,
	 * and it drives both the cart limit and the Done button.
	 */
	private int selectedCount = 0;
	

    /**
     * Runs on a short tap of the small preview. It does nothing when currentTime is already
     * selected. It shows the limit message instead when cart size plus this screen's picks already
     * reach MAX_SELECTION; for example, with a limit of 10, 7 cart items and 3 picks block a
     * fourth.
     */
    private void selectCurrentFrame() {
        // select current frame
        int index = selectedTimes.indexOf(currentTime);
        if(index < 0 || !selectedFlags.get(index))
        {
        	if(MainMenuActivity.getPrintCart().size() + selectedCount >= SelectPhotoActivity.MAX_SELECTION)
        	{
        		AppUtils.showMessageDialog(this,
        				getResources().getQuantityString(R.plurals.msg_select_photo_max, SelectPhotoActivity.MAX_SELECTION, SelectPhotoActivity.MAX_SELECTION));
        	}
        	else
        	{
        		// selectedTimes and selectedFlags are parallel lists indexed together. Deselecting
        		// only clears the flag and keeps the time, so a deselected time is selected again
        		// at its own index.
        		if (index < 0) {
        			selectedTimes.add(currentTime);
        			selectedFlags.add(true);
        		} else {
        			selectedFlags.set(index, true);
        		}
                selectedCount++;
                // A new adapter is built over the lists here, while list taps only call
                // setSelectedFlags; this path is the one that makes a newly appended time show up
                // as a row.
                frameAdapter = new VideoFrameAdapter(this, videoHelper, selectedTimes, selectedFlags);
                frameList.setAdapter(frameAdapter);

                // Marks the preview as selected, matching what the drag code shows when it lands
                // on a selected time.
                smallVideoLayout.setBackgroundResource(R.drawable.cut_border_select);
                checkIcon.setImageResource(R.drawable.check_white);
                this.updateDoneButton();
        	}
        }
    }

	private void initViews() {
		// compute screen ratio
		this.scale = AppUtils.computeScale(this);

		// compute screen width/height
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		this.screenHeight = metrics.heightPixels; // screen height by pixels
		this.screenWidth = metrics.widthPixels; // screen width by pixels
		// Makes screenHeight the larger and screenWidth the smaller dimension via an XOR swap, so
		// the layout math uses the portrait width in either orientation. For example, 1920 wide by
		// 1080 high becomes width 1080, height 1920.
		if (screenHeight < screenWidth) {
			screenHeight = screenHeight ^ screenWidth;
			screenWidth = screenHeight ^ screenWidth;
			screenHeight = screenWidth ^ screenHeight;
		}

		/*** TITLE BAR ***/
		// back button
		ImageView btnBack = findViewById(R.id.btn_about_back);
		btnBack.getLayoutParams().width = (int) ((40 + getResources()
				.getDimension(R.dimen.d5) * 2) * scale);
		btnBack.getLayoutParams().height = (int) ((40 + getResources()
				.getDimension(R.dimen.d5) * 2) * scale);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				CutVideoFrameActivity.this.finish();
			}
		});

		// select done button
		doneButton = findViewById(R.id.btn_select_done);
		doneButton.getLayoutParams().height = (int) (100 * scale);
		// Stays hidden until at least one frame is selected; updateDoneButton shows it.
		doneButton.setVisibility(View.INVISIBLE);
		doneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SaveFramesTask().execute();
			}
		});

		previewSmall = findViewById(R.id.img_preview_small);
		previewSmall.getLayoutParams().width = (int) (126 * scale);
		previewSmall.getLayoutParams().height = (int) (126 * scale);

		previewLarge = findViewById(R.id.img_preview_large);

		/*** Frame preview ***/

		// selected frames list
		findViewById(R.id.layout_frame_selected).getLayoutParams().height = (int) (160 * scale);
		frameList = findViewById(R.id.list_frame_selected);

		// small video
		smallVideoLayout = findViewById(R.id.layout_video_small);
		smallVideoLayout.getLayoutParams().width = (int) (132 * scale);
		smallVideoLayout.getLayoutParams().height = (int) (132 * scale);
		smallVideoLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onVideoTouch(event);
			}
		});

		// Portrait video (ratio below 1) gets the full strip height of 160 units minus d4 on each
		// side. Wider video divides that height by the ratio, so 142 px available at 16:9 gives
		// about 80 px.
		if (videoHelper.getAspectRatio() < 1.0f) {
			frameList.getLayoutParams().height = (int) (160 * scale - 2*getResources().getDimension(R.dimen.d4));
		} else {
			frameList.getLayoutParams().height = (int) ((160 * scale - 2*getResources().getDimension(R.dimen.d4)) / videoHelper.getAspectRatio());
		}

		/*** LIST FRAMES ***/
		// frames background
		findViewById(R.id.layout_frame).getLayoutParams().height = (int) (134 * scale);

		// frame thumbnails
		LinearLayout framesList = findViewById(R.id.list_frame);
		framesList.getLayoutParams().height = (int) (90 * scale);
		// Number of thumbnails needed to fill the strip, plus one, rounded up. For example, 1000
		// px of usable width at scale 1 gives 1000/90 = 11.1, +1 = 12.1, ceil = 13.
		int numFrames = (int) Math.ceil(((int) (screenWidth - getResources().getDimension(R.dimen.d20) * 2) / (90 * scale)) + 1);
		duration = endTime - beginTime;
		// Integer division; each thumbnail shows the midpoint of its slice. With duration 13000
		// and 13 frames, step is 1000 and times are begin+500, begin+1500, and so on.
		int step = duration / (numFrames);

		// add views to list
		for (int i = 0; i < numFrames; i++) {
			ImageView frame = new ImageView(this);
			framesList.addView(frame, new LinearLayout.LayoutParams((int) (90 * scale), (int) (90 * scale)));
			videoHelper.loadFrame((int)(beginTime + step*(i+0.5)), frame);
		}

		// frames for saving
		for(int i = 0; i < 29; i++) {
			frameTimes.add(beginTime + (duration / 29)*i);
		}

		// select frames listener
		frameList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// position indexes selectedFlags directly, because the adapter was built over
				// selectedTimes and selectedFlags in that order.
				if (selectedFlags.get(position)) {
					// unselect frame
					selectedCount--;
					selectedFlags.set(position, false);
				} else {
					// The same cart-plus-selection limit as selectCurrentFrame, checked only when
					// turning a flag on; deselecting is always allowed.
					if(MainMenuActivity.getPrintCart().size() + selectedCount >= SelectPhotoActivity.MAX_SELECTION)
                	{
                		AppUtils.showMessageDialog(CutVideoFrameActivity.this,
                				getResources().getQuantityString(R.plurals.msg_select_photo_max, SelectPhotoActivity.MAX_SELECTION, SelectPhotoActivity.MAX_SELECTION));
                		return;
                	}
                	else
                	{
                		// select frame
    					selectedCount++;
    					selectedFlags.set(position, true);
                	}
				}
				frameAdapter.setSelectedFlags(selectedFlags);

				CutVideoFrameActivity.this.updateDoneButton();
			}
		});

		// select done icon
		checkIcon = findViewById(R.id.img_check_selected);

		// Starts both previews at the first grid time, beginTime, with the small preview at the
		// left end of the track.
		currentTime = frameTimes.get(0);
		videoHelper.loadFrame(frameTimes.get(0), previewSmall);
		videoHelper.loadFrame(frameTimes.get(0), previewLarge);
	}

	private void updateDoneButton() {
		// enable Done button
		doneButton.setVisibility(selectedCount > 0 ? View.VISIBLE : View.INVISIBLE);
	}

	private float dragOffset;
	private boolean tapPending;
	private float downX, downY;
	private long lastTouchTime;

	/**
	 * Processes when the layout touched
	 *
	 * @param event {@link MotionEvent}
	 * @return {@link Boolean}
	 */
	public boolean onVideoTouch(MotionEvent event) {
		// Dragging moves the small preview along the strip and scrubs both previews. A press that
		// stays within 10 px and lifts within 300 ms counts as a tap and selects the current time.
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Distance between the view's left edge and the finger, so the view keeps its grip
			// point instead of jumping under the finger while dragging.
			dragOffset = smallVideoLayout.getX() - event.getRawX();

			downX = event.getX();
			downY = event.getY();

			lastTouchTime = System.currentTimeMillis();
			tapPending = true;
			break;

		case MotionEvent.ACTION_MOVE:
			// Movement over 10 px on either axis turns the gesture into a drag for the rest of the
			// press; tapPending is reset only on the next ACTION_DOWN.
			if (Math.abs(downX - event.getX()) > 10 || Math.abs(downY - event.getY()) > 10) {
				tapPending = false;
			}

			if(!tapPending) {
				float nextX = event.getRawX() + dragOffset;

				// Clamps x to the track, which is the screen width minus d20 on both sides minus
				// the preview's own width.
				if (nextX < 0) {
					nextX = 0;
				} else if (nextX > screenWidth - getResources().getDimension(R.dimen.d20) * 2 - smallVideoLayout.getLayoutParams().width) {
					nextX = screenWidth - getResources().getDimension(R.dimen.d20) * 2 - smallVideoLayout.getLayoutParams().width;
				}

				smallVideoLayout.animate().x(nextX).setDuration(0).start();

				// get current time
				int t = (int) (nextX * duration / (screenWidth - getResources().getDimension(R.dimen.d20) * 2 - smallVideoLayout.getLayoutParams().width));
				currentTime = beginTime + (t / (duration / 29))*(duration / 29);

				// check selected
				if (selectedTimes.contains(currentTime) && selectedFlags.get(selectedTimes.indexOf(currentTime))) {
					smallVideoLayout.setBackgroundResource(R.drawable.cut_border_select);
					checkIcon.setImageResource(R.drawable.check_white);
				} else {
					smallVideoLayout.setBackgroundResource(R.drawable.cut_border_unselect);
					checkIcon.setImageResource(R.drawable.scissor);
				}

				// show preview
				videoHelper.loadFrame(currentTime, previewSmall);
				videoHelper.loadFrame(currentTime, previewLarge);
			}
			break;

		case MotionEvent.ACTION_UP:
			if (tapPending) {
				// Only a press lifted within 300 ms of ACTION_DOWN selects; a longer still press
				// does nothing.
				if(System.currentTimeMillis() - lastTouchTime < 300) {
					this.selectCurrentFrame();
				}
			}
			break;

		default:
			// Other actions are reported as unhandled.
			return false;
		}

		return true;
	}

	/**
	 * Saves a bitmap to disk and return saved path if success
	 *
	 * @param bitmap bitmap to be saved
	 */
	public String saveBitmap(Bitmap bitmap, String filename) {
		// The empty string is the failure result; SaveFramesTask checks for it before using the
		// path.
		String path = "";

		try {
			String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/PlayPhoto";

			File dir = new File(dirPath);
			// Creates the directory if needed and returns "" when mkdirs fails. An IO error while
			// writing also ends with "", since path is assigned only after close.
			if (!dir.isDirectory() || !dir.exists()) {
				if (!dir.mkdirs()) {
					return path;
				}
			}

			// found saved directory success --> write to disk
			File file = new File(dirPath, filename + ".jpg");
			FileOutputStream fos = new FileOutputStream(file);
			// JPEG at quality 100. Filenames carry a millisecond timestamp, so each save normally
			// gets a fresh file.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();

			path = file.getAbsolutePath();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return path;
	}

	/*** Background task for saving image ***/
	private class SaveFramesTask extends AsyncTask<Void, Void, ArrayList<String>> {
		ProgressDialog progressDialog;
		/**
		 * Set by the dialog's cancel button on the UI thread. doInBackground reads it before each
		 * frame and again after each save.
		 */
		boolean cancelled = false;
		private int progressCount;

		@SuppressLint("SimpleDateFormat")
		@Override
		protected ArrayList<String> doInBackground(Void... params) {
			String versionName = AppUtils.getAppVersionName(CutVideoFrameActivity.this);

			ArrayList<String> savedImageUri = new ArrayList<String>();

			/***** Save pictures ***/
			for (int i = 0; i < selectedTimes.size(); i++) {
				if (cancelled) {
					// cancelled by user
					return null;
				}

				// Only flagged entries are saved, in the order the times were first selected.
				if (selectedFlags.get(i)) {
					// selected
					int time = selectedTimes.get(i);

					// get picture
					Bitmap targetBitmap = videoHelper.getFrame(time);

					// save picture
					String savedPath = saveBitmap(targetBitmap, "frame_saved_" + System.currentTimeMillis());

					// A non-empty path means the JPEG was written. A cancel that arrives during
					// the save deletes the new file and ends the task.
					if (!savedPath.equals("")) {
						/* found save path successfully */

						if (cancelled) {
							// cancelled by user
							// delete file
							new File(savedPath).delete();

							return null;

						} else {
							/* COMPLETED */

							savedImageUri.add(Uri.fromFile(new File(savedPath)).toString());

							/** Add image to MediaStore */
							// create ContentValues
							ContentValues values = new ContentValues(7);
							values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
							values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
							values.put(MediaStore.Images.Media.DATA, savedPath);
							Uri imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

							/** Add EXIF data for saved image */
							try {
								// get saved image
								ExifInterface exif = new ExifInterface(savedPath);

								// add software
								String software = "Play!Photo v" + versionName;
								exif.setAttribute(ExifInterface.TAG_SOFTWARE, software);

								// add current time
								SimpleDateFormat exifFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
								String currentDateAndTime = exifFormat.format(new Date(System.currentTimeMillis()));
								exif.setAttribute(ExifInterface.TAG_DATETIME, currentDateAndTime);

								// add capturing time (metadata)
								Logger.logDebug("framecut", "metadata: " + videoHelper.getMetadataDate());
								String captureTime = videoHelper.getMetadataDate();
								// correct time format
								if (captureTime != null) {
									SimpleDateFormat metadataFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSSZ");
									try {
										// The metadata pattern's Z expects a numeric offset such
										// as +0000, so a trailing literal Z is rewritten to +0000
										// before parsing. A parse failure clears captureTime.
										captureTime = captureTime.replaceAll("Z$", "+0000");
										captureTime = exifFormat.format(metadataFormat.parse(captureTime));
									} catch (ParseException e) {
										e.printStackTrace();
										captureTime = null;
									}
								}
								// Falls back to the video file's last-modified time when the
								// metadata date is missing or unparseable.
								if (captureTime == null) {
									File videoFile = new File(videoPath);
									captureTime = exifFormat.format(new Date(videoFile.lastModified()));
								}
								Logger.logDebug("framecut", "time format: " + captureTime);
								exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, captureTime);
								exif.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, captureTime);

								// save change
								exif.saveAttributes();

							} catch (IOException e) {
							}

							/** Send broadcast to refresh gallery */
							CutVideoFrameActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri));
						}
					} else {
						// cannot save image file
						AppUtils.showTitledOkDialog(CutVideoFrameActivity.this, "Error", "Save image error", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						cancel(true);
					}
					// update progress
					publishProgress((Void) null);
				}
			}

			return savedImageUri;
		}

		@Override
		protected void onPostExecute(final ArrayList<String> result) {
			progressDialog.dismiss();
			// AsyncTask calls this only when the task was not cancelled. An empty result shows
			// nothing and leaves the user on this screen.
			if (result.size() > 0) {
				// show Done
				AppUtils.showTitledDialog(CutVideoFrameActivity.this,
						getResources().getString(R.string.title_dialog_cut_video_done),
						getResources().getString(R.string.text_dialog_cut_video_done),
						getResources().getString(R.string.done_dialog_cut_video_done),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								String[] uris = new String[result.size()];
								for (int i = 0; i < result.size(); i++) {
									uris[i] = result.get(i);
								}

								// In pick mode the URIs go back to the caller in the launching
								// intent and this screen finishes. Otherwise the print screen
								// opens and this one stays on the stack.
								if (pickMode) {
									Intent intent = getIntent();
									intent.putExtra("image_uri", uris);
									setResult(RESULT_OK, intent);
									finish();
								} else {
									Intent intent = new Intent(CutVideoFrameActivity.this, PrintPhotoActivity.class);
									intent.putExtra("image_uri", uris);
									CutVideoFrameActivity.this.startActivity(intent);
								}
							}
						});
			}
		}

		@Override
		protected void onProgressUpdate(Void... progress) {
			// Counts processed frames; the dialog's max is the number of selected flags, so the
			// bar reaches full after the last one.
			progressCount++;

			progressDialog.setProgress(progressCount);
		}

		@Override
		protected void onPreExecute() {
			// init progress dialog
			progressDialog = new ProgressDialog(CutVideoFrameActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.setMessage(getResources().getString(R.string.title_dialog_cut_video));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			cancelled = false;

			// set progress
			int nSelected = 0;
			// Counts true flags again for the dialog's max instead of using selectedCount; the two
			// match when every path keeps selectedCount in step.
			for (int i = 0; i < selectedTimes.size(); i++) {
				if (selectedFlags.get(i)) {
					nSelected++;
				}
			}
			Logger.logDebug("framecut", "num selected: " + nSelected);

			progressDialog.setProgress(0);
			progressDialog.setMax(nSelected);
			// Sets the flag that doInBackground polls and also cancels the task, so onPostExecute
			// will not run.
			progressDialog.setButton(getResources().getString(R.string.cancel_dialog_cut_video), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int i) {
					cancelled = true;
					cancel(true);
				}
			});

			progressDialog.show();
		}
	}

	/** Initializing... */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cut_video_frame);

		// get params
		pickMode = getIntent().getBooleanExtra("SelectFromIntentFilter", false);
		videoPath = getIntent().getStringExtra("video_select_path");
		beginTime = getIntent().getIntExtra("begin_time", 0);
		endTime = getIntent().getIntExtra("end_time", 0);

		// Must exist before initViews, which reads its aspect ratio and loads every thumbnail and
		// preview through it; the three lists are likewise created before initViews fills
		// frameTimes.
		videoHelper = VideoFrameExtractor.create(this, videoPath);

		// init data
		frameTimes = new ArrayList<Integer>();
		selectedTimes = new ArrayList<Integer>();
		selectedFlags = new ArrayList<Boolean>();

		// init views
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Release helper
		videoHelper.release();
		// The helper is released before super.onDestroy.
		super.onDestroy();
	}
}
