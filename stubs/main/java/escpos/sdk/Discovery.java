// Stand-in for the receipt printer's device SDK (a printer is a device, not here): a simulated
// printer and discovery with the members the printer modules call. Constant values are its own.
package escpos.sdk;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Finds printers: the simulated network printer on this machine answers every matching filter. */
public final class Discovery {
    public static final int BT_ERR_CANCEL = 1;
    public static final int BT_ERR_ILLEGAL_DEVICE = 2;
    public static final int BT_ERR_PARAM = 3;
    public static final int BT_ERR_UNSUPPORTED = 4;
    public static final int ERR_FAILURE = Printer.ERR_FAILURE;
    public static final int ERR_ILLEGAL = Printer.ERR_ILLEGAL;
    public static final int ERR_MEMORY = Printer.ERR_MEMORY;
    public static final int ERR_PARAM = Printer.ERR_PARAM;
    public static final int ERR_PROCESSING = Printer.ERR_PROCESSING;
    public static final int FILTER_NAME = 0;
    public static final int FILTER_NONE = 1;
    public static final int MODEL_ALL = 6;
    public static final int PORTTYPE_ALL = 0;
    public static final int PORTTYPE_BLUETOOTH = 1;
    public static final int PORTTYPE_BLUETOOTH_LE = 2;
    public static final int PORTTYPE_TCP = 3;
    public static final int PORTTYPE_USB = 4;
    public static final int PRINTER_FALSE = Printer.PRINTER_FALSE;
    public static final int PRINTER_TRUE = Printer.PRINTER_TRUE;
    public static final int TYPE_ALL = 0;
    public static final int TYPE_DISPLAY = 1;
    public static final int TYPE_GFE = 2;
    public static final int TYPE_HYBRID_PRINTER = 3;
    public static final int TYPE_KEYBOARD = 4;
    public static final int TYPE_MSR = 5;
    public static final int TYPE_OTHER_PERIPHERAL = 6;
    public static final int TYPE_POS_KEYBOARD = 7;
    public static final int TYPE_PRINTER = 8;
    public static final int TYPE_SCANNER = 9;
    public static final int TYPE_SERIAL = 10;

    private static boolean running;

    private Discovery() {}

    public static synchronized void start(Context context, FilterOption filter, DiscoveryListener listener) throws PrinterException {
        if (running) throw new PrinterException(ERR_PROCESSING);
        if (filter == null || listener == null) throw new PrinterException(ERR_PARAM);
        running = true;
        boolean port = filter.portType == PORTTYPE_ALL || filter.portType == PORTTYPE_TCP;
        boolean type = filter.deviceType == TYPE_ALL || filter.deviceType == TYPE_PRINTER;
        boolean name = filter.filterType != FILTER_NAME || DeviceInfo.SIMULATED_NAME.equals(filter.deviceName);
        if (port && type && name) {
            // Unlike the device SDK, which searches the chosen ports for real devices, this stub
            // reports at most the one simulated printer, posted once to the main thread, and only
            // if stop has not run before it is delivered.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (running) listener.onDiscovery(new DeviceInfo());
            });
        }
    }

    public static synchronized void stop() throws PrinterException {
        if (!running) throw new PrinterException(ERR_PROCESSING);
        running = false;
    }

    /** Pairs a Bluetooth printer: 0 when paired, BT_ERR_PARAM for a malformed address. */
    public static int pairBluetoothDevice(String macAddress) {
        // This stub contacts no device: any well-formed address gives 0, where the device SDK
        // would try to pair it.
        return macAddress != null && BluetoothAdapter.checkBluetoothAddress(macAddress) ? 0 : BT_ERR_PARAM;
    }

    public static final class FilterOption {
        public int portType = PORTTYPE_ALL;
        public int deviceModel = MODEL_ALL;
        public int deviceType = TYPE_ALL;
        public int filterType = FILTER_NONE;
        public String deviceName;
    }

    public static final class DeviceInfo {
        static final String SIMULATED_NAME = "Simulated receipt printer";
        public final int deviceType = TYPE_PRINTER;
        public final String target = Printer.SIMULATED_TARGET;
        public final String deviceName = SIMULATED_NAME;
        public final String ipAddress = "127.0.0.1";
        public final String macAddress = "02:00:00:00:00:01";
        public final String bdAddress = "";
    }

    public interface DiscoveryListener {
        void onDiscovery(DeviceInfo deviceInfo);
    }
}
