// Stand-in for com.mapbox.mapboxsdk.annotations.IconFactory (Mapbox Maps SDK for Android): turns a
// drawable resource into an Icon holding its bitmap.
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

public final class IconFactory {
    private static IconFactory instance;

    private final Context context;

    private IconFactory(Context context) {
        this.context = context;
    }

    public static synchronized IconFactory getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new IconFactory(context.getApplicationContext());
        }
        return instance;
    }

    public Icon fromResource(int resourceId) {
        Drawable drawable = context.getResources().getDrawable(resourceId, context.getTheme());
        // Any drawable is drawn into a new bitmap of at least 1 by 1 pixel, while Mapbox accepts
        // only bitmap drawables.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return new Icon(bitmap);
    }
}
