/*
 * Base for a scanner screen's on-screen controls. initUI binds the border, device-name, close,
 * flash and flip-camera views and sends taps to four abstract hooks that each subclass implements
 * for its engine. The constructor accepts only an Activity context, held weakly, and the close
 * button casts it back to finish the screen. initUI must run before blinkBorderView, since the
 * border view is looked up only there. The class also plays a scan beep and opens two fixed web
 * pages.
 */
package com.belvomex.capture.socketcam.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.belvomex.capture.R;
import com.belvomex.capture.engine.CaptureEngine;

import java.lang.ref.WeakReference;

public abstract class UIHandler {

    /**
     * Weak so this handler does not keep the activity reachable; the constructor guarantees the
     * referent was an Activity when it was stored.
     */
    protected WeakReference<Context> mContextWeakReference;
    protected int mDeviceHandle;
    protected boolean mIsScanContinuousMode;
    protected boolean mIsFrontCamera;

    protected CaptureEngine captureEngine;

    private View mBarcodeView;
    private TextView mDeviceNameTextView;
    private ImageView mCloseImageView;
    private ImageView mFlashImageView;
    private ImageButton mFlipCamera;
    private int TONE_GENERATOR_VOLUME = 100;
    private int TONE_GENERATOR_DURATION = 150;

    private boolean isFlashOn = false;

    /**
     * A reference that is already cleared yields null, which also fails the instanceof test and
     * throws.
     */
    public UIHandler(final WeakReference<Context> contextWeakReference) {
        if (contextWeakReference.get() instanceof Activity) {
            mContextWeakReference = contextWeakReference;
        } else {
            throw new IllegalArgumentException("Context must be of type Activity");
        }
    }

    /**
     * getCamDeviceName is called here, so a subclass must be able to answer it by the time it
     * calls initUI.
     */
    protected void initUI(@NonNull View parentView) {
        mBarcodeView = parentView.findViewById(R.id.barcodeView);
        mDeviceNameTextView = parentView.findViewById(R.id.camDeviceName);
        mDeviceNameTextView.setText(getCamDeviceName());

        mCloseImageView = parentView.findViewById(R.id.ivClose);
        mCloseImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The subclass hook runs before the activity finishes.
                cancelDecode();
                ((Activity) mContextWeakReference.get()).finish();
            }
        });

        mFlashImageView = parentView.findViewById(R.id.ivFlash);
        // Flash visibility is decided once per initUI call from the device's reported features.
        updateFlashButton();
        // The flash state and icon are reset to off each time initUI runs.
        isFlashOn = false;
        mFlashImageView.setImageDrawable(ContextCompat.getDrawable(mContextWeakReference.get(), R.drawable.ic_flashlight_off));
        mFlashImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFlash(!isFlashOn);
                if (isFlashOn) {
                    mFlashImageView.setImageDrawable(ContextCompat.getDrawable(mContextWeakReference.get(), R.drawable.ic_flashlight_off));
                } else {
                    mFlashImageView.setImageDrawable(ContextCompat.getDrawable(mContextWeakReference.get(), R.drawable.ic_flashlight_on));
                }
                isFlashOn = !isFlashOn;
            }
        });

        mFlipCamera = parentView.findViewById(R.id.btn_flip_camera);
        mFlipCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flipCamera();
            }
        });


    }


    /**
     * Default does nothing; subclasses may override it.
     */
    protected void initEngine(int deviceHandle, boolean isScanContinuousMode) {
    }

    protected abstract void cancelDecode();
    protected abstract void setFlash(boolean enable);
    protected abstract void flipCamera();
    protected abstract String getCamDeviceName();

    protected void blinkBorderView() {
        // A single fade of the border from fully transparent to opaque.
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setDuration(200);  //You can manage the time of the blink with this parameter
        mBarcodeView.startAnimation(anim);
    }

    protected void beep() {
        // A new generator is made on every call, at volume 100 of the 0 to 100 range, for 150 ms,
        // and released once its tone has played.
        ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, TONE_GENERATOR_VOLUME);
        tone.startTone(ToneGenerator.TONE_CDMA_PIP, TONE_GENERATOR_DURATION);
        // The handler is bound to the main looper, so the release runs there whichever thread
        // called beep.
        new Handler(Looper.getMainLooper()).postDelayed(tone::release, TONE_GENERATOR_DURATION);
    }

    /**
     * Opens the page with ACTION_VIEW from the activity context; startActivity throws
     * ActivityNotFoundException if no installed app can view it.
     */
    protected void launchAbout() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/sdk-about"));
        mContextWeakReference.get().startActivity(intent);
    }

    protected void launchSurvey() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/sdk-feedback"));
        mContextWeakReference.get().startActivity(intent);
    }

    private void updateFlashButton() {
        try {
            // Any exception during the feature lookup, including a null context, hides the button
            // just as a missing flash would.
            if (mContextWeakReference.get().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                mFlashImageView.setVisibility(View.VISIBLE);
            } else {
                mFlashImageView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            mFlashImageView.setVisibility(View.GONE);
        }
    }
}
