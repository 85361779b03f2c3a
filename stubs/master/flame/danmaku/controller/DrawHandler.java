// Stand-in for DanmakuFlameMaster (master.flame.danmaku, API of 0.2.x-0.3.3), which no Maven registry
// serves. Written from the app's call sites; holds only what the app uses.
package master.flame.danmaku.controller;

import master.flame.danmaku.danmaku.model.DanmakuTimer;

/** Only the nested Callback is used by the app. */
public class DrawHandler {
    public interface Callback {
        /** Called on the main looper once the view has loaded the parser's comments. */
        void prepared();

        void updateTimer(DanmakuTimer timer);
    }
}
