/*
 * Frames a source image inside one of three mask bitmaps and, for the gallery mask, adds a fading
 * mirror reflection below the framed result. maskBitmap is the entry point: it picks a helper by
 * comparing the given mask with the held mask fields. Each helper scales the source to
 * density-based sizes, draws it at an inset, then draws the mask over it. Every caller shares the
 * one singleton, so its paints and matrices are shared too, and shaderPaint keeps the last
 * gradient and DST_IN mode between calls. On every matched path the source bitmap is recycled, so
 * callers must not use it afterwards.
 */
package com.calviria.sociomall.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;

public class ImageManipulator {
    /**
     * Height in pixels of the strip between the framed image and its reflection.
     */
    private static final int REFLECTION_GAP = 4;
    /**
     * The area added below the image is the image height divided by this, so a 200 px image gains
     * 40 px.
     */
    public static final int REFLECTION_SIZE_RATIO = 5;
    private Paint defaultPaint;
    private Matrix defaultMatrix;
    private Matrix reflectionMatrix;

    private Bitmap galleryMaskBitmap;
    private Bitmap gridMaskBitmap;
    private Bitmap bookMaskBitmap;

    private Paint shaderPaint;

    private static volatile ImageManipulator instance = null;

    private ImageManipulator() {
        defaultPaint = new Paint();
        defaultPaint.setDither(true);
        defaultPaint.setAntiAlias(true);

        defaultMatrix = new Matrix();

        reflectionMatrix = new Matrix();
        // A vertical flip, so a createBitmap call given this matrix yields an upside-down copy.
        reflectionMatrix.preScale(1, -1);

        shaderPaint = new Paint();
        shaderPaint.setDither(true);
        shaderPaint.setAntiAlias(true);
    }

    /**
     * Double-checked locking: the volatile field makes the fully built instance visible to other
     * threads that pass the first, unsynchronized check.
     */
    public static ImageManipulator getInstance() {
        if (instance == null) {
            synchronized (ImageManipulator.class) {
                if (instance == null) {
                    instance = new ImageManipulator();
                }
            }
        }

        return instance;
    }

    public enum MaskType {
        GALLERY,
        GRID,
        BOOK,
        NONE
    }

    /**
     * Returns original itself when mask is null or matches no held mask; otherwise returns a new
     * bitmap.
     */
    public Bitmap maskBitmap(Context context, Bitmap original, Bitmap maskBitmap) {

        Bitmap result = original;

        if(maskBitmap == null) {
            // fall through and return original Bitmap
        }
        else if (maskBitmap.equals(galleryMaskBitmap)) {
            result = addGalleryOverlayMask(context, original, maskBitmap);
            original.recycle();

            int imageWidth = result.getWidth();
            int imageHeight = result.getHeight();

            // Mirrored copy of the bottom half of the framed image.
            Bitmap reflectionImage = Bitmap.createBitmap(result, 0, imageHeight / 2, imageWidth, imageHeight / 2, reflectionMatrix, false);
            // The canvas holds the image plus a fifth of its height. For an image 200 px tall the
            // canvas is 240 px, so of the 100-row reflection drawn from row 204, only 36 rows
            // show.
            Bitmap bitmapWithReflection = Bitmap.createBitmap(imageWidth, imageHeight + imageHeight / REFLECTION_SIZE_RATIO, Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmapWithReflection);
            canvas.drawBitmap(result, 0, 0, null);
            canvas.drawRect(0, imageHeight, imageWidth, imageHeight + REFLECTION_GAP, defaultPaint);
            canvas.drawBitmap(reflectionImage, 0, imageHeight + REFLECTION_GAP, null);

            // The gradient runs from alpha 0x70 at the image's bottom edge to fully transparent
            // just past the canvas bottom.
            LinearGradient shader = new LinearGradient(0, result.getHeight(), 0, bitmapWithReflection.getHeight() + REFLECTION_GAP, 0x70ffffff, 0x00ffffff, Shader.TileMode.CLAMP);

            // With DST_IN, pixels already drawn keep their colour but take the gradient's alpha,
            // so the gap and the reflection fade out downward.
            shaderPaint.setShader(shader);
            // Set the Transfer mode to be porter duff and destination in
            shaderPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            // Draw a rectangle using the paint with our linear gradient
            canvas.drawRect(0, imageHeight, imageWidth, bitmapWithReflection.getHeight() + REFLECTION_GAP, shaderPaint);

            // Only bitmapWithReflection survives; the intermediate bitmaps are released.
            reflectionImage.recycle();
            result.recycle();
            result = bitmapWithReflection;
        }
        else if (maskBitmap.equals(gridMaskBitmap)) {
            result = addGridOverlayMask(context, original, maskBitmap);
            original.recycle();
        }
        else if (maskBitmap.equals(bookMaskBitmap)) {
            result = addBookOverlayMask(context, original, maskBitmap);
            original.recycle();
        }

        return result;
    }

    private Bitmap addBookOverlayMask(Context context, Bitmap original, Bitmap maskBitmap) {

        // The output takes the mask's size and config, so the mask sets the final dimensions
        // whatever the source size.
        Bitmap result = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), maskBitmap.getConfig());

        // Sizes in dp are multiplied by density; at density 2 the cover becomes 110 by 160 px at a
        // 10 px inset.
        int scaledBitmapWidth = (int) (55 * context.getResources().getDisplayMetrics().density);
        int scaledBitmapHeight = (int) (80 * context.getResources().getDisplayMetrics().density);
        int scaledBitmapOffset = (int) (5 * context.getResources().getDisplayMetrics().density);

        Canvas canvas = new Canvas(result);

        Bitmap scaledInnerBitmap = Bitmap.createScaledBitmap(original, scaledBitmapWidth, scaledBitmapHeight, false);

        canvas.drawBitmap(scaledInnerBitmap, scaledBitmapOffset, scaledBitmapOffset, defaultPaint);
        // The mask is drawn last so its frame sits above the inset image.
        canvas.drawBitmap(maskBitmap, defaultMatrix, defaultPaint);

        original.recycle();
        scaledInnerBitmap.recycle();

        return result;
    }

    private Bitmap addGridOverlayMask(Context context, Bitmap original, Bitmap maskBitmap) {

        Bitmap result = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), maskBitmap.getConfig());

        int scaledBitmapSize = (int) (50 * context.getResources().getDisplayMetrics().density);
        // The source is scaled to a 50 dp square and only its top 43 dp kept; at density 2 a 100
        // by 100 bitmap is cropped to 100 by 86 and drawn at 14,14.
        int scaledBitmapLimit = (int) (43 * context.getResources().getDisplayMetrics().density);
        int scaledBitmapOffset = (int) (7 * context.getResources().getDisplayMetrics().density);

        Canvas canvas = new Canvas(result);

        Bitmap scaledInnerBitmap = Bitmap.createScaledBitmap(original, scaledBitmapSize, scaledBitmapSize, false);
        Bitmap croppedBitmap = Bitmap.createBitmap(scaledInnerBitmap, 0, 0, scaledBitmapSize, scaledBitmapLimit);

        canvas.drawBitmap(croppedBitmap, scaledBitmapOffset, scaledBitmapOffset, defaultPaint);
        canvas.drawBitmap(maskBitmap, defaultMatrix, defaultPaint);

        original.recycle();
        scaledInnerBitmap.recycle();
        croppedBitmap.recycle();

        return result;
    }

    private Bitmap addGalleryOverlayMask(Context context, Bitmap original, Bitmap maskBitmap) {

        Bitmap result = Bitmap.createBitmap(maskBitmap.getWidth(), maskBitmap.getHeight(), maskBitmap.getConfig());

        // At density 1.5 the square is 154 px (154.5 truncated), drawn at a 7 px inset (7.5
        // truncated).
        int scaledBitmapSize = (int) (103 * context.getResources().getDisplayMetrics().density);
        int scaledBitmapOffset = (int) (5 * context.getResources().getDisplayMetrics().density);

        Canvas canvas = new Canvas(result);

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(original, scaledBitmapSize, scaledBitmapSize, false);

        canvas.drawBitmap(scaledBitmap, scaledBitmapOffset, scaledBitmapOffset, defaultPaint);
        // Recycled right after drawing, because the canvas has already copied its pixels.
        scaledBitmap.recycle();
        canvas.drawBitmap(maskBitmap, defaultMatrix, defaultPaint);

        original.recycle();

        System.gc();
        return result;
    }
}
