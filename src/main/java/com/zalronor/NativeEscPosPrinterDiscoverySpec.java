/*
 * Declares the abstract Java side of a React Native module registered as EscPosPrinterDiscovery,
 * with methods for discovery, enabling the location setting and Bluetooth pairing. A subclass
 * supplies the constants map and implements the four JS-callable methods, each of which reports
 * its outcome through the Promise it receives. This class fixes the module name and checks the
 * subclass's constants in debug or internal builds. It also offers final helpers that push the
 * onDiscovery, enableLocationSettingSuccess and enableLocationSettingFailure events to JavaScript
 * apart from any promise.
 */
package com.zalronor;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.build.ReactBuildConfig;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeEscPosPrinterDiscoverySpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * Module name that getName returns, so the JavaScript side finds the module under this string.
   */
  public static final String NAME = "EscPosPrinterDiscovery";

  public NativeEscPosPrinterDiscoverySpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * Subclass hook that builds the constants map; getConstants returns it and, in debug or internal
   * builds, requires its keys to equal the declared list exactly.
   */
  protected abstract Map<String, Object> getTypedExportedConstants();

  /**
   * Sends the printers array as the payload of an onDiscovery event through mEventEmitterCallback;
   * being final, subclasses cannot change the event name.
   */
  protected final void emitOnDiscovery(ReadableArray printers) {
    mEventEmitterCallback.invoke("onDiscovery", printers);
  }

  /**
   * Emits enableLocationSettingSuccess with no payload.
   */
  protected final void emitEnableLocationSettingSuccess() {
    mEventEmitterCallback.invoke("enableLocationSettingSuccess");
  }

  /**
   * Emits enableLocationSettingFailure with no payload.
   */
  protected final void emitEnableLocationSettingFailure() {
    mEventEmitterCallback.invoke("enableLocationSettingFailure");
  }

  @Override
  @Nullable
  @DoNotStrip
  public final Map<String, Object> getConstants() {
    Map<String, Object> constants = getTypedExportedConstants();

    // Release builds skip both checks and return whatever map the subclass built.
    if (ReactBuildConfig.DEBUG || ReactBuildConfig.IS_INTERNAL_BUILD) {
      // Checks that the native constants and the constants declared by the JS spec match exactly.
      Set<String> decl1 = new HashSet<>(Arrays.asList(
              "BT_ERR_CANCEL",
              "BT_ERR_ILLEGAL_DEVICE",
              "BT_ERR_PARAM",
              "BT_ERR_UNSUPPORTED",
              "ERR_FAILURE",
              "ERR_ILLEGAL",
              "ERR_MEMORY",
              "ERR_PARAM",
              "ERR_PROCESSING",
              "FILTER_NAME",
              "FILTER_NONE",
              "MODEL_ALL",
              "PORTTYPE_ALL",
              "PORTTYPE_BLUETOOTH",
              "PORTTYPE_BLUETOOTH_LE",
              "PORTTYPE_TCP",
              "PORTTYPE_USB",
              "PRINTER_FALSE",
              "PRINTER_TRUE",
              "TYPE_ALL",
              "TYPE_DISPLAY",
              "TYPE_GFE",
              "TYPE_HYBRID_PRINTER",
              "TYPE_KEYBOARD",
              "TYPE_MSR",
              "TYPE_OTHER_PERIPHERAL",
              "TYPE_POS_KEYBOARD",
              "TYPE_PRINTER",
              "TYPE_SCANNER",
              "TYPE_SERIAL"
            ));
      // Set for optional constant names; it is empty, so every declared name is required by the
      // second check.
      Set<String> decl3 = new HashSet<>();

      Set<String> decl2 = new HashSet<>(constants.keySet());
      // decl2 keeps native keys missing from both declared sets; a map holding ERR_PARAM plus an
      // extra key FOO leaves {FOO} and throws here.
      decl2.removeAll(decl1);
      decl2.removeAll(decl3);
      if (!decl2.isEmpty()) {
        throw new IllegalStateException(String.format("Native Module Flow doesn't declare constants: %s", decl2));
      }

      // decl1 is emptied in place, so it is rebuilt on each call; a map with every declared key
      // but TYPE_SERIAL leaves {TYPE_SERIAL} and throws below.
      decl1.removeAll(constants.keySet());


      if (!decl1.isEmpty()) {
        throw new IllegalStateException(String.format("Native Module doesn't fill in constants: %s", decl1));
      }
    }

    return constants;
  }

  /**
   * Options arrive as a ReadableMap whose keys the subclass reads.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void startDiscovery(ReadableMap options, Promise promiseCallback);

  @ReactMethod
  @DoNotStrip
  public abstract void stopDiscovery(Promise promiseCallback);

  @ReactMethod
  @DoNotStrip
  public abstract void enableLocationSetting(Promise promiseCallback);

  /**
   * The device is named by a MAC address string.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void pairBluetoothDevice(String macAddress, Promise promiseCallback);
}
