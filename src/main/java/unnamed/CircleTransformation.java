/*
 * A Glide transformation that makes round avatars. The source is painted through a shader onto a
 * square bitmap, taken from the pool when possible, and an optional stroke is drawn on top. getId
 * forms the cache key, so each border width gets its own cached results.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Crops the image to a centred circle with a white border of the given width in dp.
 */
public class CircleTransformation extends BitmapTransformation {
    /**
     * Kept in pixels, converted once from dp in the constructor.
     */
    private final float borderWidth;

    public CircleTransformation(Context context, int borderWidthDp) {
        super(context);
        this.borderWidth = DimenUtil.dpToPx(context, borderWidthDp);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        // The side is the shorter edge, e.g. 400x300 gives 300.
        int size = Math.min(source.getWidth(), source.getHeight());
        // A pooled bitmap of this size is reused; only when there is none is a new one allocated.
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // The shift centres the crop: for 400x300 it moves x by -50 and y by 0.
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        Canvas canvas = new Canvas(result);
        float radius = size / 2f;
        // The circle fills the square and touches all four edges.
        canvas.drawCircle(radius, radius, radius, paint);
        if (borderWidth > 0) {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setColor(Color.WHITE);
            border.setStrokeWidth(borderWidth);
            // A stroke is centred on its path, so the radius drops by half the width to keep the
            // border inside: size 300 with a 6 px border gives a radius of 147, covering 144 to
            // 150.
            canvas.drawCircle(radius, radius, radius - borderWidth / 2, border);
        }
        return result;
    }

    @Override
    public String getId() {
        // The width is part of the id, so avatars with different borders are cached apart.
        return "CircleTransformation" + borderWidth;
    }
}
