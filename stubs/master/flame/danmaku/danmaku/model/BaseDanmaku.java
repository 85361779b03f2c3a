// Stand-in for DanmakuFlameMaster (master.flame.danmaku, API of 0.2.x-0.3.3), which no Maven registry
// serves. Written from the app's call sites; holds only what the app uses.
package master.flame.danmaku.danmaku.model;

/** One comment: its text, its time on the playback clock and how it looks. */
public class BaseDanmaku {
    public static final int TYPE_SCROLL_RL = 1;

    /** Playback time (ms) at which the comment appears. */
    public long time;
    public CharSequence text;
    public int textColor;
    public int textShadowColor;
    public float textSize;
    public Duration duration;

    /** The stand-in moves no comment, so it needs no clock. */
    public void setTimer(DanmakuTimer timer) {
    }
}
