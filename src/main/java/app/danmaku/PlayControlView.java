/*
 * Video controller view that links a pause button to toggling playback and keeps the button and
 * progress bar enabled state in step with the player. reloadSource registers the click handler,
 * and prepareShow disables the pause button when the player reports it cannot pause. setEnabled
 * applies the state to both widgets and then runs that check again.
 */
package app.danmaku;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class PlayControlView extends VideoController implements View.OnClickListener {
	public ImageView pauseButton;
	public ProgressBar progressBar;
	
	public PlayControlView(Context context) {
		super(context);
	}

	public PlayControlView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void reloadSource() {
		if (pauseButton != null) {
			// Clicks on the pause button do nothing until this has run.
			pauseButton.setOnClickListener(this);
		}
	}
	
	@Override
	public void onClick(View view) {
		if (view == pauseButton) {
			togglePlayback();
			Log.d("tag", "qqqqqq  点击");
			updateViews();
		}
	}
	
	@Override
	public void prepareShow() {
		if (mediaPlayer == null) {
            return;
        }
        
        try {
            if (pauseButton != null && !mediaPlayer.canPause()) {
            	pauseButton.setEnabled(false);
            }
        } catch (IncompatibleClassChangeError ex) {
            // canPause is missing on this player implementation; the button stays enabled.
        }
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		if (pauseButton != null) {
			pauseButton.setEnabled(enabled);
		}
	    if (progressBar != null) {
	        progressBar.setEnabled(enabled);
	    }
	    
	    // Because of this check, enabling can still leave the pause button disabled for a player
	    // that cannot pause.
	    prepareShow();    

	    super.setEnabled(enabled);
	}
	
}
