/*
 * Shows a login QR image that is fetched in the background. onCreate binds the image and progress
 * views, sizes the window, then starts QrCodeLoadTask when the image view is still empty.
 * onPreExecute shows the spinner. doInBackground resolves an image URL from the current session id
 * and loads the bitmap synchronously. onPostExecute swaps the spinner for the image. The task
 * reads both view fields, so it must start only after onCreate assigns them.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import app.support.ApiUrls;
import app.support.HttpHelper;
import app.support.StructCache;
import app.support.ViewRecycler;
import tv.galsania.edu.art.R;

public class LoginQrDialog extends Dialog {

    public ImageView qrCodeView;
    public ProgressBar progressBar;

    /**
     * QrCodeLoadTask
     */
    public class QrCodeLoadTask extends AsyncTask<Void, Integer, Bitmap> {

        @Override
        public void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            qrCodeView.setVisibility(View.INVISIBLE);
        }

        @Override
        public Bitmap doInBackground(Void... params) {
            String imageUrl = null;
            // The post-decrement check allows up to four resolve calls. For example, three null
            // results take retryCount from 3 down to 0, and a fourth null then ends the loop.
            int retryCount = 3;
            while (true) {
                imageUrl = HttpHelper.resolveUrl(ApiUrls.getQrLoginUrl(
                        StructCache.getInstance().getSession().getSessionId()));
                if (imageUrl != null || retryCount-- <= 0) {
                    break;
                }
            }
            Bitmap bitmap = null;
            // When every attempt returns null, no image load is made and null is returned.
            if (imageUrl != null) {
                bitmap = com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImageSync(imageUrl);
            }
            return bitmap;
        }

        @Override
        public void onPostExecute(Bitmap result) {
            // A null bitmap changes nothing, so the spinner stays visible and the image stays
            // hidden.
            if (result != null) {
                progressBar.setVisibility(View.INVISIBLE);
                qrCodeView.setVisibility(View.VISIBLE);
                qrCodeView.setImageBitmap(result);
            }
        }
    }

    public LoginQrDialog(Context context) {
        super(context, R.style.Dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_login_weixin);
        qrCodeView = (ImageView) findViewById(R.id.qrcode);
        progressBar = (ProgressBar) findViewById(R.id.wait);
        setCancelable(true);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Skips the request when the image view already holds a drawable.
        if (qrCodeView.getDrawable() == null) {
            new QrCodeLoadTask().execute();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Passes the image view to ViewRecycler before the base detach handling runs.
        ViewRecycler.recycleView(qrCodeView);
        super.onDetachedFromWindow();
    }
}
