/*
 * Shows the scanner screen full-screen with the screen kept on, asks for the camera permission,
 * and switches scanning on the decode component on and off with the activity's lifecycle. onStart
 * registers the activity as a plugin monitor listener and onStop removes it, so plugin results
 * reach the activity only while it is visible. When a plugin reports a result, the activity stops
 * the camera preview and all plugins, then finishes. A back press, or a denied permission, closes
 * the camera bridge and finishes.
 */
package com.honeywell.camera;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import camerabridge.CameraBridge;
import com.honeywell.R;
import com.honeywell.barcode.HSMDecodeComponent;
import com.honeywell.misc.HSMLog;
import com.honeywell.plugins.PluginManager;
import com.honeywell.plugins.PluginMonitorListener;
import com.honeywell.plugins.SwiftPlugin;
import resources.ResourceLookup;

public class HSMCameraPreview extends Activity implements PluginMonitorListener {

    /**
     * Taken from the current layout. onResume and onStop call enableScanning on it without a null
     * check, so onCreate must have set it first.
     */
    HSMDecodeComponent decodeComponent;

    //configure the windows to the correct flags
    private void configureWindow() {
        HSMLog.trace();
        try {
            //remove title and make full screen
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            //force the display to stay on
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            //ask for the camera permission (request code 0) if it is not granted yet
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // The grant or denial arrives later in onRequestPermissionsResult under this
                // request code. onCreate still shows the layout straight after this call.
                ActivityCompat.requestPermissions(this,new String[]{android.Manifest.permission.CAMERA}, 0);
            }
        }catch (Exception ex)
        {
            HSMLog.e(ex);
        }
    }


    //view the HSM ui
    private void showPreviewLayout() {
        // The layout id is looked up by name at runtime rather than read from a generated
        // constant.
        setContentView(ResourceLookup.getIdentifier(getApplication(), "layout", "hsm_preview"));
        // A new layout brings a new decode component; onResume and onStop must switch that one.
        decodeComponent = findViewById(R.id.hsm_decodeComponent);
    }
    //cleanly exit
    @Override
    public void onBackPressed() {
        HSMLog.trace();
        // The camera is closed before the activity finishes, so the camera is released even if
        // finish throws.
        CameraBridge.getInstance(this.getApplicationContext()).close();
        try {
            this.finish();
        } catch(Exception ex)
        {
            HSMLog.e(ex);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        HSMLog.trace();
        try {
            super.onCreate(savedInstanceState);
            // requestWindowFeature only works before any content is set, so configureWindow must
            // run before showPreviewLayout.
            configureWindow();
            showPreviewLayout();

            decodeComponent = findViewById(R.id.hsm_decodeComponent);
        }catch (Exception ex){
            HSMLog.e(ex);
        }
    }


    @Override
    public void onPluginAdded(SwiftPlugin plugin) {

    }

    @Override
    public void onPluginRemoved(SwiftPlugin plugin) {

    }

    @Override
    public void onPluginResultFound() {
        // stopPlugins clears the running flag, so no further frames or decode results reach
        // plugins before the activity finishes.
        CameraBridge.getInstance(this).stopPreview2();
        PluginManager.stopPlugins();

        this.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case 0:
                // An empty grantResults array, such as from a cancelled request, counts as a
                // denial. A denial takes the back-press path, which closes the camera and
                // finishes.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission is granted
                    showPreviewLayout();
                } else {
                    // Permission is denied
                    onBackPressed();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        decodeComponent.enableScanning(true);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so a stopped activity is not asked to finish by a
        // later plugin result.
        PluginManager.addPluginMonitorEventListener(this);
    }


    @Override
    public void onStop() {
        super.onStop();

        decodeComponent.enableScanning(false);
        PluginManager.removePluginMonitorEventListener(this);
    }
}
