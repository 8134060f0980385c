/*
 * Backs a photo picker grid of MediaData items, each cell a thumbnail with a check overlay.
 * Selection is a boolean array parallel to the list, sized once in the constructor, plus a running
 * selectedCount that toggleSelection and clearSelection keep equal to the number of true entries.
 * Each bind first requests the media store thumbnail by id and, if that fails, the file by path.
 */
package jp.co.seldevex.printrush.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

import jp.co.seldevex.printrush.R;
import jp.co.seldevex.printrush.model.MediaData;
import jp.co.seldevex.printrush.utils.ImageLoader;
import jp.co.seldevex.printrush.utils.Logger;

public class PhotoSelectAdapter extends ArrayAdapter<MediaData> {
    private Context context;
    private ArrayList<MediaData> items;

    private boolean[] selected;
    private int selectedCount = 0;

    public PhotoSelectAdapter(Context context, ArrayList<MediaData> objects) {
        super(context, R.layout.view_select_photo_item, objects);
        this.context = context;
        items = objects;
        selected = new boolean[this.items.size()];
        selectedCount = 0;
    }

    public void clearSelection() {
        // A fresh array of the same length drops all selections at once; the count resets with it.
        selected = new boolean[selected.length];
        selectedCount = 0;
        notifyDataSetChanged();
    }

    public boolean isSelected(int position) {
        return selected[position];
    }

    /**
     * Positions come out in ascending order; the list is empty when nothing is selected.
     */
    public ArrayList<Integer> getSelectedPositions() {
        ArrayList<Integer> positions = new ArrayList<Integer>();
        for (int i = 0; i < selected.length; i++)
            if (selected[i])
                positions.add(i);
        return positions;
    }

    public void toggleSelection(int position) {
        // Flipping the flag and adjusting the count together keeps selectedCount exact, e.g.
        // toggling the same position twice returns both to where they were.
        if (!selected[position]) {
            selected[position] = true;
            selectedCount++;
        } else {
            selected[position] = false;
            selectedCount--;
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_select_photo_item, null);
            holder = new ViewHolder();
            holder.checkIcon = convertView.findViewById(R.id.item_img_check);
            holder.thumbnail = convertView.findViewById(R.id.item_img_thumbnail);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Black shows behind the cell until a load succeeds and clears it; if both loads fail it
        // stays.
        holder.thumbnail.setBackgroundColor(Color.BLACK);
        RequestCreator load = ImageLoader.getPicasso(context).load("thumbnail_img://" + items.get(position).id);
        load.config(Bitmap.Config.RGB_565);
        load.fit();
        load.rotate(items.get(position).orientation);
        load.centerCrop();
        // holder is assigned in two branches and so cannot be captured directly; this final copy
        // lets the callbacks reach it.
        final ViewHolder captured = holder;
        load.into(holder.thumbnail, new Callback() {
            @Override
            public void onSuccess() {
                captured.thumbnail.setBackgroundDrawable(null);
            }

            @Override
            public void onError() {
                // fall back to loading the image from its file path
                Logger.logDebug("devlog", "onError continue load from path");
                // Same decoding, rotation and crop as the first request, with the file path in
                // place of the thumbnail id.
                RequestCreator load = ImageLoader.getPicasso(context).load(items.get(position).path);
                load.config(Bitmap.Config.RGB_565);
                load.fit();
                load.rotate(items.get(position).orientation);
                load.centerCrop();
                load.into(captured.thumbnail, new Callback() {
                    @Override
                    public void onSuccess() {
                        captured.thumbnail.setBackgroundDrawable(null);
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
        });

        // Set on every bind because rows are recycled and would otherwise keep another position's
        // check.
        if (selected[position])
            holder.checkIcon.setVisibility(View.VISIBLE);
        else
            holder.checkIcon.setVisibility(View.GONE);

        return convertView;
    }

    static class ViewHolder {
        private ImageView thumbnail;
        private ImageView checkIcon;
    }
}
