/*
 * Pairs each setter with a recycle. The setters decode a fresh bitmap for each view, and
 * recycleView detaches the drawable before calling recycle on its bitmap, so a view never keeps
 * drawing a freed bitmap.
 */
package app.support;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

/**
 * Sets large bitmaps on views and frees them again.
 */
public class ViewRecycler {

    public static void setBackground(View view, File file) {
        // decodeFile gives null for a missing or unreadable file; the view then gets a drawable
        // with no bitmap, and recycle skips it.
        setBackground(view, BitmapFactory.decodeFile(file.getAbsolutePath()));
    }

    /**
     * The resource is decoded into a bitmap of the view's own, not the one the Resources cache
     * shares, so that recycleView frees only this copy.
     */
    public static void setBackground(View view, int drawableRes) {
        setBackground(view, BitmapFactory.decodeResource(view.getResources(), drawableRes));
    }

    private static void setBackground(View view, Bitmap bitmap) {
        view.setBackgroundDrawable(new BitmapDrawable(view.getResources(), bitmap));
    }

    public static void setImage(ImageView view, int drawableRes) {
        // Like setBackground, this decodes a copy that belongs to the view, so
        // recycleView(ImageView) frees only that copy.
        view.setImageBitmap(BitmapFactory.decodeResource(view.getResources(), drawableRes));
    }

    public static void recycleView(ImageView view) {
        Drawable drawable = view.getDrawable();
        view.setImageDrawable(null);
        recycle(drawable);
        // An ImageView's background is freed as well, through the View overload.
        recycleView((View) view);
    }

    public static void recycleView(View view) {
        Drawable background = view.getBackground();
        view.setBackgroundDrawable(null);
        recycle(background);
    }

    private static void recycle(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            // The isRecycled check makes recycling a view twice harmless.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}
