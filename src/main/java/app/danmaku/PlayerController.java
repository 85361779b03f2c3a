/*
 * Callbacks arrive from the view in order: setVideo for a new source, onPrepared, reset on
 * completion, and release on stop.
 */
package app.danmaku;

/**
 * The controller a video view drives: MediaControls plus showing and hiding, and the playback
 * hooks VideoController has for a new source, prepared, completed and released.
 */
public interface PlayerController extends MediaControls {
	void show();
	void hide();
	boolean isShowing();

	void setVideo(String uriString);
	void onPrepared();
	void reset();
	void release();
}
