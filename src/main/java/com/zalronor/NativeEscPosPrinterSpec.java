/*
 * Declares the abstract Java side of a React Native module registered as EscPosPrinter, whose
 * JS-callable methods are all left to a subclass. Each of those methods takes a printerId string
 * first and a Promise last, and the outcome of the call reaches JavaScript only through that
 * promise. getConstants wraps the subclass's constants and, in debug or internal builds, fails
 * fast when the keys differ from the long declared name list. Besides connection, status, settings
 * and sendData, many methods are named add...; every numeric argument is typed double because
 * JavaScript numbers cross the bridge that way.
 */
package com.zalronor;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.common.build.ReactBuildConfig;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeEscPosPrinterSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * Module name that getName returns, so the JavaScript side finds the module under this string.
   */
  public static final String NAME = "EscPosPrinter";

  public NativeEscPosPrinterSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  /**
   * Subclass hook that builds the constants map; its key set must match the declared list exactly,
   * or debug and internal builds throw from getConstants.
   */
  protected abstract Map<String, Object> getTypedExportedConstants();

  @Override
  @Nullable
  @DoNotStrip
  public final Map<String, Object> getConstants() {
    Map<String, Object> constants = getTypedExportedConstants();

    // Release builds skip both checks and return whatever map the subclass built, so a mismatch
    // there goes unreported.
    if (ReactBuildConfig.DEBUG || ReactBuildConfig.IS_INTERNAL_BUILD) {
      // Checks that the native constants and the constants declared by the JS spec match exactly.
      Set<String> decl1 = new HashSet<>(Arrays.asList(
              "ALIGN_CENTER",
              "ALIGN_LEFT",
              "ALIGN_RIGHT",
              "AUTOCUTTER_ERR",
              "AUTORECOVER_ERR",
              "BARCODE_CODABAR",
              "BARCODE_CODE128",
              "BARCODE_CODE128_AUTO",
              "BARCODE_CODE39",
              "BARCODE_CODE93",
              "BARCODE_EAN13",
              "BARCODE_EAN8",
              "BARCODE_GS1_128",
              "BARCODE_GS1_DATABAR_EXPANDED",
              "BARCODE_GS1_DATABAR_LIMITED",
              "BARCODE_GS1_DATABAR_OMNIDIRECTIONAL",
              "BARCODE_GS1_DATABAR_TRUNCATED",
              "BARCODE_ITF",
              "BARCODE_JAN13",
              "BARCODE_JAN8",
              "BARCODE_UPC_A",
              "BARCODE_UPC_E",
              "BATTERY_OVERHEAT",
              "CODE_ERR_AUTORECOVER",
              "CODE_ERR_BATTERY_LOW",
              "CODE_ERR_COVER_OPEN",
              "CODE_ERR_CUTTER",
              "CODE_ERR_DEVICE_BUSY",
              "CODE_ERR_EMPTY",
              "CODE_ERR_FAILURE",
              "CODE_ERR_ILLEGAL",
              "CODE_ERR_JOB_NOT_FOUND",
              "CODE_ERR_MECHANICAL",
              "CODE_ERR_MEMORY",
              "CODE_ERR_NOT_FOUND",
              "CODE_ERR_PARAM",
              "CODE_ERR_PORT",
              "CODE_ERR_PROCESSING",
              "CODE_ERR_REQUEST_ENTITY_TOO_LARGE",
              "CODE_ERR_SPOOLER",
              "CODE_ERR_SYSTEM",
              "CODE_ERR_TIMEOUT",
              "CODE_ERR_TOO_MANY_REQUESTS",
              "CODE_ERR_UNRECOVERABLE",
              "CODE_ERR_WAIT_REMOVAL",
              "CODE_PRINTING",
              "COLOR_1",
              "COLOR_2",
              "COLOR_3",
              "COLOR_4",
              "COLOR_NONE",
              "COMPRESS_AUTO",
              "COMPRESS_DEFLATE",
              "COMPRESS_NONE",
              "COVER_OPEN",
              "CUT_FEED",
              "CUT_NO_FEED",
              "CUT_RESERVE",
              "DRAWER_2PIN",
              "DRAWER_5PIN",
              "DRAWER_HIGH",
              "DRAWER_LOW",
              "EPOS2_BATTERY_LEVEL_0",
              "EPOS2_BATTERY_LEVEL_1",
              "EPOS2_BATTERY_LEVEL_2",
              "EPOS2_BATTERY_LEVEL_3",
              "EPOS2_BATTERY_LEVEL_4",
              "EPOS2_BATTERY_LEVEL_5",
              "EPOS2_BATTERY_LEVEL_6",
              "ERR_CONNECT",
              "ERR_DISCONNECT",
              "ERR_FAILURE",
              "ERR_ILLEGAL",
              "ERR_INIT",
              "ERR_IN_USE",
              "ERR_MEMORY",
              "ERR_NOT_FOUND",
              "ERR_PARAM",
              "ERR_PROCESSING",
              "ERR_RECOVERY_FAILURE",
              "ERR_TIMEOUT",
              "ERR_TYPE_INVALID",
              "ERR_UNSUPPORTED",
              "FONT_A",
              "FONT_B",
              "FONT_C",
              "FONT_D",
              "FONT_E",
              "FULL_CUT_FEED",
              "FULL_CUT_NO_FEED",
              "FULL_CUT_RESERVE",
              "HALFTONE_DITHER",
              "HALFTONE_ERROR_DIFFUSION",
              "HALFTONE_THRESHOLD",
              "HEAD_OVERHEAT",
              "HIGH_VOLTAGE_ERR",
              "HRI_ABOVE",
              "HRI_BELOW",
              "HRI_BOTH",
              "HRI_NONE",
              "LANG_EN",
              "LANG_JA",
              "LANG_KO",
              "LANG_MULTI",
              "LANG_TH",
              "LANG_VI",
              "LANG_ZH_CN",
              "LANG_ZH_TW",
              "LEVEL_0",
              "LEVEL_1",
              "LEVEL_2",
              "LEVEL_3",
              "LEVEL_4",
              "LEVEL_5",
              "LEVEL_6",
              "LEVEL_7",
              "LEVEL_8",
              "LEVEL_H",
              "LEVEL_L",
              "LEVEL_M",
              "LEVEL_Q",
              "LOW_VOLTAGE_ERR",
              "MECHANICAL_ERR",
              "MODEL_ANK",
              "MODEL_CHINESE",
              "MODEL_KOREAN",
              "MODEL_SOUTHASIA",
              "MODEL_TAIWAN",
              "MODEL_THAI",
              "MODE_GRAY16",
              "MODE_MONO",
              "MODE_MONO_HIGH_DENSITY",
              "MOTOR_OVERHEAT",
              "NO_ERR",
              "PAPER_EMPTY",
              "PAPER_NEAR_END",
              "PAPER_OK",
              "PARAM_DEFAULT",
              "PARAM_UNSPECIFIED",
              "PRINTER_FALSE",
              "PRINTER_SETTING_PAPERWIDTH",
              "PRINTER_SETTING_PAPERWIDTH58_0",
              "PRINTER_SETTING_PAPERWIDTH60_0",
              "PRINTER_SETTING_PAPERWIDTH70_0",
              "PRINTER_SETTING_PAPERWIDTH76_0",
              "PRINTER_SETTING_PAPERWIDTH80_0",
              "PRINTER_SETTING_PRINTDENSITY",
              "PRINTER_SETTING_PRINTDENSITY100",
              "PRINTER_SETTING_PRINTDENSITY105",
              "PRINTER_SETTING_PRINTDENSITY110",
              "PRINTER_SETTING_PRINTDENSITY115",
              "PRINTER_SETTING_PRINTDENSITY120",
              "PRINTER_SETTING_PRINTDENSITY125",
              "PRINTER_SETTING_PRINTDENSITY130",
              "PRINTER_SETTING_PRINTDENSITY70",
              "PRINTER_SETTING_PRINTDENSITY75",
              "PRINTER_SETTING_PRINTDENSITY80",
              "PRINTER_SETTING_PRINTDENSITY85",
              "PRINTER_SETTING_PRINTDENSITY90",
              "PRINTER_SETTING_PRINTDENSITY95",
              "PRINTER_SETTING_PRINTDENSITYDIP",
              "PRINTER_SETTING_PRINTSPEED",
              "PRINTER_SETTING_PRINTSPEED1",
              "PRINTER_SETTING_PRINTSPEED10",
              "PRINTER_SETTING_PRINTSPEED11",
              "PRINTER_SETTING_PRINTSPEED12",
              "PRINTER_SETTING_PRINTSPEED13",
              "PRINTER_SETTING_PRINTSPEED14",
              "PRINTER_SETTING_PRINTSPEED15",
              "PRINTER_SETTING_PRINTSPEED16",
              "PRINTER_SETTING_PRINTSPEED17",
              "PRINTER_SETTING_PRINTSPEED2",
              "PRINTER_SETTING_PRINTSPEED3",
              "PRINTER_SETTING_PRINTSPEED4",
              "PRINTER_SETTING_PRINTSPEED5",
              "PRINTER_SETTING_PRINTSPEED6",
              "PRINTER_SETTING_PRINTSPEED7",
              "PRINTER_SETTING_PRINTSPEED8",
              "PRINTER_SETTING_PRINTSPEED9",
              "PRINTER_TRUE",
              "PULSE_100",
              "PULSE_200",
              "PULSE_300",
              "PULSE_400",
              "PULSE_500",
              "REMOVAL_DETECT_PAPER",
              "REMOVAL_DETECT_PAPER_NONE",
              "REMOVAL_DETECT_UNKNOWN",
              "REMOVAL_WAIT_NONE",
              "REMOVAL_WAIT_PAPER",
              "SWITCH_OFF",
              "SWITCH_ON",
              "SYMBOL_AZTECCODE_COMPACT",
              "SYMBOL_AZTECCODE_FULLRANGE",
              "SYMBOL_DATAMATRIX_RECTANGLE_12",
              "SYMBOL_DATAMATRIX_RECTANGLE_16",
              "SYMBOL_DATAMATRIX_RECTANGLE_8",
              "SYMBOL_DATAMATRIX_SQUARE",
              "SYMBOL_GS1_DATABAR_EXPANDED_STACKED",
              "SYMBOL_GS1_DATABAR_STACKED",
              "SYMBOL_GS1_DATABAR_STACKED_OMNIDIRECTIONAL",
              "SYMBOL_MAXICODE_MODE_2",
              "SYMBOL_MAXICODE_MODE_3",
              "SYMBOL_MAXICODE_MODE_4",
              "SYMBOL_MAXICODE_MODE_5",
              "SYMBOL_MAXICODE_MODE_6",
              "SYMBOL_PDF417_STANDARD",
              "SYMBOL_PDF417_TRUNCATED",
              "SYMBOL_QRCODE_MICRO",
              "SYMBOL_QRCODE_MODEL_1",
              "SYMBOL_QRCODE_MODEL_2",
              "UNKNOWN",
              "UNRECOVER_ERR",
              "WRONG_PAPER"
            ));
      // Set for optional constant names; it is empty, so every one of the declared names must be
      // present.
      Set<String> decl3 = new HashSet<>();

      Set<String> decl2 = new HashSet<>(constants.keySet());
      // decl2 keeps native keys absent from both declared sets; a map with every declared key plus
      // an extra FOO leaves {FOO}, and the first exception names it.
      decl2.removeAll(decl1);
      decl2.removeAll(decl3);
      if (!decl2.isEmpty()) {
        // This check runs first, so a map that has an extra key and also lacks a declared one
        // reports only the extra key.
        throw new IllegalStateException(String.format("Native Module Flow doesn't declare constants: %s", decl2));
      }

      // decl1 is emptied in place, which is why it is rebuilt on each call; whatever remains are
      // declared names the map lacks, such as {WRONG_PAPER} if only that key was left out.
      decl1.removeAll(constants.keySet());


      if (!decl1.isEmpty()) {
        throw new IllegalStateException(String.format("Native Module doesn't fill in constants: %s", decl1));
      }
    }

    // Constants are computed on each call from getTypedExportedConstants; this class keeps no copy
    // of them.
    return constants;
  }

  /**
   * printerModel arrives as a double; an integer 3 sent from JavaScript arrives as 3.0, and
   * narrowing with (int) gives 3 back, while a fractional 2.7 would truncate to 2.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void initWithPrinterDeviceName(String printerId, String printerName, double printerModel, Promise promiseCallback);

  /**
   * timeout is a double like every numeric argument here; the unit is whatever the subclass and
   * its callers agree on.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void connect(String printerId, double timeout, Promise promiseCallback);

  /**
   * Takes only the printerId besides the promise.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void disconnect(String printerId, Promise promiseCallback);

  /**
   * Takes only the printerId, so any status data reaches JavaScript through the promise's resolved
   * value.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void getStatus(String printerId, Promise promiseCallback);

  /**
   * func and timeout both arrive as doubles; func is a numeric code rather than a name, and the
   * promise carries the result.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void getPrinterSetting(String printerId, double func, double timeout, Promise promiseCallback);

  /**
   * timeout arrives as a double; sendData takes no content argument of its own, only the printerId
   * and timeout.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void sendData(String printerId, double timeout, Promise promiseCallback);

  /**
   * image is a ReadableMap whose keys only the subclass defines; width, height, color, mode,
   * halftone and brightness all arrive as doubles.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void addImage(String printerId, ReadableMap image, double width, double height, double color, double mode, double halftone, double brightness, Promise promiseCallback);

  /**
   * drawer and time are doubles, so integer codes passed from JavaScript arrive as whole-valued
   * doubles.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void addPulse(String printerId, double drawer, double time, Promise promiseCallback);

  /**
   * Text arrives as a Java String.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void addText(String printerId, String data, Promise promiseCallback);

  /**
   * lang is a numeric code carried as a double.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void addTextLang(String printerId, double lang, Promise promiseCallback);

  /**
   * align is a numeric code carried as a double.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void addTextAlign(String printerId, double align, Promise promiseCallback);

  /**
   * width and height are separate doubles, so the two dimensions can differ.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void addTextSize(String printerId, double width, double height, Promise promiseCallback);

  /**
   * smooth is a double, as JavaScript has no separate boolean-to-int path in this signature.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void addTextSmooth(String printerId, double smooth, Promise promiseCallback);

  /**
   * reverse, ul, em and color are four separate doubles passed in that order; swapping two at a
   * call site compiles but sends the wrong values.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void addTextStyle(String printerId, double reverse, double ul, double em, double color, Promise promiseCallback);

  /**
   * data is a String, followed by five doubles in the order type, hri, font, width, height; all
   * are positional, so the JS caller's argument order must match.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void addBarcode(String printerId, String data, double type, double hri, double font, double width, double height, Promise promiseCallback);

  /**
   * data is a String, followed by five doubles in the order type, level, width, height, size; as
   * with addBarcode, order is the only link between caller and parameter.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void addSymbol(String printerId, String data, double type, double level, double width, double height, double size, Promise promiseCallback);

  /**
   * line is a double count passed as is from JavaScript.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void addFeedLine(String printerId, double line, Promise promiseCallback);

  /**
   * data is a String; this signature has no separate byte array parameter.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void addCommand(String printerId, String data, Promise promiseCallback);

  /**
   * space is a double carried as is from JavaScript.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void addLineSpace(String printerId, double space, Promise promiseCallback);

  /**
   * type is a numeric code carried as a double.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void addCut(String printerId, double type, Promise promiseCallback);

  /**
   * Takes only the printerId besides the promise.
   */
  @ReactMethod
  @DoNotStrip
  public abstract void clearCommandBuffer(String printerId, Promise promiseCallback);
}
