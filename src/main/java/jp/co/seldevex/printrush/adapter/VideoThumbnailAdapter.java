/*
 * Shows a strip of video frames at the extractor's aspect ratio, one cell per time value, each
 * drawn into its view by frameLoader.loadFrame.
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

/**
 * Adapter for a strip of video frames, one cell per entry of frameTimes.
 */
public class VideoThumbnailAdapter extends ArrayAdapter<Integer> {
    private Context context;
    private ArrayList<Integer> frameTimes;

    private VideoFrameExtractor frameLoader;

    private float scale;

    public VideoThumbnailAdapter(Context context, final VideoFrameExtractor frameLoader, ArrayList<Integer> frameTimes) {
        super(context, R.layout.view_video_thumbnail_item, frameTimes);
        this.context = context;
        this.frameTimes = frameTimes;
        scale = AppUtils.computeScale(this.context);
        this.frameLoader = frameLoader;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_video_thumbnail_item, null);
            holder = new ViewHolder();
            holder.thumbnailView = convertView.findViewById(R.id.img_thumbnail);
            // Height is a scaled 126 and width follows the aspect ratio, e.g. scale 1 and ratio
            // 1.5 give 126 by 189; set only on new rows, so recycled rows keep it.
            holder.thumbnailView.getLayoutParams().height = (int) (126 * scale);
            holder.thumbnailView.getLayoutParams().width = (int) (holder.thumbnailView.getLayoutParams().height * frameLoader.getAspectRatio());
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Called on every bind, recycled rows included, so the view gets the frame for its current
        // position.
        frameLoader.loadFrame(frameTimes.get(position), holder.thumbnailView);

        return convertView;
    }

    static class ViewHolder {
        private ImageView thumbnailView;
    }
}
