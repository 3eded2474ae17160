/*
 * Keys each request by mask and url and checks the shared soft-reference map first. On a miss, it
 * hands the work to a three-thread pool that downloads through ETagCacheDownloader, decodes with
 * BitmapFactory and passes the bitmap through ImageManipulator. Results come back to the main
 * thread through a Handler, where the view's tag decides whether the bitmap is still wanted.
 * Because the cache and the pool are static, a bitmap decoded for one screen is reused by every
 * other instance until the garbage collector clears it.
 */
package com.calviria.sociomall.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calviria.sociomall.R;
import com.calviria.sociomall.utils.system.ETagCacheDownloader;
import com.calviria.sociomall.utils.system.Log;
import com.calviria.sociomall.utils.system.SmpMarketSettings;

import java.io.File;
import java.lang.ref.SoftReference;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images into views from getView. The target shows a placeholder at once; the image is
 * fetched off the UI thread through the ETag disk cache and set on the UI thread if the view still
 * asks for it. Decoded bitmaps are kept in one static cache of soft references shared by all
 * instances.
 */
public class SoftReferenceBitmapManager {

    /**
     * Soft references let the VM reclaim bitmaps when memory runs low, and a cleared entry simply
     * reads as a miss. The map is concurrent because worker threads write to it while the UI
     * thread reads.
     */
    private static final Map<String, SoftReference<Bitmap>> cache =
            new ConcurrentHashMap<String, SoftReference<Bitmap>>();
    /**
     * Static, so all instances share these three worker threads; requests beyond three wait in the
     * pool's queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    private final Context context;
    /**
     * Bound to the main looper, so results are applied on the UI thread whatever thread built the
     * manager.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SoftReferenceBitmapManager(Context context) {
        this.context = context;
    }

    /**
     * Shows the image at url in target, an ImageView or (as its top drawable) a TextView. The
     * target is tagged with the request, so a recycled view only receives its latest image. A null
     * or empty url leaves the placeholder.
     */
    public void download(final String url, final View target, final ImageManipulator.MaskType mask) {
        // The key includes the mask, so one url drawn with two masks gets two cache entries, such
        // as "GRID:<url>" and "BOOK:<url>".
        final String key = mask + ":" + url;
        // The tag is set before any early return. A bitmap still in flight for this view's earlier
        // request then fails the key check and is dropped.
        target.setTag(key);
        SoftReference<Bitmap> reference = cache.get(key);
        Bitmap cached = reference == null ? null : reference.get();
        // A recycled bitmap cannot be drawn, so it counts as a miss and is fetched again.
        if (cached != null && !cached.isRecycled()) {
            setBitmap(target, cached);
            return;
        }
        setPlaceholder(target, mask);
        if (url == null || url.length() == 0) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = fetch(url);
                if (bitmap == null) {
                    return;
                }
                // Cached even if the view has moved on, so a later request for the same key hits.
                cache.put(key, new SoftReference<Bitmap>(bitmap));
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The bitmap is applied only if no newer download call has retagged the
                        // view since this request began.
                        if (key.equals(target.getTag())) {
                            setBitmap(target, bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Downloads (or reuses the cached file) and decodes the image; null on any failure.
     */
    private Bitmap fetch(String url) {
        try {
            // The file name depends on the url alone, not on the mask, so both masks share one
            // downloaded file while keeping separate decoded bitmaps.
            File file = ETagCacheDownloader.getInstance().downloadFileWithETag(context, url, fileName(url));
            if (file == null) {
                return null;
            }
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            if (bitmap == null) {
                return null;
            }
            // ImageManipulator holds no mask bitmaps, so the image comes back unmasked.
            return ImageManipulator.getInstance().maskBitmap(context, bitmap, null);
        } catch (Exception e) {
            Log.e(SmpMarketSettings.ErrorLogTag, "Error loading image " + url, e);
            return null;
        }
    }

    /**
     * Cache file name for url: the hex MD5 of the url.
     */
    private static String fileName(String url) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
        // BigInteger with signum 1 reads the digest as unsigned, and %032x pads with leading zeros
        // to always give 32 hex digits.
        return "img_" + String.format("%032x", new BigInteger(1, digest));
    }

    private void setPlaceholder(View target, ImageManipulator.MaskType mask) {
        // Only BOOK gets the book placeholder; every other mask, including null, gets the app
        // icon.
        int placeholder = mask == ImageManipulator.MaskType.BOOK
                ? R.drawable.default_book_icon : R.drawable.default_app_icon;
        if (target instanceof ImageView) {
            ((ImageView) target).setImageResource(placeholder);
        } else if (target instanceof TextView) {
            ((TextView) target).setCompoundDrawablesWithIntrinsicBounds(0, placeholder, 0, 0);
        }
    }

    private void setBitmap(View target, Bitmap bitmap) {
        // Views that are neither an ImageView nor a TextView are left unchanged. A TextView gets
        // the bitmap as its top drawable and loses any left, right or bottom compound drawable.
        if (target instanceof ImageView) {
            ((ImageView) target).setImageBitmap(bitmap);
        } else if (target instanceof TextView) {
            ((TextView) target).setCompoundDrawablesWithIntrinsicBounds(null,
                    new BitmapDrawable(context.getResources(), bitmap), null, null);
        }
    }
}
