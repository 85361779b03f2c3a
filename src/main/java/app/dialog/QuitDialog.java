/*
 * Asks whether to quit with two image buttons in a centred dialog; any click closes it, and only
 * the ok button sets the flag that isConfirmed returns afterwards.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import tv.galsania.edu.art.R;

public class QuitDialog extends Dialog implements View.OnClickListener {

    private ImageView okView;
    private ImageView cancelView;

    /**
     * Stays false when the dialog is closed by cancel, back or the cancel button.
     */
    private boolean confirmed;

    public QuitDialog(Context context) {
        super(context, R.style.Dialog);
    }

    public boolean isConfirmed() {
        return this.confirmed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_quit);

        setCancelable(true);

        this.okView = (ImageView) findViewById(R.id.ok);
        this.cancelView = (ImageView) findViewById(R.id.cancel);

        okView.setOnClickListener(this);
        cancelView.setOnClickListener(this);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void onClick(View v) {
        // Matched by view id, so either button ends in dismiss and only ok changes the result.
        if (v.getId() == R.id.ok) {
            this.confirmed = true;
        }
        dismiss();
    }

}
