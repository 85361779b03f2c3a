/*
 * Shows one image loaded from a URL in a centred, content-sized dialog with a transparent
 * background. The image loader's listener puts the loaded bitmap into the view, and after a failed
 * load it asks for the same URL once more. If imageUrl is null nothing is requested, and the
 * layout's own content is all that shows.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import tv.galsania.edu.art.R;

public class VipPrivilegeDialog extends Dialog {
    private ImageView imageView;
    private String imageUrl;


    public VipPrivilegeDialog(Context context, String imageUrl) {
        super(context, R.style.Dialog);
        this.imageUrl = imageUrl;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_vip_privilege_image);
        imageView = (ImageView) findViewById(R.id.vip_privilege_bg);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if(imageUrl != null) {
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(imageUrl, imageView, imageListener);
        }
    }

    /**
     * Set by the first failure and never reset, so each dialog instance retries at most once in
     * total.
     */
    public boolean retried;

    public ImageLoadingListener imageListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String imageUri, View view) {

        }

        // The bitmap is set on the view the loader reports, which is imageView for both requests
        // made here.
        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            ((ImageView) view).setImageBitmap(loadedImage);
        }

        @Override
        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            // retry loading the same image, once, so an image that cannot be had is not loaded
            // again without end; the layout's own content then stays
            if (!retried) {
                retried = true;
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(imageUrl, imageView, imageListener);
            }
        }

        @Override
        public void onLoadingCancelled(String imageUri, View view) {

        }
    };
}
