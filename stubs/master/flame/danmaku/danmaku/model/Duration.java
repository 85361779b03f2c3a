// Stand-in for DanmakuFlameMaster (master.flame.danmaku, API of 0.2.x-0.3.3), which no Maven registry
// serves. Written from the app's call sites; holds only what the app uses.
package master.flame.danmaku.danmaku.model;

/** How long a comment stays on screen, in milliseconds; the stand-in shows none. */
public class Duration {
    /**
     * The value is dropped, unlike the library's Duration, which keeps it.
     */
    public Duration(long value) {
    }
}
