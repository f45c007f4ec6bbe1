/*
 * Shrinks Glide's in-memory caching by sizing the bitmap pool and the memory cache from Glide's
 * own per-device defaults, scaled down.
 */
package com.torsavia.cast.xcast;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;
import com.bumptech.glide.module.GlideModule;

public class MyGlideModule implements GlideModule {

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // The calculator supplies Glide's default byte sizes for this device, and both sizes below
        // are scaled from them.
        MemorySizeCalculator screenSize = new MemorySizeCalculator(context);

        // Both sizes are 70% of the values MemorySizeCalculator reports, truncated to int; for example, 1000 gives
        // 700.
        LruBitmapPool bitmapPool = new LruBitmapPool((int) (screenSize.getBitmapPoolSize() * 0.7f));
        builder.setBitmapPool(bitmapPool);

        LruResourceCache memoryCache = new LruResourceCache((int) (screenSize.getMemoryCacheSize() * 0.7f));
        builder.setMemoryCache(memoryCache);
    }

    /**
     * No components are registered, so Glide keeps its default loaders.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {

    }
}
