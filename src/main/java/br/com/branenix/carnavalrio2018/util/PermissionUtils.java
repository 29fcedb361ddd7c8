/*
 * Helpers for Android runtime permissions. One method asks the system for a single permission only
 * when it is not already held. Two read-only checks report whether camera access or
 * external-storage write access is currently granted. The answer to a request arrives later
 * through the activity's permission-result callback, tagged with the given request code.
 */
package br.com.branenix.carnavalrio2018.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtils {
    
    public static void checkPermission(Activity activity, String permission, int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Runtime permissions are only requested from API 23 on
            return;
        }
        
        // If the permission is already granted, no dialog is shown and no result callback fires
        // for this requestCode, so callers must not wait on one.
        int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{ permission },
                    requestCode);
        }
    }
    
    /**
     * This only reports the current state and never prompts; to ask for access, call
     * checkPermission with CAMERA.
     */
    public static boolean isCameraGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }
    
    public static boolean isStorageGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }
}
