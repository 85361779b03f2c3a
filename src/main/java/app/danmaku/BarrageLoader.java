package app.danmaku;

import f.a.a.b.a.k;

import tv.galsania.edu.art.struct.impl.StructBarrage;

public class BarrageLoader extends f.a.a.b.b.a_2 {
    
    /**
     * Always returns a list, which is empty when there is no new StructBarrage.
     */
    @Override
    public k d() {
        f.a.a.b.a.q.c_2 barrageList = new f.a.a.b.a.q.c_2();
        StructBarrage mStruct = (StructBarrage) this.a.a();
        f.a.a.b.a.c_2 danmaku;
        if (mStruct != null && mStruct.isNew()) {
            for (StructBarrage.StructBean.ItemBean item : mStruct.mBean.list) {
                // Items for which no object comes back are skipped, not added.
                if ((danmaku = f.a.a.b.b.b_2.a(1, g)) != null) {
                    danmaku.a = item.ts;
                    danmaku.b = item.content;
                    // text size follows the display width
                    danmaku.i_3 = c > 1920 ? 64.0f : (c > 1280 ? 48.0f : 32.0f);
                    danmaku.d = -1;
                    danmaku.g = -9004058;
                    danmaku.o = new f.a.a.b.a.f_2(15000L);
                    danmaku.setTimer(b);
                    barrageList.a(danmaku);
                }
            }
        }
        return barrageList;
    }
}
