package com.rentevio.common.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.security.MessageDigest;

/**
 * Cuts a loaded image to the shape of a mask image (its opaque part), optionally in gray.
 */
public class MaskTransformation extends BitmapTransformation {
    private final Context context;
    private final int maskId;
    private final boolean gray;

    public MaskTransformation(Context context, int maskId, boolean gray) {
        this.context = context.getApplicationContext();
        this.maskId = maskId;
        this.gray = gray;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        final Bitmap result = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        final Rect bounds = new Rect(0, 0, outWidth, outHeight);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (gray) {
            final ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        }
        canvas.drawBitmap(toTransform, null, bounds, paint);
        final Bitmap mask = BitmapFactory.decodeResource(context.getResources(), maskId);
        final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        canvas.drawBitmap(mask, null, bounds, maskPaint);
        mask.recycle();
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update((getClass().getName() + maskId + gray).getBytes(CHARSET));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MaskTransformation && ((MaskTransformation) o).maskId == maskId && ((MaskTransformation) o).gray == gray;
    }

    @Override
    public int hashCode() {
        return maskId * 2 + (gray ? 1 : 0);
    }
}
