// Stand-in for the navigation library's host activity (the maker's own, not served): a plain
// ComponentActivity that hands its lifecycle and new intents to the app's React host.
package com.reactnativenavigation;

import android.content.Intent;
import android.os.Bundle;
import androidx.activity.ComponentActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.reactnativenavigation.viewcontrollers.navigator.Navigator;

public class NavigationActivity extends ComponentActivity {
    protected Navigator navigator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        navigator = new Navigator();
    }

    public Navigator getNavigator() {
        return navigator;
    }

    private ReactHost reactHost() {
        return getApplication() instanceof ReactApplication ? ((ReactApplication) getApplication()).getReactHost() : null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ReactHost host = reactHost();
        if (host != null) host.onHostResume(this);
        // No JS runs here: the root counts as rendered once the React instance is up.
        navigator.setRendered();
    }

    @Override
    protected void onPause() {
        super.onPause();
        ReactHost host = reactHost();
        if (host != null) host.onHostPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ReactHost host = reactHost();
        if (host != null) host.onHostDestroy(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ReactHost host = reactHost();
        if (host != null) host.onNewIntent(intent);
    }
}
