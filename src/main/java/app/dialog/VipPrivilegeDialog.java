package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import d.d.a.b.d_2;
import d.d.a.b.j.b_2;
import d.d.a.b.o.a_2;
import tv.galsania.edu.art.R;

/**
 * Centered dialog showing a single image from imageUrl. A null url requests nothing and leaves the
 * layout's own content.
 */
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
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        if(imageUrl != null) {
            d_2.b().a(imageUrl, imageView, imageListener);
        }
    }

    /**
     * Only the success and failure callbacks act; the other two do nothing.
     */
    public a_2 imageListener = new a_2() {
        @Override
        public void a(String imageUri, View view) {

        }

        @Override
        public void a(String imageUri, View view, Bitmap loadedImage) {
            ((ImageView) view).setImageBitmap(loadedImage);
        }

        @Override
        public void a(String imageUri, View view, b_2 failReason) {
            // retry loading the same image
            d_2.b().a(imageUrl, imageView, imageListener);

        }

        @Override
        public void b(String imageUri, View view) {

        }
    };
}
