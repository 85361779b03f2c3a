// Stand-in for DanmakuFlameMaster (master.flame.danmaku, API of 0.2.x-0.3.3), which no Maven registry
// serves. Written from the app's call sites; holds only what the app uses.
package master.flame.danmaku.danmaku.model;

/** A collection of comments, in the order they were added. */
public interface IDanmakus extends Iterable<BaseDanmaku> {
    boolean addItem(BaseDanmaku item);
}
