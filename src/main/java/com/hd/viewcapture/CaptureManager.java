package com.hd.viewcapture;

import android.net.Uri;

/**
 * Holds the listener through which {@link CaptureType#save()} reports its result.
 */
public final class CaptureManager {

    private CaptureManager() {
    }

    public interface OnSaveResultListener {
        /**
         * saved true gives the file's path and its Uri; false gives the reason and a null Uri.
         */
        void onSaveResult(boolean saved, String pathOrReason, Uri uri);
    }
}
