// Stand-in for DanmakuFlameMaster (master.flame.danmaku, API of 0.2.x-0.3.3), which no Maven registry
// serves. Written from the app's call sites; holds only what the app uses.
package master.flame.danmaku.danmaku.model.android;

/** Global look of comments; the stand-in only records the style it is given. */
public class DanmakuGlobalConfig {
    public static final int DANMAKU_STYLE_STROKEN = 2;

    public static final DanmakuGlobalConfig DEFAULT = new DanmakuGlobalConfig();

    public int danmakuStyle;
    public float[] danmakuStyleValues = new float[0];

    public DanmakuGlobalConfig setDanmakuStyle(int style, float... values) {
        danmakuStyle = style;
        danmakuStyleValues = values == null ? new float[0] : values.clone();
        return this;
    }
}
