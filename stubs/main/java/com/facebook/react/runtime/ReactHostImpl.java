// Stand-in for React Native's host (not runnable on this JVM): only the members the app calls.
package com.facebook.react.runtime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactInstanceEventListener;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactContext;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The React host: it starts with the first activity that resumes, makes its React context and the
 * packages' modules, tells its listeners, and hands lifecycle, activity results and new intents to
 * the context's listeners. No JS engine runs: loading a bundle records it and prints
 * {@code bundle <source>}.
 */
public class ReactHostImpl implements ReactHost {
    private final Context mContext;
    private final List<ReactPackage> mPackages;
    private final List<ReactInstanceEventListener> mListeners = new CopyOnWriteArrayList<>();
    private final List<String> mLoadedBundles = new ArrayList<>();
    private ReactInstance mReactInstance;
    private Activity mActivity;

    public ReactHostImpl(Context context, List<ReactPackage> packages) {
        mContext = context;
        mPackages = packages;
    }

    @Override
    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void removeReactInstanceEventListener(ReactInstanceEventListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public ReactContext getCurrentReactContext() {
        return mReactInstance == null ? null : mReactInstance.getContext();
    }

    /** A module of the running instance by name, as JS finds it (null when there is none). */
    public NativeModule getModule(String name) {
        return mReactInstance == null ? null : mReactInstance.getModule(name);
    }

    public List<String> getLoadedBundles() {
        return new ArrayList<>(mLoadedBundles);
    }

    private void loadBundle(JSBundleLoader loader) {
        mLoadedBundles.add(loader.getSourceUrl());
        JsSide.print("bundle " + loader.getSourceUrl());
    }

    private void start() {
        mLoadedBundles.clear();
        mReactInstance = new ReactInstance(new BridgelessReactContext(mContext, this), mPackages);
        ReactContext context = mReactInstance.getContext();
        for (ReactInstanceEventListener listener : mListeners) listener.onReactContextInitialized(context);
    }

    /** Restarts the instance, as a JS reload does: start-up work runs again. */
    public void reload() {
        if (mReactInstance != null) {
            mReactInstance.getContext().onHostDestroy();
            mReactInstance.destroy();
        }
        start();
        if (mActivity != null) mReactInstance.getContext().onHostResume(mActivity);
    }

    @Override
    public void onHostResume(Activity activity) {
        mActivity = activity;
        if (mReactInstance == null) start();
        mReactInstance.getContext().onHostResume(activity);
    }

    @Override
    public void onHostPause(Activity activity) {
        if (mReactInstance != null && activity == mActivity) mReactInstance.getContext().onHostPause();
    }

    @Override
    public void onHostDestroy(Activity activity) {
        if (mReactInstance != null && activity == mActivity) {
            mActivity = null;
            mReactInstance.getContext().onHostDestroy();
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (mReactInstance != null) mReactInstance.getContext().onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (mReactInstance != null && mActivity != null) mReactInstance.getContext().onNewIntent(mActivity, intent);
    }

    /** No module of this app listens for permission results through React. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
}
