// Stand-in for the receipt printer's device SDK (a printer is a device, not here): a simulated
// printer and discovery with the members the printer modules call. Constant values are its own.
package escpos.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import com.facebook.react.runtime.JsSide;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/** A printer: connect to a target, fill a command buffer, send it ("prints" lines), read its status. */
public class Printer {
    public static final int ALIGN_CENTER = 0;
    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_RIGHT = 2;
    public static final int AUTOCUTTER_ERR = 0;
    public static final int AUTORECOVER_ERR = 1;
    public static final int BARCODE_CODABAR = 0;
    public static final int BARCODE_CODE128 = 1;
    public static final int BARCODE_CODE128_AUTO = 2;
    public static final int BARCODE_CODE39 = 3;
    public static final int BARCODE_CODE93 = 4;
    public static final int BARCODE_EAN13 = 5;
    public static final int BARCODE_EAN8 = 6;
    public static final int BARCODE_GS1_128 = 7;
    public static final int BARCODE_GS1_DATABAR_EXPANDED = 8;
    public static final int BARCODE_GS1_DATABAR_LIMITED = 9;
    public static final int BARCODE_GS1_DATABAR_OMNIDIRECTIONAL = 10;
    public static final int BARCODE_GS1_DATABAR_TRUNCATED = 11;
    public static final int BARCODE_ITF = 12;
    public static final int BARCODE_JAN13 = 13;
    public static final int BARCODE_JAN8 = 14;
    public static final int BARCODE_UPC_A = 15;
    public static final int BARCODE_UPC_E = 16;
    public static final int BATTERY_OVERHEAT = 2;
    public static final int CODE_ERR_AUTORECOVER = 1;
    public static final int CODE_ERR_BATTERY_LOW = 2;
    public static final int CODE_ERR_COVER_OPEN = 3;
    public static final int CODE_ERR_CUTTER = 4;
    public static final int CODE_ERR_DEVICE_BUSY = 5;
    public static final int CODE_ERR_EMPTY = 6;
    public static final int CODE_ERR_FAILURE = 255;
    public static final int CODE_ERR_ILLEGAL = 7;
    public static final int CODE_ERR_JOB_NOT_FOUND = 8;
    public static final int CODE_ERR_MECHANICAL = 9;
    public static final int CODE_ERR_MEMORY = 10;
    public static final int CODE_ERR_NOT_FOUND = 11;
    public static final int CODE_ERR_PARAM = 12;
    public static final int CODE_ERR_PORT = 13;
    public static final int CODE_ERR_PROCESSING = 14;
    public static final int CODE_ERR_REQUEST_ENTITY_TOO_LARGE = 15;
    public static final int CODE_ERR_SPOOLER = 16;
    public static final int CODE_ERR_SYSTEM = 17;
    public static final int CODE_ERR_TIMEOUT = 18;
    public static final int CODE_ERR_TOO_MANY_REQUESTS = 19;
    public static final int CODE_ERR_UNRECOVERABLE = 20;
    public static final int CODE_ERR_WAIT_REMOVAL = 21;
    public static final int CODE_PRINTING = -3;
    public static final int COLOR_1 = 0;
    public static final int COLOR_2 = 1;
    public static final int COLOR_3 = 2;
    public static final int COLOR_4 = 3;
    public static final int COLOR_NONE = 4;
    public static final int COMPRESS_AUTO = 0;
    public static final int COMPRESS_DEFLATE = 1;
    public static final int COMPRESS_NONE = 2;
    public static final int COVER_OPEN = 3;
    public static final int CUT_FEED = 0;
    public static final int CUT_NO_FEED = 1;
    public static final int CUT_RESERVE = 2;
    public static final int DRAWER_2PIN = 0;
    public static final int DRAWER_5PIN = 1;
    public static final int DRAWER_HIGH = 2;
    public static final int DRAWER_LOW = 3;
    public static final int EPOS2_BATTERY_LEVEL_0 = 0;
    public static final int EPOS2_BATTERY_LEVEL_1 = 1;
    public static final int EPOS2_BATTERY_LEVEL_2 = 2;
    public static final int EPOS2_BATTERY_LEVEL_3 = 3;
    public static final int EPOS2_BATTERY_LEVEL_4 = 4;
    public static final int EPOS2_BATTERY_LEVEL_5 = 5;
    public static final int EPOS2_BATTERY_LEVEL_6 = 6;
    public static final int ERR_CONNECT = 1;
    public static final int ERR_DISCONNECT = 2;
    public static final int ERR_FAILURE = 255;
    public static final int ERR_ILLEGAL = 3;
    public static final int ERR_INIT = 4;
    public static final int ERR_IN_USE = 5;
    public static final int ERR_MEMORY = 6;
    public static final int ERR_NOT_FOUND = 7;
    public static final int ERR_PARAM = 8;
    public static final int ERR_PROCESSING = 9;
    public static final int ERR_RECOVERY_FAILURE = 10;
    public static final int ERR_TIMEOUT = 11;
    public static final int ERR_TYPE_INVALID = 12;
    public static final int ERR_UNSUPPORTED = 13;
    public static final int FONT_A = 0;
    public static final int FONT_B = 1;
    public static final int FONT_C = 2;
    public static final int FONT_D = 3;
    public static final int FONT_E = 4;
    public static final int FULL_CUT_FEED = 3;
    public static final int FULL_CUT_NO_FEED = 4;
    public static final int FULL_CUT_RESERVE = 5;
    public static final int HALFTONE_DITHER = 0;
    public static final int HALFTONE_ERROR_DIFFUSION = 1;
    public static final int HALFTONE_THRESHOLD = 2;
    public static final int HEAD_OVERHEAT = 4;
    public static final int HIGH_VOLTAGE_ERR = 5;
    public static final int HRI_ABOVE = 0;
    public static final int HRI_BELOW = 1;
    public static final int HRI_BOTH = 2;
    public static final int HRI_NONE = 3;
    public static final int LANG_EN = 0;
    public static final int LANG_JA = 1;
    public static final int LANG_KO = 2;
    public static final int LANG_MULTI = 3;
    public static final int LANG_TH = 4;
    public static final int LANG_VI = 5;
    public static final int LANG_ZH_CN = 6;
    public static final int LANG_ZH_TW = 7;
    public static final int LEVEL_0 = 0;
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;
    public static final int LEVEL_4 = 4;
    public static final int LEVEL_5 = 5;
    public static final int LEVEL_6 = 6;
    public static final int LEVEL_7 = 7;
    public static final int LEVEL_8 = 8;
    public static final int LEVEL_H = 9;
    public static final int LEVEL_L = 10;
    public static final int LEVEL_M = 11;
    public static final int LEVEL_Q = 12;
    public static final int LOW_VOLTAGE_ERR = 6;
    public static final int MECHANICAL_ERR = 7;
    public static final int MODEL_ANK = 0;
    public static final int MODEL_CHINESE = 1;
    public static final int MODEL_KOREAN = 2;
    public static final int MODEL_SOUTHASIA = 3;
    public static final int MODEL_TAIWAN = 4;
    public static final int MODEL_THAI = 5;
    public static final int MODE_GRAY16 = 0;
    public static final int MODE_MONO = 1;
    public static final int MODE_MONO_HIGH_DENSITY = 2;
    public static final int MOTOR_OVERHEAT = 8;
    public static final int NO_ERR = 0;
    public static final int PAPER_EMPTY = 0;
    public static final int PAPER_NEAR_END = 1;
    public static final int PAPER_OK = 2;
    public static final int PARAM_DEFAULT = -2;
    public static final int PARAM_UNSPECIFIED = -1;
    public static final int PRINTER_FALSE = 0;
    public static final int PRINTER_SETTING_PAPERWIDTH = 0;
    public static final int PRINTER_SETTING_PAPERWIDTH58_0 = 580;
    public static final int PRINTER_SETTING_PAPERWIDTH60_0 = 600;
    public static final int PRINTER_SETTING_PAPERWIDTH70_0 = 700;
    public static final int PRINTER_SETTING_PAPERWIDTH76_0 = 760;
    public static final int PRINTER_SETTING_PAPERWIDTH80_0 = 800;
    public static final int PRINTER_SETTING_PRINTDENSITY = 1;
    public static final int PRINTER_SETTING_PRINTDENSITY100 = 100;
    public static final int PRINTER_SETTING_PRINTDENSITY105 = 105;
    public static final int PRINTER_SETTING_PRINTDENSITY110 = 110;
    public static final int PRINTER_SETTING_PRINTDENSITY115 = 115;
    public static final int PRINTER_SETTING_PRINTDENSITY120 = 120;
    public static final int PRINTER_SETTING_PRINTDENSITY125 = 125;
    public static final int PRINTER_SETTING_PRINTDENSITY130 = 130;
    public static final int PRINTER_SETTING_PRINTDENSITY70 = 70;
    public static final int PRINTER_SETTING_PRINTDENSITY75 = 75;
    public static final int PRINTER_SETTING_PRINTDENSITY80 = 80;
    public static final int PRINTER_SETTING_PRINTDENSITY85 = 85;
    public static final int PRINTER_SETTING_PRINTDENSITY90 = 90;
    public static final int PRINTER_SETTING_PRINTDENSITY95 = 95;
    public static final int PRINTER_SETTING_PRINTDENSITYDIP = 65535;
    public static final int PRINTER_SETTING_PRINTSPEED = 2;
    public static final int PRINTER_SETTING_PRINTSPEED1 = 1;
    public static final int PRINTER_SETTING_PRINTSPEED10 = 10;
    public static final int PRINTER_SETTING_PRINTSPEED11 = 11;
    public static final int PRINTER_SETTING_PRINTSPEED12 = 12;
    public static final int PRINTER_SETTING_PRINTSPEED13 = 13;
    public static final int PRINTER_SETTING_PRINTSPEED14 = 14;
    public static final int PRINTER_SETTING_PRINTSPEED15 = 15;
    public static final int PRINTER_SETTING_PRINTSPEED16 = 16;
    public static final int PRINTER_SETTING_PRINTSPEED17 = 17;
    public static final int PRINTER_SETTING_PRINTSPEED2 = 2;
    public static final int PRINTER_SETTING_PRINTSPEED3 = 3;
    public static final int PRINTER_SETTING_PRINTSPEED4 = 4;
    public static final int PRINTER_SETTING_PRINTSPEED5 = 5;
    public static final int PRINTER_SETTING_PRINTSPEED6 = 6;
    public static final int PRINTER_SETTING_PRINTSPEED7 = 7;
    public static final int PRINTER_SETTING_PRINTSPEED8 = 8;
    public static final int PRINTER_SETTING_PRINTSPEED9 = 9;
    public static final int PRINTER_TRUE = 1;
    public static final int PULSE_100 = 0;
    public static final int PULSE_200 = 1;
    public static final int PULSE_300 = 2;
    public static final int PULSE_400 = 3;
    public static final int PULSE_500 = 4;
    public static final int REMOVAL_DETECT_PAPER = 0;
    public static final int REMOVAL_DETECT_PAPER_NONE = 1;
    public static final int REMOVAL_DETECT_UNKNOWN = 2;
    public static final int REMOVAL_WAIT_NONE = 3;
    public static final int REMOVAL_WAIT_PAPER = 4;
    public static final int SWITCH_OFF = 0;
    public static final int SWITCH_ON = 1;
    public static final int SYMBOL_AZTECCODE_COMPACT = 0;
    public static final int SYMBOL_AZTECCODE_FULLRANGE = 1;
    public static final int SYMBOL_DATAMATRIX_RECTANGLE_12 = 2;
    public static final int SYMBOL_DATAMATRIX_RECTANGLE_16 = 3;
    public static final int SYMBOL_DATAMATRIX_RECTANGLE_8 = 4;
    public static final int SYMBOL_DATAMATRIX_SQUARE = 5;
    public static final int SYMBOL_GS1_DATABAR_EXPANDED_STACKED = 6;
    public static final int SYMBOL_GS1_DATABAR_STACKED = 7;
    public static final int SYMBOL_GS1_DATABAR_STACKED_OMNIDIRECTIONAL = 8;
    public static final int SYMBOL_MAXICODE_MODE_2 = 9;
    public static final int SYMBOL_MAXICODE_MODE_3 = 10;
    public static final int SYMBOL_MAXICODE_MODE_4 = 11;
    public static final int SYMBOL_MAXICODE_MODE_5 = 12;
    public static final int SYMBOL_MAXICODE_MODE_6 = 13;
    public static final int SYMBOL_PDF417_STANDARD = 14;
    public static final int SYMBOL_PDF417_TRUNCATED = 15;
    public static final int SYMBOL_QRCODE_MICRO = 16;
    public static final int SYMBOL_QRCODE_MODEL_1 = 17;
    public static final int SYMBOL_QRCODE_MODEL_2 = 18;
    public static final int UNKNOWN = -1;
    public static final int UNRECOVER_ERR = 9;
    public static final int WRONG_PAPER = 10;

    /** The simulated printer answers at this target; others cannot be connected. */
    public static final String SIMULATED_TARGET = "TCP:127.0.0.1";

    private final int model;
    private final int lang;
    private final List<Object[]> buffer = new ArrayList<>();
    private boolean connected;

    /**
     * This stub ignores context and keeps model and lang without using them; only a negative model
     * is refused.
     */
    public Printer(int model, int lang, Context context) throws PrinterException {
        if (model < 0) throw new PrinterException(ERR_PARAM);
        this.model = model;
        this.lang = lang;
    }

    /**
     * Only SIMULATED_TARGET connects here; any other well-formed target gives ERR_CONNECT at once
     * and timeout is ignored, unlike the device SDK, which opens the named port.
     */
    public void connect(String target, int timeout) throws PrinterException {
        if (connected) throw new PrinterException(ERR_ILLEGAL);
        if (target == null || !target.matches("(TCP|TCPS|BT|BLE|USB):.+")) throw new PrinterException(ERR_PARAM);
        if (!SIMULATED_TARGET.equals(target)) throw new PrinterException(ERR_CONNECT);
        connected = true;
    }

    public void disconnect() throws PrinterException {
        if (!connected) throw new PrinterException(ERR_ILLEGAL);
        connected = false;
    }

    /**
     * Status here comes only from the connected flag; no device is queried.
     */
    public PrinterStatusInfo getStatus() {
        return new PrinterStatusInfo(connected);
    }

    /**
     * No device is asked: this stub returns the fixed values PRINTER_SETTING_PAPERWIDTH80_0,
     * PRINTER_SETTING_PRINTDENSITY100 and PRINTER_SETTING_PRINTSPEED10 and ignores timeout.
     */
    public int getPrinterSetting(int timeout, int type) throws PrinterException {
        if (!connected) throw new PrinterException(ERR_DISCONNECT);
        if (type == PRINTER_SETTING_PAPERWIDTH) return PRINTER_SETTING_PAPERWIDTH80_0;
        if (type == PRINTER_SETTING_PRINTDENSITY) return PRINTER_SETTING_PRINTDENSITY100;
        if (type == PRINTER_SETTING_PRINTSPEED) return PRINTER_SETTING_PRINTSPEED10;
        throw new PrinterException(ERR_PARAM);
    }

    private void add(Object... command) {
        buffer.add(command);
    }

    public void addText(String data) throws PrinterException {
        if (data == null) throw new PrinterException(ERR_PARAM);
        add("text", data);
    }

    /**
     * Language, alignment, size, smoothing, style and line spacing are buffered, but sendData
     * skips them, so in this stub they change nothing that is printed.
     */
    public void addTextLang(int lang) { add("lang", lang); }

    public void addTextAlign(int align) { add("align", align); }

    public void addTextSize(int width, int height) throws PrinterException {
        if (width < 1 || width > 8 || height < 1 || height > 8) throw new PrinterException(ERR_PARAM);
        add("size", width, height);
    }

    public void addTextSmooth(int smooth) { add("smooth", smooth); }

    public void addTextStyle(int reverse, int ul, int em, int color) { add("style", reverse, ul, em, color); }

    /**
     * Only the type name and data are kept; hri, font, width and height are ignored in this stub.
     */
    public void addBarcode(String data, int type, int hri, int font, int width, int height) throws PrinterException {
        if (data == null || data.isEmpty() || name("BARCODE_", type) == null) throw new PrinterException(ERR_PARAM);
        add("barcode", name("BARCODE_", type), data);
    }

    /**
     * Only the type name and data are kept; level, width, height and size are ignored here.
     */
    public void addSymbol(String data, int type, int level, int width, int height, int size) throws PrinterException {
        if (data == null || data.isEmpty() || name("SYMBOL_", type) == null) throw new PrinterException(ERR_PARAM);
        add("symbol", name("SYMBOL_", type), data);
    }

    /**
     * This stub records only the width and height; the bitmap's pixels, position, color, mode,
     * halftone and brightness are ignored.
     */
    public void addImage(Bitmap image, int x, int y, int width, int height, int color, int mode, int halftone, double brightness)
            throws PrinterException {
        if (image == null || width <= 0 || height <= 0) throw new PrinterException(ERR_PARAM);
        add("image", width + "x" + height);
    }

    public void addFeedLine(int line) { add("feed", line); }

    /**
     * Only the byte count is recorded; the bytes themselves reach no device.
     */
    public void addCommand(byte[] data) throws PrinterException {
        if (data == null) throw new PrinterException(ERR_PARAM);
        add("command", data.length + " bytes");
    }

    public void addLineSpace(int space) { add("linespace", space); }

    public void addCut(int type) { add("cut", name("CUT_", type) != null ? name("CUT_", type) : name("FULL_CUT_", type)); }

    /**
     * The pulse time is ignored here; only the drawer constant's name is recorded.
     */
    public void addPulse(int drawer, int time) { add("pulse", name("DRAWER_", drawer)); }

    public void clearCommandBuffer() {
        buffer.clear();
    }

    /** Prints the buffer: a `printer <line>` per text line, bracketed markers for the rest; then empties it. */
    public PrinterStatusInfo sendData(int timeout) throws PrinterException {
        // This stub writes the buffer through JsSide.print rather than to a device and ignores
        // timeout. Text is joined across addText calls until a newline: addText("A") then
        // addText("B\nC") prints "printer AB", and then "printer C" at the end. A marker entry
        // first flushes any pending text, so "A" followed by addCut(CUT_FEED) prints "printer A"
        // and then "printer [cut CUT_FEED]".
        if (!connected) throw new PrinterException(ERR_DISCONNECT);
        if (buffer.isEmpty()) throw new PrinterException(ERR_ILLEGAL);
        StringBuilder line = new StringBuilder();
        for (Object[] c : buffer) {
            if (c[0].equals("text")) {
                String[] parts = ((String) c[1]).split("\n", -1);
                for (int i = 0; i < parts.length; i++) {
                    line.append(parts[i]);
                    if (i < parts.length - 1) {
                        JsSide.print("printer " + line);
                        line.setLength(0);
                    }
                }
            } else if (c[0].equals("barcode") || c[0].equals("symbol") || c[0].equals("image") || c[0].equals("cut")
                    || c[0].equals("pulse") || c[0].equals("feed") || c[0].equals("command")) {
                if (line.length() > 0) JsSide.print("printer " + line);
                line.setLength(0);
                StringBuilder marker = new StringBuilder("printer [").append(c[0]);
                for (int i = 1; i < c.length; i++) marker.append(' ').append(c[i]);
                JsSide.print(marker.append(']').toString());
            }
        }
        if (line.length() > 0) JsSide.print("printer " + line);
        buffer.clear();
        return getStatus();
    }

    /** The name of a constant of this SDK with that prefix and value (null when there is none). */
    static String name(String prefix, int value) {
        for (Field f : Printer.class.getFields()) {
            try {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class && f.getName().startsWith(prefix)
                        && f.getInt(null) == value) return f.getName();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return null;
    }
}
