// Stand-in for DanmakuFlameMaster (master.flame.danmaku, API of 0.2.x-0.3.3), which no Maven registry
// serves. Written from the app's call sites; holds only what the app uses.
package master.flame.danmaku.danmaku.model.android;

/** Global look of comments; the stand-in draws none, so the style changes nothing. */
public class DanmakuGlobalConfig {
    public static final DanmakuGlobalConfig DEFAULT = new DanmakuGlobalConfig();

    public DanmakuGlobalConfig setDanmakuStyle(int style, float... values) {
        return this;
    }
}
