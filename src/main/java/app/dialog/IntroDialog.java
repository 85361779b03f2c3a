/*
 * Shows a title and a block of text in a centred dialog sized to its content. It closes on back or
 * on a click anywhere on its root view. The constructor only stores the two strings. onCreate
 * inflates the layout, fills both text views, registers this dialog as the root's click listener,
 * then sizes and clears the window.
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

/**
 * 介绍
 */
public class IntroDialog extends Dialog implements View.OnClickListener {

  public String title;
  public String intro;

  public IntroDialog(Context context, String title, String intro) {
    super(context, R.style.Dialog);
    this.title = title;
    this.intro = intro;
  }

  @Override
  public void onClick(View v) {
    // Any click on the root ends up here, so the whole dialog surface closes it.
    dismiss();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_intro);
    setCancelable(true);
    // 标题
    ((TextView) findViewById(R.id.title)).setText(title);
    // intro
    ((TextView) findViewById(R.id.intro)).setText(intro);
    // root
    findViewById(R.id.root).setOnClickListener(this);

    WindowManager.LayoutParams lp = getWindow().getAttributes();
    lp.gravity = Gravity.CENTER;
    lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
    lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    getWindow().setAttributes(lp);

    // Clears the window background so only the layout's own drawing shows around the content.
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
  }
}
