// Stand-in for ijkplayer-java (tv.danmaku.ijk.media.player), a native (FFmpeg) player no Maven
// registry serves and which could not run here anyway. Written from the app's call sites.
package tv.danmaku.ijk.media.player;

/** Loads the native libraries; the stand-in has none, and the app hands none in. */
public interface IjkLibLoader {
}
