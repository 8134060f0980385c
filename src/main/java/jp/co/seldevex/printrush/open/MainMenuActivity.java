/*
 * Opens one screen per menu button and keeps the print cart as static state that lives as long as
 * the process. Other screens reach the cart through the static methods. getPrintCart hands out the
 * live list, setPrintCart and clearPrintCart swap in a different list, and getDeletedImageCount
 * prunes entries whose files are gone.
 */
package jp.co.seldevex.printrush.open;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import jp.co.seldevex.printrush.R;
import jp.co.seldevex.printrush.bizlogic.image.ImageInfo;
import jp.co.seldevex.printrush.gallery.SelectPhotoActivity;
import jp.co.seldevex.printrush.gallery.SelectVideoActivity;
import jp.co.seldevex.printrush.menu.AboutActivity;
import jp.co.seldevex.printrush.print.PrintPhotoActivity;

/**
 * The main menu: photos, video, the print cart and About. It also holds the print cart that the
 * picker and cart screens share for the life of the process, oldest image first.
 */
public class MainMenuActivity extends Activity {
    /**
     * Static, so it survives this activity being destroyed but not the process ending.
     */
    private static ArrayList<ImageInfo> printCart = new ArrayList<ImageInfo>();

    /**
     * True until SplashActivity routes straight here because the terms were already accepted.
     */
    public static boolean firstLaunch = true;

    /**
     * Set by the cart on the first plus press, so the add-photo dialog shows once per process.
     */
    public static boolean addPhotoDialogShown = false;

    /**
     * Returns the cart itself, so callers' changes alter it.
     */
    public static ArrayList<ImageInfo> getPrintCart() {
        return printCart;
    }

    /**
     * The given list becomes the cart.
     */
    public static void setPrintCart(ArrayList<ImageInfo> images) {
        // The list is stored as given, so later changes by the caller alter the cart, and a null
        // makes addPrintImage and getDeletedImageCount throw.
        printCart = images;
    }

    /**
     * Starts a new empty cart; a list taken from getPrintCart earlier keeps its images.
     */
    public static void clearPrintCart() {
        printCart = new ArrayList<ImageInfo>();
    }

    public static void addPrintImage(ImageInfo image) {
        // Duplicates are not checked, so the same image can be added twice.
        printCart.add(image);
    }

    /**
     * Drops the images whose file no longer exists and returns how many were dropped.
     */
    public static int getDeletedImageCount() {
        int deleted = 0;
        Iterator<ImageInfo> it = printCart.iterator();
        while (it.hasNext()) {
            // Removal goes through the iterator because removing from the list inside the loop
            // would throw ConcurrentModificationException; for example, three images with one file
            // gone leave two and return 1.
            if (!new File(it.next().getPathToPrint()).exists()) {
                it.remove();
                deleted++;
            }
        }
        return deleted;
    }

    private void openScreen(Class<?> screen) {
        // Each button starts a new activity on top of this one, so the menu stays on the back
        // stack.
        startActivity(new Intent(this, screen));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.activity_main_menu);

        findViewById(R.id.btn_menu_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(SelectPhotoActivity.class);
            }
        });
        findViewById(R.id.btn_menu_video).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(SelectVideoActivity.class);
            }
        });
        findViewById(R.id.btn_menu_cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(PrintPhotoActivity.class);
            }
        });
        findViewById(R.id.btn_menu_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(AboutActivity.class);
            }
        });
    }
}
