/*
 * Backs the cart list: each row shows one ImageInfo's preview, its print quantity with minus and
 * plus buttons, and a check mark. Quantities change in the ImageInfo objects themselves, and
 * totalQuantity, summed in the constructor, moves by one with each change. Selection lives in
 * checkedFlags, an array parallel to the list and sized once in the constructor, so positions must
 * stay below the list's size at that time. The selection methods change it and then redraw, apart
 * from reverseSelection. In read-only mode the buttons are disabled and the check icons shown, and
 * tapping a preview opens a full-screen dialog of the image to print.
 */
package jp.co.seldevex.printrush.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

import java.io.IOException;
import java.util.ArrayList;

import jp.co.seldevex.printrush.R;
import jp.co.seldevex.printrush.bizlogic.image.ImageInfo;
import jp.co.seldevex.printrush.open.MainMenuActivity;
import jp.co.seldevex.printrush.utils.AppUtils;
import jp.co.seldevex.printrush.utils.ImageLoader;

public class CartAdapter extends ArrayAdapter<ImageInfo> {
    private Context context;
    private int totalQuantity = 0;
    private ArrayList<ImageInfo> items;

    /**
     * Multiplier from AppUtils.computeScale; getView multiplies base sizes by it, such as 204 by
     * 159 for the preview.
     */
    private float scale;
    private boolean[] checkedFlags;
    // set when loading a preview failed; such rows show plain black afterwards
    private boolean[] loadFailedFlags;
    /**
     * Fixed at construction; getView applies it only when inflating a new row, which is enough
     * because it never changes.
     */
    private boolean readOnly;

    public CartAdapter(Context context, ArrayList<ImageInfo> objects, boolean isReadOnly) {
        super(context, R.layout.view_cart_item, objects);
        this.context = context;
        items = objects;
        scale = AppUtils.computeScale(this.context);
        checkedFlags = new boolean[objects.size()];
        loadFailedFlags = new boolean[objects.size()];
        readOnly = isReadOnly;
        totalQuantity = 0;
        // Sums all quantities, e.g. items with 2, 0 and 3 give 5; an empty list gives 0.
        for (int i = 0; i < objects.size(); i++) {
            totalQuantity += objects.get(i).getQuantity();
            loadFailedFlags[i] = false;
        }
    }

    public void clearSelection() {
        for (int i = 0; i < checkedFlags.length; i++)
            checkedFlags[i] = false;
        notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        // Position must lie within the array sized at construction, or this throws.
        checkedFlags[position] = !checkedFlags[position];
        notifyDataSetChanged();
    }

    // the given flags are stored in reverse order
    public void setSelection(boolean[] flags) {
        // With no items nothing is stored or redrawn. Otherwise flags may be shorter than
        // checkedFlags but not longer, since a longer array drives the index below zero. E.g. with
        // three rows, flags {a, b} set row 2 to a and row 1 to b and leave row 0 as it was.
        if (checkedFlags.length == 0)
            return;
        for (int i = 0; i < flags.length; i++)
            checkedFlags[checkedFlags.length - 1 - i] = flags[i];
        notifyDataSetChanged();
    }

    /**
     * Reverses checkedFlags in place by swapping ends inward, e.g. five entries swap 0 with 4 and
     * 1 with 3 while 2 stays; it returns the adapter's own array, not a copy, and does not redraw
     * the list.
     */
    public boolean[] reverseSelection() {
        for (int i = 0; i < checkedFlags.length / 2; i++) {
            boolean b = checkedFlags[i];
            checkedFlags[i] = checkedFlags[checkedFlags.length - i - 1];
            checkedFlags[checkedFlags.length - i - 1] = b;
        }
        return checkedFlags;
    }

    public int getSelectedCount() {
        int count = 0;
        for (boolean checked : checkedFlags)
            if (checked)
                count++;
        return count;
    }

    public void selectAll() {
        for (int i = 0; i < checkedFlags.length; i++)
            checkedFlags[i] = true;
        notifyDataSetChanged();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Only a new row is inflated and sized; a recycled row reuses the holder from its tag and
        // keeps the sizes and read-only state set here.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.view_cart_item, null);
            holder = new ViewHolder();
            holder.previewImage = convertView.findViewById(R.id.cart_item_preview);
            holder.previewImage.getLayoutParams().width = (int) (204 * scale);
            holder.previewImage.getLayoutParams().height = (int) (159 * scale);

            holder.minusButton = convertView.findViewById(R.id.btn_cart_minus_photo);
            holder.minusButton.getLayoutParams().width = (int) (70 * scale);
            holder.minusButton.getLayoutParams().height = (int) (70 * scale);

            holder.plusButton = convertView.findViewById(R.id.btn_cart_add_photo);
            holder.plusButton.getLayoutParams().width = (int) (70 * scale);
            holder.plusButton.getLayoutParams().height = (int) (70 * scale);

            holder.quantityView = convertView.findViewById(R.id.cart_num_item);
            holder.quantityView.getLayoutParams().width = (int) (130 * scale);
            holder.quantityView.getLayoutParams().height = (int) (60 * scale);

            holder.checkIcon = convertView.findViewById(R.id.cart_check);
            holder.checkIcon.getLayoutParams().width = (int) (35 * scale);
            holder.checkIcon.getLayoutParams().height = (int) (35 * scale);

            // Read-only rows drop the plus button's right margin and show the check icon; editable
            // rows keep a d10 margin and hide it.
            if (readOnly) {
                ((RelativeLayout.LayoutParams) holder.plusButton.getLayoutParams()).rightMargin = 0;
                holder.checkIcon.setVisibility(View.VISIBLE);
                holder.quantityView.setEnabled(false);
                holder.minusButton.setEnabled(false);
                holder.plusButton.setEnabled(false);
            } else {
                ((RelativeLayout.LayoutParams) holder.plusButton.getLayoutParams()).rightMargin = (int) context.getResources().getDimension(R.dimen.d10);
                holder.checkIcon.setVisibility(View.GONE);
                holder.quantityView.setEnabled(true);
                holder.minusButton.setEnabled(true);
                holder.plusButton.setEnabled(true);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Listeners are set on every bind, recycled rows included, so each captures the row's
        // current position.
        holder.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!readOnly) {
                    int quantity = items.get(position).getQuantity();
                    // Quantity never goes below zero; a click at zero does nothing.
                    if (quantity > 0) {
                        items.get(position).setQuantity(quantity - 1);
                        totalQuantity -= 1;
                        notifyDataSetChanged();
                    }
                }
            }
        });

        holder.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!readOnly) {
                    // The static flag on MainMenuActivity makes the first plus click, across the
                    // app, show a confirmation dialog; the increment happens only when its OK is
                    // pressed, and that path adds one without the 99 check used below.
                    if (MainMenuActivity.addPhotoDialogShown == false) {
                        MainMenuActivity.addPhotoDialogShown = true;
                        AppUtils.showDialogWithOk(context, context.getResources().getString(R.string.text_dialog_add_photo), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                items.get(position).setQuantity(items.get(position).getQuantity() + 1);
                                totalQuantity += 1;
                                notifyDataSetChanged();
                                dialog.dismiss();
                            }
                        });
                    } else {
                        // Later clicks add one only below 99, so this path raises quantity to 99
                        // at most.
                        if (items.get(position).getQuantity() < 99) {
                            items.get(position).setQuantity(items.get(position).getQuantity() + 1);
                            totalQuantity += 1;
                            notifyDataSetChanged();
                        }
                    }
                }

            }
        });

        holder.previewImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Dialog dialog = new Dialog(context, R.style.Theme_PreviewImage);
                dialog.setContentView(R.layout.view_cart_preview);
                dialog.setCancelable(true);

                ImageView previewImage = dialog.findViewById(R.id.dialog_preview);
                // Rotation defaults to 0; EXIF values other than the three rotations, or an
                // IOException while reading the file, leave it at 0.
                int orientation = 0;
                try {
                    ExifInterface exif = new ExifInterface(items.get(position).getPathToPrint());
                    switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            orientation = 90;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_180:
                            orientation = 180;
                            break;
                        case ExifInterface.ORIENTATION_ROTATE_270:
                            orientation = 270;
                            break;

                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                RequestCreator load = ImageLoader.getPicasso(context).load("error_img://" + items.get(position).getPathToPrint());
                load.config(Bitmap.Config.RGB_565);
                load.rotate(orientation);
                load.fit();
                load.centerInside();
                load.into(previewImage);
                // A tap on the background closes the dialog; setCancelable also lets back close
                // it.
                RelativeLayout bg = dialog.findViewById(R.id.layout_dialog_preview);
                bg.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        });

        // Rows whose thumbnail failed before skip loading and show black, so a failing image is
        // not requested again on each bind.
        if (!loadFailedFlags[position]) {
            // Looks up the media store row whose DATA column equals the print path, to get its id
            // and stored orientation.
            Cursor image = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.ORIENTATION},
                    MediaStore.Images.ImageColumns.DATA + "=?", new String[] {items.get(position).getPathToPrint()}, null);
            if (image != null && image.moveToFirst()) {
                int id = image.getInt(image.getColumnIndex(MediaStore.Images.ImageColumns._ID));
                int orientation = image.getInt(image.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
                // When found, the thumbnail is loaded by id and rotated by the media store
                // orientation, with black shown until it arrives.
                RequestCreator creator = ImageLoader.getPicasso(context).load("thumbnail_img://" + id);
                creator.config(Bitmap.Config.RGB_565);
                creator.fit();
                creator.centerInside();
                creator.rotate(orientation);
                creator.placeholder(R.color.black);
                // The callbacks record the outcome for this position, which decides the branch
                // taken at the next bind.
                creator.into(holder.previewImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        loadFailedFlags[position] = false;
                    }

                    @Override
                    public void onError() {
                        loadFailedFlags[position] = true;
                    }
                });
            } else {
                // With no media store row, the file at getPath is loaded directly, without
                // rotation.
                RequestCreator creator = ImageLoader.getPicasso(context).load(items.get(position).getPath());
                creator.config(Bitmap.Config.RGB_565);
                creator.fit();
                creator.centerInside();
                creator.placeholder(R.color.black);
                creator.into(holder.previewImage, new Callback() {
                    @Override
                    public void onSuccess() {
                        loadFailedFlags[position] = false;
                    }

                    @Override
                    public void onError() {
                        loadFailedFlags[position] = true;
                    }
                });
            }

            // Closed only after id and orientation were read into locals; the queued request uses
            // those values, not the cursor.
            if (image != null)
                image.close();
        } else
            holder.previewImage.setImageResource(R.color.black);

        // A quantity of zero shows an empty box rather than 0.
        holder.quantityView.setText(items.get(position).getQuantity() > 0 ? String.valueOf(items.get(position).getQuantity()) : "");

        // The icon image follows checkedFlags in both modes, though it is visible only in
        // read-only rows.
        if (checkedFlags[position])
            holder.checkIcon.setImageResource(R.drawable.cart_photo_check);
        else
            holder.checkIcon.setImageResource(R.drawable.cart_photo_uncheck);
        return convertView;
    }

    /**
     * Caches the row's child views in the row's tag so rebinding skips findViewById.
     */
    static class ViewHolder {
        private ImageView previewImage;
        private ImageView minusButton;
        private ImageView plusButton;
        private TextView quantityView;
        private ImageView checkIcon;
    }
}
