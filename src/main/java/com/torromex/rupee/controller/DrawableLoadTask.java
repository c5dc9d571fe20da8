package com.torromex.rupee.controller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.torromex.rupee.Callback;

/**
 * Decodes a drawable resource into a new Bitmap off the UI thread. The bitmap belongs to the
 * caller (it may recycle it), so it is never one of the resource cache's own. The callback runs on
 * the UI thread: onSuccess with the bitmap, OnError when the resource can't be read, onCancel
 * after cancel().
 */
public class DrawableLoadTask extends AsyncTask<Void, Void, Bitmap> {
    private final Context context;
    private final int drawableId;
    private final Callback<Bitmap> callback;
    private Exception error;

    public DrawableLoadTask(Context context, int drawableId, Callback<Bitmap> callback) {
        this.context = context.getApplicationContext();
        this.drawableId = drawableId;
        this.callback = callback;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try {
            Resources resources = context.getResources();
            Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableId);
            if (bitmap != null) {
                return bitmap;
            }

            // Not a bitmap file (a shape or other XML drawable): draw it at its own size.
            Drawable drawable = resources.getDrawable(drawableId, context.getTheme());
            int width = Math.max(1, drawable.getIntrinsicWidth());
            int height = Math.max(1, drawable.getIntrinsicHeight());
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (callback == null) return;

        if (bitmap == null) {
            callback.OnError(error != null ? error : new Resources.NotFoundException("Drawable " + drawableId));
        } else {
            callback.onSuccess(bitmap);
        }
    }

    @Override
    protected void onCancelled(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
        if (callback != null) {
            callback.onCancel();
        }
    }
}
