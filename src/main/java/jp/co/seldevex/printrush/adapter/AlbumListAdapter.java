/*
 * Shows albums in a list, one row each, and reuses rows through a ViewHolder kept in each row's
 * tag. getView looks the holder up, then writes the album's title and a plural-aware count string
 * into it.
 */
package jp.co.seldevex.printrush.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.seldevex.printrush.R;
import jp.co.seldevex.printrush.model.Album;

/**
 * Folder list of the album pickers: one row per album with its title and media count.
 */
public class AlbumListAdapter extends ArrayAdapter<Album> {
    private Context context;
    private ArrayList<Album> items;

    public AlbumListAdapter(Context context, ArrayList<Album> objects) {
        super(context, R.layout.view_album_item, objects);
        this.context = context;
        // This is the same list ArrayAdapter was given, so rows reflect changes made through the
        // adapter.
        items = objects;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the layout params on the layout's own root are not
            // applied.
            convertView = inflater.inflate(R.layout.view_album_item, null);
            holder = new ViewHolder();
            holder.titleView = convertView.findViewById(R.id.album_title);
            holder.countView = convertView.findViewById(R.id.album_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Album album = items.get(position);
        holder.titleView.setText(album.getTitle());
        int count = album.getMediaCount();
        // The count both picks the plural form and fills in the number; for example 1 gives the
        // singular form and 5 the plural form showing 5.
        holder.countView.setText(context.getResources().getQuantityString(R.plurals.album_media_count, count, count));

        return convertView;
    }

    static class ViewHolder {
        private TextView titleView;
        private TextView countView;
    }
}
