/*
 * Turns the StructBarrage held by the data source into a list of right-to-left scrolling danmaku,
 * one per list item. Each item starts at its timestamp, is white, stays on screen for 15 seconds
 * and is bound to the parser's timer. A null source, or one whose isNew is false, yields an empty
 * list.
 */
package app.danmaku;

import android.graphics.Color;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.IDanmakus;

import tv.galsania.edu.art.struct.impl.StructBarrage;

public class BarrageLoader extends master.flame.danmaku.danmaku.parser.BaseDanmakuParser {
    
    @Override
    public IDanmakus parse() {
        master.flame.danmaku.danmaku.model.android.Danmakus barrageList = new master.flame.danmaku.danmaku.model.android.Danmakus();
        StructBarrage barrage = (StructBarrage) this.mDataSource.data();
        master.flame.danmaku.danmaku.model.BaseDanmaku danmaku;
        if (barrage != null && barrage.isNew()) {
            for (StructBarrage.StructBean.ItemBean item : barrage.mBean.list) {
                // Items the factory cannot create come back null and are skipped.
                if ((danmaku = master.flame.danmaku.danmaku.parser.DanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL, mDisp)) != null) {
                    danmaku.time = item.ts;
                    danmaku.text = item.content;
                    // text size follows the display width
                    danmaku.textSize = mDispWidth > 1920 ? 64.0f : (mDispWidth > 1280 ? 48.0f : 32.0f);
                    danmaku.textColor = Color.WHITE;
                    danmaku.textShadowColor = -9004058;
                    danmaku.duration = new master.flame.danmaku.danmaku.model.Duration(15000L);
                    danmaku.setTimer(mTimer);
                    barrageList.addItem(danmaku);
                }
            }
        }
        return barrageList;
    }
}
