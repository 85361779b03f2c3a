/*
 * Displays images in views through two libraries. The static display helpers hand URLs or drawable
 * resources straight to Picasso, optionally with a placeholder or a resize. RequestBuilder instead
 * goes through the Universal Image Loader singleton that initImageLoader configures. Callers set
 * its public fields and call into, which builds the options and starts the load. Its callback then
 * applies the loading and failure drawables before forwarding events to the caller's listener.
 */
package app.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.ref.WeakReference;

public class ImageLoader {

    /**
     * Loading is asynchronous. An exception raised while setting up the request is printed and not
     * passed on.
     */
    public static void displayUrl(Context ctx, ImageView view, String url) {
        try {
            Picasso.with(ctx)
                    .load(url)
                    .into(view);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * width and height are dimension resource ids, not pixels. Picasso resolves them through the
     * context's resources before resizing.
     */
    public static void displayUrlSized(Context ctx, ImageView view, String url, int width, int height) {
        try {
            Picasso.with(ctx)
                    .load(url)
                    .resizeDimen(width, height)
                    .into(view);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * placeholderResId names a drawable shown in the view until the image arrives.
     */
    public static void displayUrlPlaceholder(Context ctx, ImageView view, String url, int placeholderResId) {
        try {
            Picasso.with(ctx)
                    .load(url)
                    .placeholder(placeholderResId)
                    .into(view);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void displayResource(Context ctx, ImageView view, int resId) {
        try {
            Picasso.with(ctx)
                    .load(resId)
                    .into(view);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * As with displayUrlSized, width and height are dimension resource ids.
     */
    public static void displayResourceSized(Context ctx, ImageView view, int resId, int width, int height) {
        try {
            Picasso.with(ctx)
                    .load(resId)
                    .resizeDimen(width, height)
                    .into(view);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The new builder loads nothing until one of its into methods is called.
     */
    public static RequestBuilder newBuilder(Context context) {
        return new RequestBuilder(context);
    }

    /**
     * Configures the object that RequestBuilder.into later reaches through com.nostra13.universalimageloader.core.ImageLoader.getInstance(), so
     * this must run before any builder load.
     */
    public static void initImageLoader(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        float density = metrics.density;
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // Downloaded images are stored in this folder, and UnlimitedDiskCache below puts no size
        // cap on it.
        File cacheDir = FileUtil.getDir(context, ApiUrls.getImageDir(), true);
        com.nostra13.universalimageloader.core.DisplayImageOptions.Builder options = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
        // Default options for loads that pass none: cache in memory and on disk, clear the view
        // before each load, downsample by an integer factor, honour EXIF orientation, and fade in
        // over 200 ms only when the image comes from the network.
        options.cacheInMemory(true);
        options.cacheOnDisk(true);
        options.resetViewBeforeLoading(true);
        options.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT);
        options.considerExifParams(true);
        options.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(200, true, false, false));

        // Global settings: thread priority 3, one cached size per image in memory, a memory cache
        // the garbage collector may clear, MD5-hashed file names on disk, and first-in first-out
        // task order.
        com.nostra13.universalimageloader.core.ImageLoaderConfiguration imageOptions = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .threadPriority(3)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache())
                .diskCacheFileNameGenerator(new com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator())
                .tasksProcessingOrder(com.nostra13.universalimageloader.core.assist.QueueProcessingType.FIFO)
                .defaultDisplayImageOptions(options.build())
                .diskCache(new com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache(cacheDir))
                .build();

        com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(imageOptions);
    }

    /**
     * Callers set the public fields directly. into stores the target, and the callback reads these
     * fields whenever an event arrives. Reusing an instance for a second into therefore replaces
     * the target that the first load's callbacks read.
     */
    public static class RequestBuilder {
        public com.nostra13.universalimageloader.core.DisplayImageOptions.Builder optionsBuilder;
        // 加载前占位
        public Drawable loadingDrawable;
        // 加载失败占位
        public Drawable failDrawable;
        // 资源路径
        public String uri;
        // 加载目标
        public com.nostra13.universalimageloader.core.imageaware.ImageAware target;
        // 加载目标view的ref
        public WeakReference<View> viewRef;
        /**
         * A snapshot built from optionsBuilder in into, so later changes to optionsBuilder do not
         * affect a load already started.
         */
        public com.nostra13.universalimageloader.core.DisplayImageOptions options;
        public com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener;
        public com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener progressListener;
        /**
         * 0 leaves the ImageView's maximum size untouched; into applies any other value.
         */
        public int maxWidth;
        public int maxHeight;

        /**
         * Wraps listener: it draws the loading and failure drawables itself, then forwards each
         * event with target's wrapped view instead of the view the library passes.
         */
        public com.nostra13.universalimageloader.core.listener.ImageLoadingListener callback = new com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // With a live viewRef, the loading drawable goes on that view's background;
                // otherwise it is drawn into target. A null loadingDrawable clears that background
                // or image.
                if (viewRef != null && viewRef.get() != null) {
                    viewRef.get().setBackgroundDrawable(loadingDrawable);
                } else if (target != null) {
                    target.setImageDrawable(loadingDrawable);
                }

                // The listener hears nothing unless target is set, which into does before starting
                // the load.
                if (listener != null) {
                    if (target != null) {
                        listener.onLoadingStarted(imageUri, target.getWrappedView());
                    }
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                // Without a failDrawable, nothing is drawn here on failure.
                if (failDrawable != null) {
                    if (target != null) {
                        target.setImageDrawable(failDrawable);
                    }
                }

                if (listener != null) {
                    if (target != null) {
                        listener.onLoadingFailed(imageUri, target.getWrappedView(), failReason);
                    }
                }
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (listener != null) {
                    if (target != null) {
                        listener.onLoadingComplete(imageUri, target.getWrappedView(), loadedImage);
                    }
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if (listener != null) {
                    if (target != null) {
                        listener.onLoadingCancelled(imageUri, target.getWrappedView());
                    }
                }
            }
        };

        /**
         * Uses the same defaults as initImageLoader's options, plus RGB_565 decoding. RGB_565 uses
         * two bytes per pixel instead of four for ARGB_8888 and drops alpha.
         */
        public RequestBuilder(Context ctx) {
            optionsBuilder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
            optionsBuilder.cacheInMemory(true);
            optionsBuilder.cacheOnDisk(true);
            optionsBuilder.resetViewBeforeLoading(true);
            optionsBuilder.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_INT);
            optionsBuilder.considerExifParams(true);
            optionsBuilder.displayer(new com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer(200, true, false, false));
            optionsBuilder.bitmapConfig(Bitmap.Config.RGB_565);

            ctx.getApplicationContext();
        }

        public RequestBuilder fromResource(int resResId) {
            this.uri = ("drawable://" + resResId);
            return this;
        }

        public void into(ImageView view) {
            // Wraps the ImageView in the library's ImageAware adapter, then follows the path
            // below.
            into(new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(view));
        }

        public void into(com.nostra13.universalimageloader.core.imageaware.ImageAware aware) {
            // target must be set before displayImage, because the callback reads it for every
            // forwarded event.
            this.target = aware;
            this.options = optionsBuilder.build();

            View wrappedView = aware.getWrappedView();
            // Max sizes apply only when the wrapped view is an ImageView.
            if ((wrappedView != null) && ((wrappedView instanceof ImageView))) {
                if (maxWidth != 0) {
                    ((ImageView) wrappedView).setMaxWidth(maxWidth);
                }
                if (maxHeight != 0) {
                    ((ImageView) wrappedView).setMaxHeight(maxHeight);
                }
            }

            // progressListener may stay null. uri is whatever fromResource or a caller set. Events
            // reach callback, which then forwards them to listener.
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(this.uri, aware, this.options, callback, progressListener);
        }

    }

}
