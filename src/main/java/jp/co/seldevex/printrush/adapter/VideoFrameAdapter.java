/*
 * Lays out extracted video frames as cells, each with a selection overlay shown when the parallel
 * flag list marks it. The constructor fits the cell size to the extractor's aspect ratio; getView
 * applies that size to new cells and asks the extractor to draw the frame for each time value.
 * setSelectedFlags swaps in a new flag list and redraws.
 */
package jp.co.seldevex.printrush.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import jp.co.seldevex.printrush.R;
import jp.co.seldevex.printrush.utils.AppUtils;
import jp.co.seldevex.printrush.utils.VideoFrameExtractor;

public class VideoFrameAdapter extends ArrayAdapter<Integer> {
    private Context context;
    private ArrayList<Integer> frameTimes;
    private ArrayList<Boolean> selectedFlags;
    private VideoFrameExtractor extractor;

    float scale;
    /**
     * Static, so every instance shares the size; each constructor overwrites it, and rows inflated
     * afterwards use the latest values.
     */
    private static int frameWidth = 100;
    private static int frameHeight = 100;

    public VideoFrameAdapter(Context context, VideoFrameExtractor extractor, ArrayList<Integer> frameTimes, ArrayList<Boolean> flags) {
        super(context, R.layout.view_video_frame_selected_item, frameTimes);
        this.context = context;
        this.frameTimes = frameTimes;
        this.selectedFlags = flags;
        this.extractor = extractor;
        scale = AppUtils.computeScale(this.context);
        // the longer side gets the full cell size, the other follows the aspect ratio
        if (extractor.getAspectRatio() > 1) {
            // Example with scale 1 and d4 at 4 px: the side is 160 minus 8, so 152; an aspect of
            // 1.78 gives 152 by 85, one of 0.5 gives 76 by 152, and exactly 1 takes the else
            // branch and gives 152 square.
            frameWidth = (int) (160 * scale - context.getResources().getDimension(R.dimen.d4) * 2);
            frameHeight = (int) (frameWidth / extractor.getAspectRatio());
        } else {
            frameHeight = (int) (160 * scale - context.getResources().getDimension(R.dimen.d4) * 2);
            frameWidth = (int) (frameHeight * extractor.getAspectRatio());
        }
    }

    public void setSelectedFlags(ArrayList<Boolean> flags) {
        selectedFlags = flags;
        notifyDataSetChanged();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_video_frame_selected_item, null);
            holder = new ViewHolder();
            holder.previewView = convertView.findViewById(R.id.img_frame_preview);
            holder.selectedView = convertView.findViewById(R.id.img_frame_selected);

            // Sizes are applied only to freshly inflated rows; recycled rows keep theirs.
            holder.previewView.getLayoutParams().height = frameHeight;
            holder.previewView.getLayoutParams().width = frameWidth;

            holder.selectedView.getLayoutParams().height = frameHeight;
            holder.selectedView.getLayoutParams().width = frameWidth;

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Frames load through the extractor of the cut screen that built this adapter.
        extractor.loadFrame(frameTimes.get(position), holder.previewView);

        // selectedFlags must hold at least as many entries as frameTimes, since it is read at the
        // same position.
        if (selectedFlags.get(position))
            holder.selectedView.setVisibility(View.VISIBLE);
        else
            holder.selectedView.setVisibility(View.GONE);

        return convertView;
    }

    static class ViewHolder {
        private ImageView previewView;
        private ImageView selectedView;
    }
}
