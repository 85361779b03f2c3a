// Stand-in for DanmakuFlameMaster (master.flame.danmaku, API of 0.2.x-0.3.3), which no Maven registry
// serves. Written from the app's call sites; holds only what the app uses.
package master.flame.danmaku.danmaku.model;

/** The comment clock, in milliseconds of playback. */
public class DanmakuTimer {
    public long currMillisecond;

    public long update(long millisecond) {
        long elapsed = millisecond - currMillisecond;
        currMillisecond = millisecond;
        return elapsed;
    }
}
