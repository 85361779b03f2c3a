/*
 * Shows a title, a time line and a text body in a centred, content-sized dialog. It closes on back
 * or on any click on its root view. The constructor only stores the three strings; onCreate binds
 * them to the layout's text views and then sizes the window and makes its background transparent.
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
import android.widget.TextView;

import tv.galsania.edu.art.R;

public class MessageDialog extends Dialog implements View.OnClickListener {

  public String title;
  public String time;
  public String introText;

  public MessageDialog(Context context, String title, String time, String introText) {
    super(context, R.style.Dialog);
    this.title = title;
    this.time = time;
    this.introText = introText;
  }

  @Override
  public void onClick(View v) {
    dismiss();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_message);
    setCancelable(true);
    ((TextView) findViewById(R.id.title)).setText(title);
    ((TextView) findViewById(R.id.time)).setText(time);
    ((TextView) findViewById(R.id.intro)).setText(introText);
    // With this dialog as the root's listener, a click anywhere on the content dismisses it
    // through onClick.
    findViewById(R.id.root).setOnClickListener(this);

    WindowManager.LayoutParams lp = getWindow().getAttributes();
    lp.gravity = Gravity.CENTER;
    lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    getWindow().setAttributes(lp);

    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
  }
}
