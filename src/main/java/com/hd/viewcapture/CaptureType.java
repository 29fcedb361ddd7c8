/*
 * Callers set up one instance with setTarget, asJPG and setOnSaveResultListener, then call save,
 * which draws, compresses and writes the file on the calling thread. Each of save's returns is
 * preceded by exactly one report call, so the listener hears once about success or about the first
 * step that failed.
 */
package com.hd.viewcapture;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Captures the wrapped view (for an Activity, its window's decor view) as it is drawn on screen
 * and saves it under the app's external pictures folder. The result, with a content:// Uri from
 * the manifest's FileProvider, reaches the listener posted to the main thread.
 */
public class CaptureType<T> {

    private T target;
    /**
     * False, the default, writes PNG.
     */
    private boolean jpg;
    private CaptureManager.OnSaveResultListener listener;

    void setTarget(T target) {
        this.target = target;
    }

    public CaptureType<T> asJPG() {
        jpg = true;
        return this;
    }

    public CaptureType<T> setOnSaveResultListener(CaptureManager.OnSaveResultListener listener) {
        this.listener = listener;
        return this;
    }

    public void save() {
        View view = target instanceof Activity
                ? ((Activity) target).getWindow().getDecorView() : (View) target;
        // Bitmap.createBitmap throws for a zero width or height, so a view not yet measured is
        // reported instead.
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            report(false, "view not laid out", null);
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Painted first because JPEG keeps no transparency; see-through areas come out white
        // rather than black.
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);

        Context context = view.getContext();
        // Null when shared storage is unavailable; this app-specific folder needs no storage
        // permission.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
            report(false, "no pictures folder", null);
            return;
        }
        // For example capture_<millis>.jpg.
        File file = new File(dir, "capture_" + System.currentTimeMillis() + (jpg ? ".jpg" : ".png"));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 matters only for JPEG; PNG is lossless and ignores it.
            bitmap.compress(jpg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, out);
        } catch (IOException e) {
            report(false, e.toString(), null);
            return;
        } finally {
            // Runs on every path, so the pixels are freed whether the write worked or not.
            bitmap.recycle();
        }
        // The authority is the package name plus ".fileprovider" and has to match a provider
        // declared in the manifest whose paths cover this folder, or getUriForFile throws.
        report(true, file.getAbsolutePath(),
                FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file));
    }

    private void report(final boolean saved, final String pathOrReason, final Uri uri) {
        // Without a listener the result is dropped.
        if (listener == null) {
            return;
        }
        // Posted even when save runs on the main thread, so the listener always runs after save
        // has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSaveResult(saved, pathOrReason, uri);
            }
        });
    }
}
