/*
 * Keeps a single Picasso for the process, built on the first call with two extra request handlers
 * that turn custom URI strings into bitmaps. Each handler matches on a prefix of the whole URI
 * string and treats the rest as its argument: a numeric media id for the thumbnail handler, a file
 * path for the decode handler. When neither can produce a bitmap it throws IOException, and
 * Picasso reports that as a failed load. The method is synchronized, so two threads calling it
 * first still build only one instance.
 */
package jp.co.seldevex.printrush.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import java.io.IOException;

/**
 * The app's one Picasso. Besides the usual file and content URIs it serves
 * "thumbnail_img://&lt;media id&gt;" (the media store's thumbnail of that image) and
 * "error_img://&lt;file path&gt;" (the image file itself, decoded whole).
 */
public class ImageLoader {
    /**
     * Compared against request.uri.toString(), so only the exact lower-case prefix matches; the
     * rest of the string is the argument.
     */
    private static final String THUMBNAIL_SCHEME = "thumbnail_img://";
    private static final String FILE_SCHEME = "error_img://";

    /**
     * Written only inside the synchronized getPicasso, and kept for the life of the process.
     */
    private static Picasso picasso;

    /**
     * Builds the Picasso on first use from the application context and returns the same one
     * afterwards.
     */
    public static synchronized Picasso getPicasso(Context context) {
        if (picasso == null) {
            // The static instance outlives any activity, so only the application context is held,
            // never the caller's.
            final Context appContext = context.getApplicationContext();
            Picasso.Builder builder = new Picasso.Builder(appContext);
            builder.addRequestHandler(new RequestHandler() {
                @Override
                public boolean canHandleRequest(Request request) {
                    return request.uri.toString().startsWith(THUMBNAIL_SCHEME);
                }

                @Override
                public Result load(Request request, int networkPolicy) throws IOException {
                    long id = Long.parseLong(request.uri.toString().substring(THUMBNAIL_SCHEME.length()));
                    Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(appContext.getContentResolver(), id,
                            MediaStore.Images.Thumbnails.MINI_KIND, new BitmapFactory.Options());
                    // Failing here lets the callers' error callbacks fall back to the file.
                    if (bitmap == null) {
                        throw new IOException("no thumbnail for media id " + id);
                    }
                    // DISK only tells Picasso where the bitmap came from; nothing is fetched from
                    // the network here.
                    return new Result(bitmap, Picasso.LoadedFrom.DISK);
                }
            });
            builder.addRequestHandler(new RequestHandler() {
                @Override
                public boolean canHandleRequest(Request request) {
                    return request.uri.toString().startsWith(FILE_SCHEME);
                }

                @Override
                public Result load(Request request, int networkPolicy) throws IOException {
                    String path = request.uri.toString().substring(FILE_SCHEME.length());
                    // No BitmapFactory.Options are passed, so the file is decoded at its full
                    // resolution.
                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    if (bitmap == null) {
                        throw new IOException("cannot decode " + path);
                    }
                    return new Result(bitmap, Picasso.LoadedFrom.DISK);
                }
            });
            picasso = builder.build();
        }
        return picasso;
    }
}
