/*
 * Home-screen profile card that shows the shared cached user detail when logged in, or a flipping
 * placeholder face when logged out, and always shows a login QR code. On attach it hooks one
 * result listener to the cached detail and logout requests and registers with the event bus. Each
 * attach and each successful result ends in refreshProfile, which picks the logged-in or
 * logged-out state. setHasLogin swaps the two areas and starts or cancels the flip animator, whose
 * end callback puts the real face back.
 */
package app.home.widget;

import android.support.v4.view.ViewCompat;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.dialog.OpenVipDialog;
import app.list.RequestStruct;
import app.support.ImageLoader;
import app.support.PrefsStore;
import app.support.StructCache;
import app.support.ViewRecycler;
import de.greenrobot.event.EventBus;
import tv.galsania.edu.art.R;
import tv.galsania.edu.art.service.HttpServer;
import tv.galsania.edu.art.struct.impl.StructLogin;
import tv.galsania.edu.art.struct.impl.StructLogout;
import tv.galsania.edu.art.struct.impl.StructUserDetail;

public class ProfileView extends ShadowRelativeLayout {
	public ImageView decoration;
	public ImageView face;
	public TextView nick;

	public TextView level;
	public ProgressBar progress;

	public TextView education;
	public TextView courses;
	public TextView duration;

	public ImageView qrcode;
	public TextView balance;

	public View loginArea;
	public View unloginArea;
	public TextView vipTime;

	public ObjectAnimator animator;
	/**
	 * These are shared instances from StructCache, and resultListener compares against them by
	 * identity to tell which request finished.
	 */
	public StructUserDetail userDetail = StructCache.getInstance().getUserDetail();
	public StructLogout logout = StructCache.getInstance().getLogout();

	public ProfileView(Context context){
		this(context, null);
	}
	public ProfileView(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}
	public ProfileView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);

		// With this as root, inflate attaches the layout and returns this, so child and this
		// search the same tree, which is why vipTime is found without child.
		View child = inflate(context, R.layout.item_home_profile, this);
		decoration = (ImageView)child.findViewById(R.id.decoration);
		face = (ImageView)child.findViewById(R.id.face);
		nick = (TextView)child.findViewById(R.id.nick);

		level = (TextView)child.findViewById(R.id.level);
		progress = (ProgressBar)child.findViewById(R.id.progress);

		education = (TextView)child.findViewById(R.id.education);
		courses = (TextView)child.findViewById(R.id.courses);
		duration = (TextView)child.findViewById(R.id.duration);

		qrcode = (ImageView)child.findViewById(R.id.qrcode);
		balance = (TextView)child.findViewById(R.id.balance);

		loginArea = child.findViewById(R.id.area_login);
		unloginArea = child.findViewById(R.id.area_unlogin);
		vipTime = (TextView) findViewById(R.id.vip_time);

		startFaceAnimation();
	}

	/**
	 * Seconds are floored to whole minutes, and under 1440 minutes (one day) the result stays in
	 * minutes; otherwise it is floored to hours. For example, 3600 gives 60 minutes, and 90000
	 * gives 1500 minutes, shown as 25 hours.
	 */
	public final String formatDuration(int second){
		int minute = second / 60;
		if(minute < 24 * 60){
			return String.valueOf(minute) + "分钟";
		}
		int hour = minute / 60;
		return String.valueOf(hour) + "小时";
	}
	// Flipping face animation, alternating placeholder faces while logged out.
	public void startFaceAnimation(){
		// From 90 to 270 degrees the face is edge-on at both ends, so the drawable swap done on
		// each repeat happens while the image cannot be seen.
		animator = ObjectAnimator.ofFloat(face, "rotationY", 90.0f, 270.0f);
		animator.setRepeatMode(ValueAnimator.RESTART);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		animator.setInterpolator(new LinearInterpolator());
		animator.setDuration(3000);
		animator.addListener(new Animator.AnimatorListener(){
			public int repeatCount = 0;

			@Override public void onAnimationStart(Animator animation){
			}
			// Android also calls this after cancel, so setHasLogin(true) or detach resets the
			// rotation and shows the local face, or else the network picture when the detail is
			// new.
			@Override public void onAnimationEnd(Animator animation){
				ViewCompat.setRotationY(face, 0.0f);
				if(!applyLocalFace() && userDetail.isNew()){
					ImageLoader.displayUrlPlaceholder(getContext(), face, userDetail.mBean.data.picture, R.drawable.face_default);
				}
			}
			@Override public void onAnimationCancel(Animator animation){
			}
			// This counts repeats to alternate the placeholders: odd counts show face_default_2
			// and even counts face_default, so the first repeat shows face_default_2.
			@Override public void onAnimationRepeat(Animator animation){
				repeatCount ++;
				ImageLoader.displayResource(getContext(), face, repeatCount % 2 == 0 ? R.drawable.face_default : R.drawable.face_default_2);
			}
		});
	}
	public void refreshProfile(){
		StructLogin login = new StructLogin();
		// The card is treated as logged out when login is needed or the cached detail is not new;
		// the rest of this method reads mBean.data directly.
		if(login.needLogin() || !userDetail.isNew()){
			setHasLogin(false);
			return;
		}
		setHasLogin(true);
		if(!applyLocalFace()){
			ImageLoader.displayUrlPlaceholder(getContext(), face, userDetail.mBean.data.picture, R.drawable.face_default);
		}
		nick.setText(userDetail.mBean.data.nick);
		level.setText("LV" + userDetail.mBean.data.level);
		// uplevel_need is scaled by the bar maximum and truncated; for example, a maximum of 100
		// and 0.35 give 35.
		progress.setProgress((int)(progress.getMax() * userDetail.mBean.data.uplevel_need));
		education.setText(getResources().getString(R.string.profile_education) + userDetail.mBean.data.level_desc);
		courses.setText(getResources().getString(R.string.profile_courses, userDetail.mBean.data.watch_course_num));
		duration.setText(getResources().getString(R.string.profile_duration) +
				formatDuration(Integer.valueOf(userDetail.mBean.data.watch_time)));
		balance.setText(getResources().getString(R.string.profile_balance, userDetail.mBean.data.money));
		if(userDetail.mBean.data.vipstate != 0){
			vipTime.setText("VIP有效期至：" + userDetail.mBean.data.vip_endtime);
			vipTime.setVisibility(VISIBLE);
		}
	}
	// Shows the locally chosen face drawable, if one is set and found.
	public final boolean applyLocalFace(){
		// This local variable shadows the face field, hence this.face below.
		String face = PrefsStore.getInstance().getFace();
		if(face != null){
			// getIdentifier returns 0 when no drawable has that name, which falls through to
			// false.
			int faceId = getResources().getIdentifier(face, "drawable", getContext().getPackageName());
			if(faceId != 0){
				ImageLoader.displayResource(getContext(), this.face, faceId);
				return true;
			}
		}
		return false;
	}

	/**
	 * Listeners and the bus registration added here are removed in onDetachedFromWindow. The
	 * cached state is drawn at once, and a request is made only when the detail is lazy.
	 */
	@Override public void onAttachedToWindow(){
		super.onAttachedToWindow();
		HttpServer.showLoginQrCode(getContext(), qrcode);
		userDetail.addOnResultListener(resultListener);
		logout.addOnResultListener(resultListener);
		EventBus.getDefault().register(this);
		if(userDetail.isLazy()){
			userDetail.request();
		}
		refreshProfile();
	}
	@Override public void onDetachedFromWindow(){
		ViewRecycler.recycleView(qrcode);
		userDetail.removeOnResultListener(resultListener);
		logout.removeOnResultListener(resultListener);
		EventBus.getDefault().unregister(this);
		// Stops the flip off screen; refreshProfile on the next attach starts it again.
		animator.cancel();
		super.onDetachedFromWindow();
	}
	/**
	 * EventBus calls this on the main thread while the view is registered; it reads the detail
	 * carried in the event, not the cached one.
	 */
	public void onEventMainThread(OpenVipDialog.PaySuccessEvent event) {
		if (event.userDetail != null && event.userDetail.mBean.data.vipstate != 0) {
			vipTime.setText("VIP有效期至：" + event.userDetail.mBean.data.vip_endtime);
			vipTime.setVisibility(VISIBLE);
		}
	}
	public RequestStruct.OnResultListener resultListener = new RequestStruct.OnResultListener(){
		@Override public void onResult(RequestStruct request, RequestStruct.ResultCode resultCode, String errorInfo){
			// Failures are ignored, and a logout success resets the cached detail before the
			// redraw.
			if(resultCode == RequestStruct.ResultCode.Success){
				if(request == userDetail){
					refreshProfile();
				} else if(request == logout){
					userDetail.reset();
					refreshProfile();
				}
			}
		}
	};

	public void showDecoration(boolean show){
		if(decoration != null){
			decoration.setVisibility(show ? VISIBLE : INVISIBLE);
		}
	}

	public void setHasLogin(boolean login){
		// INVISIBLE rather than GONE keeps the space of both areas in the layout.
		loginArea.setVisibility(login ? VISIBLE : INVISIBLE);
		unloginArea.setVisibility(login ? INVISIBLE : VISIBLE);
		if(!login){
			ImageLoader.displayResource(getContext(), face, R.drawable.face_default);
			nick.setText(R.string.profile_unlogin);
			// The start is skipped while the animator is already running, so repeated refreshes do
			// not restart the flip from 90 degrees.
			if(!animator.isStarted()){
				animator.start();
			}
		} else {
			animator.cancel();
		}
	}
}
