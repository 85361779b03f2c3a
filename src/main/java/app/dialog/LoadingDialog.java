package app.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import tv.galsania.edu.art.R;

/**
 * Full-window spinner with no dimming behind it.
 */
public class LoadingDialog extends DialogFragment {

	private ImageView spinnerView;

	public final void initSpinner(View root) {
		this.spinnerView = (ImageView) root.findViewById(R.id.image);
		// A pivot of 0.5 relative to self turns the image about its centre. An INFINITE repeat count
		// with linear interpolation gives a steady 2 s per turn.
		RotateAnimation anim = new RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(2000);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setInterpolator(new LinearInterpolator());
		spinnerView.startAnimation(anim);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View root = inflater.inflate(R.layout.loading_dialog, container,
				false);
		initSpinner(root);
		return root;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Before the dialog is made, which is the only time the style takes effect.
		setStyle(STYLE_NORMAL, R.style.loaddialog);
	}

	@Override
	public void onStart() {
		super.onStart();
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams windowParams = window.getAttributes();
		// FLAG_DIM_BEHIND with dimAmount 0 leaves the window behind undimmed.
		windowParams.dimAmount = 0.0f;
		windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(windowParams);
	}

}
