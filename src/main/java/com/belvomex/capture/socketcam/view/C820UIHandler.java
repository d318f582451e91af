/*
 * Runs the C820 camera scanning screen: it looks up the scanner view and menu button, creates a
 * SocketCamC820Manager that owns decoding, and forwards activity lifecycle events to that manager.
 * initUI has to run before initEngine, because initEngine configures the scanner view that initUI
 * looks up. The menu's upgrade entry asks for confirmation, sends a local broadcast, then hands
 * off to a companion app through a custom-scheme URI. When that launch throws, it shows a prompt
 * that opens a store page instead. Both dialogs are kept in fields so onViewDestroy can dismiss
 * them.
 */
package com.belvomex.capture.socketcam.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belvomex.capture.R;
import com.belvomex.capture.socketcam.client.SocketCamC820Manager;
import com.belvomex.capture.socketcam.engine.CaptureEngineC820;
import com.belvomex.capture.socketcam.utilities.Utilities;

import java.lang.ref.WeakReference;

public class C820UIHandler extends UIHandler {
    private SocketCamC820Manager socketCamManager;
    private SocketCamC820View mSocketCamView;
    private ImageButton mProButton;

    private AlertDialog upgradeCompanionDialog;

    private AlertDialog launchCompanionDialog;

    public C820UIHandler(WeakReference<Context> mWeakReference) {
        super(mWeakReference);
    }

    @Override
    protected void initUI(View view) {
        super.initUI(view);
        mSocketCamView = view.findViewById(R.id.barcode_scanner);
        mProButton = view.findViewById(R.id.btn_menu);
        // The click passes the tapped button to handleMenuOptions, which uses it as the popup's
        // anchor.
        mProButton.setOnClickListener(v -> handleMenuOptions(v));

        // Hide menu for API < 29
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Build.VERSION_CODES.Q is API 29; below that the button is GONE, so the upgrade,
            // about and survey entries cannot be reached.
            mProButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initEngine(int deviceHandle, boolean isScanContinuousMode) {
        super.initEngine(deviceHandle, isScanContinuousMode);
        mDeviceHandle = deviceHandle;
        mIsScanContinuousMode = isScanContinuousMode;

        // The engine is a shared singleton and is passed into the manager, which reports scans
        // through it.
        captureEngine = CaptureEngineC820.getInstance();
        // The extras come from the intent that started the activity, so the weak reference must
        // still hold a live Activity here.
        Bundle extras = ((Activity)mContextWeakReference.get()).getIntent().getExtras();
        socketCamManager = new SocketCamC820Manager((Activity) mContextWeakReference.get(), extras, mSocketCamView, mDeviceHandle, mIsScanContinuousMode, captureEngine);
        // The listener is attached right after construction, before the manager receives lifecycle
        // calls such as onResume.
        socketCamManager.setDataDecodedListener(dataDecodedListener);

        // Configure the decoder for this device
        mSocketCamView.setupDecoderForDeviceHandle(mDeviceHandle);
        // The scanner view starts with the torch off, the same state that setFlash(false)
        // produces.
        mSocketCamView.setTorchOff();
    }

    /**
     * Decode callbacks are not assumed to arrive on the main thread, so the border blink, which
     * touches views, is posted with runOnUiThread.
     */
    SocketCamC820Manager.DataDecodedListener dataDecodedListener = new SocketCamC820Manager.DataDecodedListener() {
        @Override
        public void onDataDecoded() {
            ((Activity)mContextWeakReference.get()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    blinkBorderView();
                }
            });
        }
    };

    /*
     * Shows the popup menu of the menu button.
     * */
    protected void handleMenuOptions(View view) {
        PopupMenu popup = new PopupMenu(mContextWeakReference.get(), view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.upgrade_socketcam_c820_menu, popup.getMenu());

        PopupMenu.OnMenuItemClickListener onMenuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.menu_upgrade) {
                    showDialog();
                } else if (id == R.id.menu_about) {
                    launchAbout();
                } else if (id == R.id.menu_survey) {
                    launchSurvey();
                }
                // Returning true marks every click as handled, including an item id that matches
                // none of the three branches.
                return true;
            }
        };
        popup.setOnMenuItemClickListener(onMenuItemClickListener);
        popup.show();
    }

    protected void showDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContextWeakReference.get());
        dialogBuilder.setTitle(R.string.popup_title);
        dialogBuilder.setMessage(R.string.popup_message);
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The broadcast goes only to receivers registered with LocalBroadcastManager in
                // this process, and it is sent before the companion launch is attempted.
                LocalBroadcastManager.getInstance(mContextWeakReference.get()).sendBroadcast(new Intent("com.belvomex.capture.android.ACTION_SOCKETCAM_UPGRADE_TIME"));
                launchCompanion();
                dialog.dismiss();
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The dialog is kept in a field so onViewDestroy can dismiss it if the activity ends while
        // it is showing.
        launchCompanionDialog = dialogBuilder.create();
        launchCompanionDialog.show();
    }

    private void launchCompanion() {

        try {
            // For a package named com.example.app, appId becomes android:com.example.app.
            String appId = String.format("android:%s",mContextWeakReference.get().getPackageName());
            StringBuffer extraData = new StringBuffer();
            extraData.append("appId=").append(appId);
            extraData.append("&deviceProviderId=").append(Utilities.getDeviceProviderId(mContextWeakReference.get()));
            extraData.append("&sdkToken=").append(Utilities.getSdkToken(mContextWeakReference.get()));
            extraData.append("&sdkVersion=").append(Utilities.getSdkVersion(mContextWeakReference.get()));

            String urlString = "sktcompanion://entitlements/c860?" + extraData.toString();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(urlString));
            // The scanner activity is finished only after startActivity returns without throwing.
            mContextWeakReference.get().startActivity(intent);

            ((Activity)mContextWeakReference.get()).finish();
        } catch (Exception e) {
            // Any exception, such as ActivityNotFoundException when no installed app handles the
            // scheme, leads here. The activity stays open and the user is offered the store page
            // instead.
            showCompanionUpgradeDialog();
        }
    }

    private void upgradeCompanion() {
        Uri uri = Uri.parse("market://details?id=" + "com.belvomex.companion");
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // queryIntentActivities checks whether any app resolves the market: URI. If none does, the
        // same listing opens as a web page, which a browser can handle.
        if (mContextWeakReference.get().getPackageManager().queryIntentActivities(goToMarket, PackageManager.MATCH_DEFAULT_ONLY).size() > 0){
            mContextWeakReference.get().startActivity(goToMarket);

        } else {
            Uri uri_web = Uri.parse("https://play.google.com/store/apps/details?id=" + "com.belvomex.companion");
            Intent intent = new Intent(Intent.ACTION_VIEW, uri_web);
            mContextWeakReference.get().startActivity(intent);
        }
    }

    public void showCompanionUpgradeDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContextWeakReference.get());
        dialogBuilder.setTitle(R.string.popup_title);
        dialogBuilder.setMessage(R.string.error_companion_version);
        dialogBuilder.setPositiveButton(R.string.upgrade, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                upgradeCompanion();
                dialog.dismiss();
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // The dialog is kept in a field for the same dismissal in onViewDestroy as
        // launchCompanionDialog.
        upgradeCompanionDialog = dialogBuilder.create();
        upgradeCompanionDialog.show();
    }

    @Override
    protected void setFlash(boolean on) {
        if (on) {
            mSocketCamView.setTorchOn();
        } else {
            mSocketCamView.setTorchOff();
        }
    }

    @Override
    protected void flipCamera() {
        // Switch to the other camera
        mSocketCamView.pauseAndWait();
        // The view is paused and waited on before the requested camera id changes, then resumed so
        // the new id takes effect. If the flag says back camera, the front one is requested, and
        // the reverse.
        mSocketCamView.getCameraSettings().setRequestedCameraId(!mIsFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
        mSocketCamView.resume();
        // The flag is flipped only after resume, so it names the camera that is now active.
        mIsFrontCamera = !mIsFrontCamera;
    }

    @Override
    protected String getCamDeviceName() {
        return mContextWeakReference.get().getString(R.string.socketcam_c820);
    }

    @Override
    protected void cancelDecode() {
        // The manager exists only after initEngine has run, so each forwarder checks for null
        // rather than assuming that order.
        if(null!= socketCamManager){
            socketCamManager.onDataScanCanceled();
        }
    }

    protected void onViewResume() {
        if (null != socketCamManager) {
            socketCamManager.onResume();
        }
    }

    protected void onViewPause() {
        if (null != socketCamManager) {
            socketCamManager.onPause();
        }
    }

    protected void onViewDestroy() {
        if (null != socketCamManager) {
            socketCamManager.onDestroy();
        }

        // Dismissing any dialog still on screen keeps it from outliving the destroyed activity's
        // window.
        if (upgradeCompanionDialog != null) {
            upgradeCompanionDialog.dismiss();
        }

        if (launchCompanionDialog != null) {
            launchCompanionDialog.dismiss();
        }
    }

    protected void onSavedInstance(Bundle outState) {
        if (null != socketCamManager) {
            socketCamManager.onSaveInstanceState(outState);
        }
    }
}
