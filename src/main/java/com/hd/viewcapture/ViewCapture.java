/*
 * Static factories wrap a target in a new CaptureType typed to it. The target can be a
 * RecyclerView, ListView, vertical or horizontal scroll view, web view, plain view or activity.
 * Each call builds a fresh wrapper with its target set. The compiler picks the overload from the
 * argument's static type rather than its runtime type.
 */
package com.hd.viewcapture;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Entry point that wraps a view or activity in a {@link CaptureType} for capturing.
 */
public final class ViewCapture {

    /**
     * Every overload funnels here, and a new CaptureType is created on each call, so two calls
     * never share a wrapper.
     */
    @NonNull
    private static <T> CaptureType<T> getCaptureManager(@NonNull T object) {
        CaptureType<T> captureType = new CaptureType<T>();
        captureType.setTarget(object);
        return captureType;
    }

    @NonNull
    public static CaptureType<RecyclerView> with(@NonNull RecyclerView recyclerView) {
        return getCaptureManager(recyclerView);
    }

    @NonNull
    public static CaptureType<ListView> with(@NonNull ListView listView) {
        return getCaptureManager(listView);
    }

    @NonNull
    public static CaptureType<ScrollView> with(@NonNull ScrollView scrollView) {
        return getCaptureManager(scrollView);
    }

    @NonNull
    public static CaptureType<HorizontalScrollView> with(@NonNull HorizontalScrollView scrollView) {
        return getCaptureManager(scrollView);
    }

    @NonNull
    public static CaptureType<WebView> with(@NonNull WebView webView) {
        return getCaptureManager(webView);
    }

    /**
     * This takes any view not matched by a more specific overload, including one declared as View;
     * for example, with((View) recyclerView) yields CaptureType<View>, not
     * CaptureType<RecyclerView>.
     */
    @NonNull
    public static CaptureType<View> with(@NonNull View scrollView) {
        return getCaptureManager(scrollView);
    }

    /**
     * Lint flags calls from code that may run below API 21.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @NonNull
    public static CaptureType<Activity> with(@NonNull Activity activity) {
        return getCaptureManager(activity);
    }

}
