// Stand-in for DanmakuFlameMaster (master.flame.danmaku, API of 0.2.x-0.3.3), which no Maven registry
// serves. Written from the app's call sites; holds only what the app uses.
package master.flame.danmaku.danmaku.parser;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDisplayer;

/** Creates empty comments. Only right-to-left scrolling comments exist here; other types give null. */
public class DanmakuFactory {
    public static BaseDanmaku createDanmaku(int type) {
        return type == BaseDanmaku.TYPE_SCROLL_RL ? new BaseDanmaku() : null;
    }

    public static BaseDanmaku createDanmaku(int type, IDisplayer displayer) {
        // The displayer is ignored; the library uses it to set scroll duration.
        return createDanmaku(type);
    }
}
