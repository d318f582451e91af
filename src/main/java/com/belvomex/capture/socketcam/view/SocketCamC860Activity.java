/*
 * Hosts the C860 scanner screen and forwards its lifecycle to a C860UIHandler.
 */
package com.belvomex.capture.socketcam.view;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.belvomex.capture.R;

import java.lang.ref.WeakReference;

public class SocketCamC860Activity extends SocketCamBaseActivity {

    C860UIHandler mC860UIHandler;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mC860UIHandler = new C860UIHandler(new WeakReference<>(this));
        // The layout is set before initUI, which looks up its views under the content view.
        // initEngine then uses the base activity's deviceHandle and isScanContinuousMode.
        setContentView(R.layout.activity_socketcam_c860);
        mC860UIHandler.initUI(findViewById(android.R.id.content));
        mC860UIHandler.initEngine(deviceHandle, isScanContinuousMode);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The decode listener is added on start and removed on stop, so results arrive only while
        // the screen is started.
        mC860UIHandler.onViewStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        mC860UIHandler.onViewStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mC860UIHandler.onViewDestroy();
    }
}
