// Stand-in for the JS side of the app (React Native's JS cannot run on this JVM): a console that
// starts the app under Robolectric and takes one command a line (see README, "Start the app").
package com.alrolio.console;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;
import com.alrolio.MainActivity;
import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.runtime.JsSide;
import com.facebook.react.runtime.ReactHostImpl;
import com.facebook.react.views.image.ReactImageView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import com.google.android.play.core.splitinstall.SplitInstallManagerFactory;
import defaultcamera.DefaultCamera;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;

import static org.robolectric.Shadows.shadowOf;

public final class Console {
    private final Consumer<String> out;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private ShadowActivity.IntentForResult lastForResult;
    private int broadcastsSeen;

    public Console(Consumer<String> out) {
        this.out = out;
        JsSide.setOutput(out);
        addCameras();
        // The device's media player plays whatever it is given (a sound of 120 ms).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120, 0));
    }

    /** The device's cameras: a rear and a front one, for camera2 and the legacy camera API; Bluetooth is on. */
    private void addCameras() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        CameraManager manager = (CameraManager) app().getSystemService(Context.CAMERA_SERVICE);
        int[] facings = {CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT};
        for (int id = 0; id < facings.length; id++) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facings[id]);
            shadowOf(manager).addCamera(String.valueOf(id), characteristics);
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Intents that no installed app handles fail as on a device; a browser handles web links.
        shadowOf(app()).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, web);
        handles("org.robolectric.permissioncontroller", "org.robolectric.permissioncontroller.Request", "android.content.pm.action.REQUEST_PERMISSIONS");
        handles("android", "com.android.internal.app.ChooserActivity", Intent.ACTION_CHOOSER);
        handles("com.android.vending", "com.android.vending.SplitInstallConfirm", SplitInstallManagerFactory.ACTION_CONFIRM);
    }

    /** A system app's activity on the device that handles this action. */
    private void handles(String pkg, String cls, String action) {
        ComponentName activity = new ComponentName(pkg, cls);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    public Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public ReactHostImpl host() {
        return (ReactHostImpl) ((ReactApplication) app()).getReactHost();
    }

    public Activity foreground() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Starts MainActivity with the launch intent (JSON, or null for the launcher's) and prints ready. */
    public void launch(String intentJson) throws Exception {
        while (!stack.isEmpty()) stack.remove(stack.size() - 1).pause().stop().destroy();
        Intent intent = intentJson == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : intent(new JSONObject(intentJson));
        intent.setComponent(new ComponentName(app(), MainActivity.class));
        stack.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
        settle();
        out.accept("ready");
    }

    /** Runs one command line; returns false on quit. */
    public boolean run(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty()) return true;
        String[] p = line.split("\\s+", 2);
        String rest = p.length > 1 ? p[1].trim() : "";
        try {
            switch (p[0]) {
                case "quit": return false;
                case "call": call(rest); break;
                case "constants": {
                    out.accept("constants " + JsSide.toJson(module(rest).getClass().getMethod("getConstants").invoke(module(rest))));
                    break;
                }
                case "launch": launch(rest); break;
                case "intent": {
                    Intent intent = intent(new JSONObject(rest));
                    stack.get(stack.size() - 1).newIntent(intent);
                    break;
                }
                case "start": {
                    JSONObject json = new JSONObject(rest);
                    Intent intent = intent(json).setClassName(app(), json.getString("class"));
                    startInApp(intent);
                    break;
                }
                case "result": result(rest); break;
                case "permission": permission(rest.equals("granted")); break;
                case "push": {
                    String[] a = rest.split("\\s+", 2);
                    File to = new File(app().getFilesDir(), a[1]);
                    to.getParentFile().mkdirs();
                    Files.copy(new File(a[0]).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    out.accept("pushed " + to);
                    break;
                }
                case "reload": host().reload(); break;
                case "config": {
                    RuntimeEnvironment.setQualifiers(rest);
                    stack.get(stack.size() - 1).configurationChange(app().getResources().getConfiguration());
                    break;
                }
                case "back": foreground().onBackPressed(); break;
                case "frame": frame(rest); break;
                case "image": image(rest); break;
                case "activity": out.accept("activity " + foreground().getClass().getName()); break;
                case "click": click(rest); break;
                case "text": out.accept("text " + JsSide.toJson(texts(window()))); break;
                case "screenshot": screenshot(rest); break;
                case "wait": waitFor(Long.parseLong(rest)); break;
                default: out.accept("error unknown command " + p[0]);
            }
            settle();
        } catch (InvocationTargetException e) {
            out.accept("error " + e.getCause());
        } catch (Exception e) {
            out.accept("error " + e);
        }
        return true;
    }

    private NativeModule module(String name) {
        NativeModule module = host().getModule(name);
        if (module == null) throw new IllegalArgumentException("no module " + name);
        return module;
    }

    private void call(String rest) throws Exception {
        String[] p = rest.split("\\s+", 2);
        int dot = p[0].indexOf('.');
        NativeModule module = module(p[0].substring(0, dot));
        String name = p[0].substring(dot + 1);
        JSONArray args = new JSONArray(p.length > 1 ? p[1] : "[]");
        for (Method m : module.getClass().getMethods()) {
            if (!m.getName().equals(name) || !isReactMethod(m)) continue;
            Class<?>[] types = m.getParameterTypes();
            boolean promise = types.length > 0 && types[types.length - 1] == Promise.class;
            if (types.length != args.length() + (promise ? 1 : 0)) continue;
            Object[] values = new Object[types.length];
            for (int i = 0; i < args.length(); i++) values[i] = convert(args.isNull(i) ? null : args.get(i), types[i]);
            if (promise) values[types.length - 1] = new ConsolePromise(out);
            Object result = m.invoke(module, values);
            // Prints the return value of any method, where React Native hands a return value to JS
            // only from a method marked as blocking synchronous and runs the rest asynchronously.
            if (!promise) out.accept("return " + JsSide.toJson(result));
            return;
        }
        throw new NoSuchMethodException(p[0] + " with " + args.length() + " arguments");
    }

    /** @ReactMethod on the method or on the declaration it implements (a spec's abstract method). */
    private static boolean isReactMethod(Method m) {
        for (Class<?> c = m.getDeclaringClass(); c != null; c = c.getSuperclass()) {
            try {
                if (c.getDeclaredMethod(m.getName(), m.getParameterTypes()).isAnnotationPresent(ReactMethod.class)) return true;
            } catch (NoSuchMethodException ignored) {
                // not declared at this level
            }
        }
        return false;
    }

    static Object convert(Object value, Class<?> type) throws Exception {
        if (value == null) return null;
        if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
        if (type == int.class || type == Integer.class) return ((Number) value).intValue();
        if (type == float.class || type == Float.class) return ((Number) value).floatValue();
        if (type == long.class || type == Long.class) return ((Number) value).longValue();
        if (type == ReadableMap.class || type == WritableNativeMap.class) return map((JSONObject) value);
        if (type == ReadableArray.class || type == WritableNativeArray.class) return array((JSONArray) value);
        return value;
    }

    static WritableNativeMap map(JSONObject json) throws Exception {
        WritableNativeMap map = new WritableNativeMap();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            map.put(key, plain(json.isNull(key) ? null : json.get(key)));
        }
        return map;
    }

    static WritableNativeArray array(JSONArray json) throws Exception {
        WritableNativeArray array = new WritableNativeArray();
        for (int i = 0; i < json.length(); i++) array.add(plain(json.isNull(i) ? null : json.get(i)));
        return array;
    }

    /** JS numbers are doubles. */
    private static Object plain(Object value) throws Exception {
        if (value instanceof JSONObject) return map((JSONObject) value);
        if (value instanceof JSONArray) return array((JSONArray) value);
        if (value instanceof Number) return ((Number) value).doubleValue();
        return value;
    }

    /** An intent from JSON: action, data, type, categories, extras (strings, numbers, booleans, bundles). */
    public static Intent intent(JSONObject json) throws Exception {
        Intent intent = new Intent();
        if (json.has("action")) intent.setAction(json.getString("action"));
        Uri data = json.has("data") ? Uri.parse(json.getString("data")) : null;
        String type = json.optString("type", null);
        if (data != null && type != null) intent.setDataAndType(data, type);
        else if (data != null) intent.setData(data);
        else if (type != null) intent.setType(type);
        JSONArray categories = json.optJSONArray("categories");
        for (int i = 0; categories != null && i < categories.length(); i++) intent.addCategory(categories.getString(i));
        JSONObject extras = json.optJSONObject("extras");
        if (extras != null) intent.putExtras(bundle(extras));
        return intent;
    }

    private static Bundle bundle(JSONObject json) throws Exception {
        Bundle bundle = new Bundle();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            String key = it.next();
            Object v = json.get(key);
            if (key.equals(Intent.EXTRA_STREAM) && v instanceof String) bundle.putParcelable(key, Uri.parse((String) v));
            else if (v instanceof String) bundle.putString(key, (String) v);
            else if (v instanceof Boolean) bundle.putBoolean(key, (Boolean) v);
            else if (v instanceof Integer) bundle.putInt(key, (Integer) v);
            else if (v instanceof Long) bundle.putLong(key, (Long) v);
            else if (v instanceof Number) bundle.putDouble(key, ((Number) v).doubleValue());
            else if (v instanceof JSONObject) bundle.putBundle(key, bundle((JSONObject) v));
        }
        return bundle;
    }

    private static String describe(Intent intent) {
        WritableNativeMap map = new WritableNativeMap();
        map.putString("action", intent.getAction());
        map.putString("data", intent.getDataString());
        map.putString("package", intent.getPackage());
        if (intent.getComponent() != null) map.putString("component", intent.getComponent().getClassName());
        return JsSide.toJson(map);
    }

    @SuppressWarnings("unchecked")
    private void startInApp(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // The app's screens are opaque: the one below stops, as on a device.
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        stack.add(Robolectric.buildActivity(cls, intent).setup());
    }

    private void result(String rest) throws Exception {
        String[] p = rest.split("\\s+", 2);
        ShadowActivity shadow = shadowOf(foreground());
        for (ShadowActivity.IntentForResult r; (r = shadow.getNextStartedActivityForResult()) != null; ) lastForResult = r;
        if (lastForResult == null) throw new IllegalStateException("no activity was started for a result");
        shadow.receiveResult(lastForResult.intent, Integer.parseInt(p[0]), p.length > 1 ? intent(new JSONObject(p[1])) : null);
    }

    /** The camera delivers the image as its next preview frame (its luminance plane). */
    private void frame(String file) {
        Bitmap image = BitmapFactory.decodeFile(file);
        if (image == null) throw new IllegalArgumentException("no image " + file);
        byte[] luminance = new byte[image.getWidth() * image.getHeight()];
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int c = image.getPixel(x, y);
                luminance[y * image.getWidth() + x] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
            }
        }
        DefaultCamera.getInstance(app()).onFrame(luminance, image.getWidth(), image.getHeight());
    }

    /** Renders the image file as JS's <Image> would: a ReactImageView whose id is the React tag. */
    private void image(String rest) {
        String[] a = rest.split("\\s+", 2);
        Bitmap bitmap = BitmapFactory.decodeFile(a[1]);
        if (bitmap == null) throw new IllegalArgumentException("no image " + a[1]);
        ReactImageView view = new ReactImageView(foreground());
        view.setId(Integer.parseInt(a[0]));
        view.setImageBitmap(bitmap);
        ((ViewGroup) foreground().findViewById(android.R.id.content)).addView(view);
    }

    /** Answers the last permission request; the activity is paused under the system's dialog meanwhile. */
    private void permission(boolean granted) {
        Activity activity = foreground();
        ActivityController<? extends Activity> controller = stack.get(stack.size() - 1);
        controller.pause();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null) throw new IllegalStateException("no permission was asked");
        // On a device the user can grant some of several permissions asked at once and deny the
        // others; here every permission of the request gets the same answer.
        int[] results = new int[request.requestedPermissions.length];
        if (granted) shadowOf(app()).grantPermissions(request.requestedPermissions);
        else java.util.Arrays.fill(results, -1);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        if (!activity.isFinishing()) controller.resume();
    }

    private View window() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return foreground().getWindow().getDecorView();
    }

    private void click(String name) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        int itemId = app().getResources().getIdentifier(name, "id", app().getPackageName());
        if (popup != null && shadowOf(popup).isShowing() && popup.getMenu().findItem(itemId) != null) {
            popup.dismiss();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
            return;
        }
        String[] packages = {app().getPackageName(), "android"};
        View root = window();
        for (String pkg : packages) {
            int id = app().getResources().getIdentifier(name, "id", pkg);
            View view = id == 0 ? null : root.findViewById(id);
            if (view != null) {
                view.performClick();
                return;
            }
        }
        throw new IllegalArgumentException("no view " + name);
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    private void screenshot(String file) throws Exception {
        View root = window().getRootView();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File f = new File(file).getAbsoluteFile();
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(f)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        out.accept("screenshot " + root.getWidth() + "x" + root.getHeight() + " " + f);
    }

    private void waitFor(long ms) throws Exception {
        for (long t = 0; t < ms; t += 10) {
            Thread.sleep(2);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            settle();
        }
    }

    /** Runs what is due, then acts as Android on what the app did: started activities, broadcasts, finishes. */
    private void settle() throws Exception {
        ShadowLooper.idleMainLooper();
        if (stack.isEmpty()) return;
        Activity fg = foreground();
        for (Intent started; (started = shadowOf(fg).getNextStartedActivity()) != null; ) {
            if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) continue; // answered by `permission`
            ResolveInfo info = app().getPackageManager().resolveActivity(started, 0);
            if (info != null && info.activityInfo.packageName.equals(app().getPackageName())) {
                // Always pushes a new instance: launch modes and intent flags such as
                // FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_SINGLE_TOP, which Android honors, are
                // not read here.
                startInApp(new Intent(started).setClassName(app(), info.activityInfo.name));
            } else {
                // An activity of another app is not run as it would be on a device; its intent is
                // only printed.
                out.accept("started " + describe(started));
            }
        }
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        for (; broadcastsSeen < broadcasts.size(); broadcastsSeen++) out.accept("broadcast " + broadcasts.get(broadcastsSeen).getAction());
        while (stack.size() > 0 && foreground().isFinishing()) {
            // A result set by the finishing activity is not passed back to the one below, where
            // Android would deliver it through onActivityResult to an activity that started it for
            // a result.
            stack.remove(stack.size() - 1).pause().stop().destroy();
            if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
            ShadowLooper.idleMainLooper();
        }
    }

    private static final class ConsolePromise implements Promise {
        private final Consumer<String> out;

        ConsolePromise(Consumer<String> out) {
            this.out = out;
        }

        @Override public void resolve(Object value) { out.accept("resolve " + JsSide.toJson(value)); }
        @Override public void reject(String code, String message) { out.accept("reject " + code + " " + message); }
        @Override public void reject(String code, Throwable t) { reject(code, t.getMessage()); }
        /**
         * Drops the throwable: React Native's promise also carries its stack trace to JS, while
         * here only the code and message are printed.
         */
        @Override public void reject(String code, String message, Throwable t) { reject(code, message); }
    }
}
