package br.com.branenix.carnavalrio2018;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {

    private CameraActivity act;
    private ShadowActivity shadow;

    @Before
    public void setUp() throws Exception {
        // Resetting first clears the repository singleton and FileProvider's folder cache, so an
        // earlier test's external folder does not carry over into this one.
        AppTestSupport.resetRepository();
        AppTestSupport.server();
        TelaInicialActivity home = Robolectric.buildActivity(TelaInicialActivity.class).setup().get();
        home.findViewById(R.id.txtSelfie).performClick();
        // The activity is built from the intent the home screen actually started, so the extras
        // the home entry sets reach CameraActivity as they would in the app.
        act = Robolectric.buildActivity(CameraActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        shadow = shadowOf(act);
    }

    /** Answers the pending request as the platform's permission screen does, through its result. */
    private void answer(String permission, int result) {
        // getNextStartedActivityForResult removes the request from the queue, so each call
        // consumes one request, and answering out of order fails the action or name check.
        Intent asked = shadow.getNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asked.getAction());
        assertEquals(permission, asked.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        // The grant is also recorded on the shadow application, so any later permission check by
        // the activity sees it, and not only the result extras.
        if (result == PERMISSION_GRANTED) shadowOf(act.getApplication()).grantPermissions(permission);
        // The names and results arrays match what the permission screen sends back, so the
        // activity gets the answer through its normal result path.
        shadow.receiveResult(asked, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{permission})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void selfieIsTakenShownAndSharedAsJpg() throws Exception {
        answer(Manifest.permission.CAMERA, PERMISSION_GRANTED);
        answer(Manifest.permission.WRITE_EXTERNAL_STORAGE, PERMISSION_GRANTED);
        // After both grants the screen must still be open; the denial case shows that a refusal
        // finishes it.
        assertFalse(act.isFinishing());
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The facing extra must be 1. If the extra were missing, the default of 0 would fail this
        // check.
        assertEquals(1, camera.getIntExtra("android.intent.extras.CAMERA_FACING", 0));
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The bitmap is returned in the "data" extra, where a capture intent puts its thumbnail.
        shadow.receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // assertSame requires the exact bitmap object to be on screen, not a decoded copy of it.
        assertSame(photo, ((BitmapDrawable) ((ImageView) act.findViewById(R.id.imgFoto)).getDrawable()).getBitmap());

        act.findViewById(R.id.btnShared).performClick();
        // Idling the main looper runs any work the click posted before the chooser is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(act.getString(R.string.frase_compartilhamento_foto), send.getStringExtra(Intent.EXTRA_TEXT));
        Uri jpg = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI must belong to the app's own FileProvider authority, so the receiving app
        // reads it through a content URI.
        assertEquals("content://br.com.branenix.carnavalrio2018.fileprovider", jpg.getScheme() + "://" + jpg.getAuthority());
        assertTrue(jpg.getPath(), jpg.getPath().endsWith(".jpg"));
        // Opening the URI through the content resolver shows that the file exists. 0xFF 0xD8 is
        // the JPEG start-of-image marker, so the bitmap was compressed as JPEG and not only named
        // .jpg.
        try (InputStream in = act.getContentResolver().openInputStream(jpg)) {
            assertEquals(0xFF, in.read());
            assertEquals(0xD8, in.read());
        }
    }

    @Test
    public void refusedCameraShowsToastAndCloses() {
        answer(Manifest.permission.CAMERA, PERMISSION_DENIED);
        assertEquals(act.getString(R.string.title_permissions), ShadowToast.getTextOfLatestToast());
        assertTrue(act.isFinishing());
        // The permission request was already consumed by answer(), so whatever was started for
        // result next must not be the capture intent.
        assertNotEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadow.getNextStartedActivityForResult().intent.getAction());
    }
}
