/*
 * Contract for a media control panel that binds a player and an anchor view, and can be shown or
 * disabled.
 */
package app.danmaku;

import android.view.View;
import android.widget.MediaController;

public interface MediaControls {
	void setMediaPlayer(MediaController.MediaPlayerControl player);
	void setAnchorView(View view);

	void show(int timeout);
	void showOnce(View message);
	void setEnabled(boolean enabled);
}
