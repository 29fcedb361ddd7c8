package br.com.branenix.carnavalrio2018;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.branenix.carnavalrio2018.util.PermissionUtils;

import com.hd.viewcapture.CaptureManager;
import com.hd.viewcapture.ViewCapture;

/**
 * Selfie screen: the device's camera app takes the picture, shown here with a share button that
 * saves the screen as a JPG and offers it through the share chooser.
 */
public class CameraActivity extends AppCompatActivity implements CaptureManager.OnSaveResultListener {

    private static final int REQUEST_PERMISSION = 10;
    private static final int REQUEST_PICTURE = 11;

    /**
     * Asks for one missing permission at a time; onRequestPermissionsResult calls this again after
     * each grant, and the camera app opens once both are held.
     */
    private void openCamera() {
        if (!PermissionUtils.isCameraGranted(this)) {
            PermissionUtils.checkPermission(this, Manifest.permission.CAMERA, REQUEST_PERMISSION);
        } else if (!PermissionUtils.isStorageGranted(this)) {
            PermissionUtils.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_PERMISSION);
        } else {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // "position" 1 asks for the front camera; each camera app reads one of these extras.
            if (getIntent().getIntExtra("position", 0) == 1) {
                intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                intent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
                intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
            }
            startActivityForResult(intent, REQUEST_PICTURE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        findViewById(R.id.btnShared).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewCapture
                        .with(CameraActivity.this)
                        .asJPG()
                        .setOnSaveResultListener(CameraActivity.this)
                        .save();
            }
        });

        // A recreated screen already has its request or the camera app under way.
        if (savedInstanceState == null) {
            openCamera();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICTURE) {
            return;
        }
        // Without a picture (cancelled, or no thumbnail) there is nothing to share.
        if (resultCode == RESULT_OK && data != null && data.getExtras() != null
                && data.getExtras().get("data") instanceof Bitmap) {
            ((ImageView) findViewById(R.id.imgFoto)).setImageBitmap((Bitmap) data.getExtras().get("data"));
        } else {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSION) {
            return;
        }
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        } else {
            Toast.makeText(this, R.string.title_permissions, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onSaveResult(boolean saved, String pathOrReason, Uri uri) {
        if (!saved) {
            Toast.makeText(this, pathOrReason, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.frase_compartilhamento_foto));
        startActivity(Intent.createChooser(shareIntent, getString(R.string.frase_compartilhamento_foto)));
    }
}
