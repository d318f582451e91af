/*
 * Shows a camera-permission step before a scanning screen opens. onCreate reads three extras from
 * the launching intent: the engine name, the device handle and the continuous-mode flag. If the
 * camera permission is already held it goes straight on; otherwise it asks, and the permission
 * callback takes the same path. startTargetActivity picks the C860 or C820 screen, passes the
 * handle and flag on, and finishes this activity so it does not stay behind the scanner.
 */
package com.belvomex.capture.socketcam.view;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belvomex.capture.engine.CaptureEngineType;

public class SocketCamPermissionActivity extends Activity {

    CaptureEngineType engineType;
    private int deviceHandle;
    private boolean isScanContinuousMode;
   

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String targetActivityName = getIntent().getStringExtra("TARGET_ACTIVITY");

        engineType = CaptureEngineType.C820;
        if (targetActivityName != null) {
            // valueOf throws IllegalArgumentException for a name that matches no constant; a
            // missing extra keeps the C820 default set just above.
            engineType = CaptureEngineType.valueOf(targetActivityName);
        }
        deviceHandle = getIntent().getIntExtra("EXTRA_DEVICE_HANDLE", 0);
        isScanContinuousMode = getIntent().getBooleanExtra("EXTRA_DECODE_CONTINUOUS_MODE", false);

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // The request code 16 here must equal the one checked in onRequestPermissionsResult,
            // or a grant would never start the scanner.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    16);
        } else {
            startTargetActivity();
        }
    }

    private void startTargetActivity() {
        Intent intent;
        switch (engineType) {
            case C860:
                intent = new Intent(SocketCamPermissionActivity.this, SocketCamC860Activity.class);
                break;
            case C820:
            // Every engine type other than C860 falls through to the C820 screen.
            default:
                intent = new Intent(SocketCamPermissionActivity.this, SocketCamC820Activity.class);
        }
        intent.putExtra("EXTRA_DEVICE_HANDLE", deviceHandle);
        intent.putExtra("EXTRA_DECODE_CONTINUOUS_MODE", isScanContinuousMode);
        startActivity(intent);
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 16) {
            // An empty result array, as when the request is interrupted, counts as a denial and
            // simply closes this screen.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startTargetActivity();
            } else {
                finish();
            }
        }
    }
}
