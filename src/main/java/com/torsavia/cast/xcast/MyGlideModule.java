package com.torsavia.cast.xcast;

import android.content.Context;

import unnamed.br;
import unnamed.cb;
import unnamed.cd;
import unnamed.fh;
import unnamed.w;
import unnamed.x;

public class MyGlideModule implements fh {

    @Override
    public void a(Context context, x builder) {
        cd screenSize = new cd(context);

        // Both sizes are 70% of the values cd reports, truncated to int; for example, 1000 gives
        // 700.
        cb bitmapPool = new cb((int) (screenSize.a() * 0.7f));
        builder.a(bitmapPool);

        br memoryCache = new br((int) (screenSize.b() * 0.7f));
        builder.a(memoryCache);
    }

    @Override
    public void a(Context context, w registry) {

    }
}
