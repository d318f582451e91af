/*
 * Hosts the C820 scanner screen and forwards each lifecycle callback to a C820UIHandler.
 */
package com.belvomex.capture.socketcam.view;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.belvomex.capture.R;

import java.lang.ref.WeakReference;

public class SocketCamC820Activity extends SocketCamBaseActivity {
    C820UIHandler mC820UIHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mC820UIHandler = new C820UIHandler(new WeakReference<>(this));

        // The layout is set first, because initUI looks up its views under the content view.
        setContentView(R.layout.activity_socketcam_c820);
        mC820UIHandler.initUI(findViewById(android.R.id.content));
        // initEngine comes after initUI because it configures the scanner view found there.
        // deviceHandle and isScanContinuousMode are fields of the base activity, read after
        // super.onCreate.
        mC820UIHandler.initEngine(deviceHandle, isScanContinuousMode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mC820UIHandler.onViewResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mC820UIHandler.onViewPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The handler releases the manager and any open dialogs after the base class has handled
        // onDestroy.
        mC820UIHandler.onViewDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        mC820UIHandler.onSavedInstance(outState);
    }
}
