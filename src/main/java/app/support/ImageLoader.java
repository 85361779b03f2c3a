package app.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import d.e.a.r;

import java.io.File;
import java.lang.ref.WeakReference;

public class ImageLoader {

    /**
     * Any exception while loading is printed and swallowed.
     */
    public static void displayUrl(Context ctx, ImageView view, String url) {
        try {
            r.a(ctx)
                    .a(url)
                    .into(view);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void displayUrlSized(Context ctx, ImageView view, String url, int width, int height) {
        try {
            r.a(ctx)
                    .a(url)
                    .b(width, height)
                    .into(view);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void displayUrlPlaceholder(Context ctx, ImageView view, String url, int placeholderResId) {
        try {
            r.a(ctx)
                    .a(url)
                    .a(placeholderResId)
                    .into(view);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void displayResource(Context ctx, ImageView view, int resId) {
        try {
            r.a(ctx)
                    .a(resId)
                    .into(view);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void displayResourceSized(Context ctx, ImageView view, int resId, int width, int height) {
        try {
            r.a(ctx)
                    .a(resId)
                    .b(width, height)
                    .into(view);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static RequestBuilder newBuilder(Context context) {
        return new RequestBuilder(context);
    }

    /**
     * Configures the object that RequestBuilder.into later reaches through d.d.a.b.d_2.b(), so
     * this must run before any builder load.
     */
    public static void initImageLoader(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // The directory comes from ApiUrls.getImageDir() and is handed to the builder below.
        File cacheDir = FileUtil.getDir(context, ApiUrls.getImageDir(), true);
        // These option calls match RequestBuilder's constructor, which also sets RGB_565; keep
        // both in step.
        d.d.a.b.c_2.b_2 options = new d.d.a.b.c_2.b_2();
        options.a(true);
        options.b(true);
        options.d(true);
        options.a(d.d.a.b.j.d_2.IN_SAMPLE_INT);
        options.c(true);
        options.a(new d.d.a.b.l.b_2(200, true, false, false));

        d.d.a.b.e_2 imageOptions = new d.d.a.b.e_2.b_2(context.getApplicationContext())
                .a(3)
                .b()
                .a(new d.d.a.a.b.c.c_2())
                .a(new d.d.a.a.a.c.c_2())
                .a(d.d.a.b.j.g_2.FIFO)
                .a(options.a())
                .a(new d.d.a.a.a.b.b_2(cacheDir))
                .a();

        d.d.a.b.d_2.b().init(imageOptions);
    }

    /**
     * Holds the settings for a single load; callers fill the public fields before calling into.
     */
    public static class RequestBuilder {
        public d.d.a.b.c_2.b_2 optionsBuilder;
        // 加载前占位
        public Drawable loadingDrawable;
        // 加载失败占位
        public Drawable failDrawable;
        // 资源路径
        public String uri;
        // 加载目标
        public d.d.a.b.n.a_2 target;
        // 加载目标view的ref
        public WeakReference<View> viewRef;
        public d.d.a.b.c_2 options;
        public d.d.a.b.o.a_2 listener;
        public d.d.a.b.o.b_2 progressListener;
        public int maxWidth;
        public int maxHeight;

        /**
         * Listener calls are forwarded only when target is set. They pass target's view, not the
         * view argument.
         */
        public d.d.a.b.o.a_2 callback = new d.d.a.b.o.c_2() {
            @Override
            public void a(String imageUri, View view) {
                // The loading placeholder goes on viewRef's background if that view is still
                // alive, otherwise onto target.
                if (viewRef != null && viewRef.get() != null) {
                    viewRef.get().setBackgroundDrawable(loadingDrawable);
                } else if (target != null) {
                    target.a(loadingDrawable);
                }

                if (listener != null) {
                    if (target != null) {
                        listener.a(imageUri, target.c());
                    }
                }
            }

            @Override
            public void a(String imageUri, View view, d.d.a.b.j.b_2 failReason) {
                // The failure placeholder is applied only through target, never through viewRef.
                if (failDrawable != null) {
                    if (target != null) {
                        target.a(failDrawable);
                    }
                }

                if (listener != null) {
                    if (target != null) {
                        listener.a(imageUri, target.c(), failReason);
                    }
                }
            }

            @Override
            public void a(String imageUri, View view, Bitmap loadedImage) {
                if (listener != null) {
                    if (target != null) {
                        listener.a(imageUri, target.c(), loadedImage);
                    }
                }
            }

            @Override
            public void b(String imageUri, View view) {
                if (listener != null) {
                    if (target != null) {
                        listener.b(imageUri, target.c());
                    }
                }
            }
        };

        public RequestBuilder(Context ctx) {
            optionsBuilder = new d.d.a.b.c_2.b_2();
            optionsBuilder.a(true);
            optionsBuilder.b(true);
            optionsBuilder.d(true);
            optionsBuilder.a(d.d.a.b.j.d_2.IN_SAMPLE_INT);
            optionsBuilder.c(true);
            optionsBuilder.a(new d.d.a.b.l.b_2(200, true, false, false));
            // RGB_565 takes 2 bytes per pixel instead of 4 and has no alpha channel.
            optionsBuilder.a(Bitmap.Config.RGB_565);

            ctx.getApplicationContext();
        }

        public RequestBuilder fromResource(int resResId) {
            this.uri = ("drawable://" + resResId);
            return this;
        }

        public void into(ImageView view) {
            into(new d.d.a.b.n.b_2(view));
        }

        public void into(d.d.a.b.n.a_2 aware) {
            this.target = aware;
            // Options are built at each into call, so changes to optionsBuilder afterwards do not
            // affect this load.
            this.options = optionsBuilder.a();

            View wrappedView = aware.c();
            if ((wrappedView != null) && ((wrappedView instanceof ImageView))) {
                // A value of 0 means unset, and the view's limit is left as it was.
                if (maxWidth != 0) {
                    ((ImageView) wrappedView).setMaxWidth(maxWidth);
                }
                if (maxHeight != 0) {
                    ((ImageView) wrappedView).setMaxHeight(maxHeight);
                }
            }

            d.d.a.b.d_2.b().a(this.uri, aware, this.options, callback, progressListener);
        }

    }

}
