package jp.co.seldevex.printrush.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.RequestHandler;

import java.util.ArrayList;

import jp.co.seldevex.printrush.R;
import jp.co.seldevex.printrush.model.MediaData;
import jp.co.seldevex.printrush.utils.AppUtils;
import jp.co.seldevex.printrush.utils.Logger;

public class VideoSelectAdapter extends ArrayAdapter<MediaData> {
    private Context context;
    private ArrayList<MediaData> items;
    /**
     * Static and built only from the application context, so it does not depend on the screen that
     * first created it.
     */
    private static Picasso picasso;

    public VideoSelectAdapter(Context context, ArrayList<MediaData> objects) {
        super(context, R.layout.view_select_video_item, objects);
        this.context = context;
        items = objects;
        // One Picasso serves all these adapters: the first builds it from the application context.
        if (picasso != null) return;
        final Context appContext = context.getApplicationContext();
        Picasso.Builder builder = new Picasso.Builder(appContext);
        // serves "video://<id>" requests with the video's thumbnail from the media store
        builder.addRequestHandler(new RequestHandler() {
            @Override
            public boolean canHandleRequest(Request request) {
                if (request.uri.toString().startsWith("video://"))
                    return true;
                return false;
            }

            @Override
            public Result load(Request request, int networkPolicy) {
                Logger.logDebug("devlog", "uri: " + request.uri.toString());
                String id = request.uri.toString().replace("video://", "");
                Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(appContext.getContentResolver(), Integer.parseInt(id), MediaStore.Video.Thumbnails.MINI_KIND, new BitmapFactory.Options());
                return new Result(bitmap, Picasso.LoadedFrom.MEMORY);
            }
        });
        // Bitmaps default to RGB_565, two bytes per pixel.
        builder.defaultBitmapConfig(Bitmap.Config.RGB_565);
        picasso = builder.build();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_select_video_item, null);
            holder = new ViewHolder();
            holder.thumbnail = convertView.findViewById(R.id.item_video_thumbnail);
            holder.durationView = convertView.findViewById(R.id.item_video_duration);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RequestCreator load = picasso.load("video://" + items.get(position).id);
        load.fit();
        load.centerCrop();
        load.into(holder.thumbnail);
        // Reset on each bind so a recycled cell does not keep another item's duration.
        holder.durationView.setText(AppUtils.formatTime(items.get(position).duration));

        return convertView;
    }

    static class ViewHolder {
        private ImageView thumbnail;
        private TextView durationView;
    }
}
