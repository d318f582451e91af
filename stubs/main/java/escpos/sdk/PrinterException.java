// Stand-in for the receipt printer's device SDK (a printer is a device, not here): a simulated
// printer and discovery with the members the printer modules call. Constant values are its own.
package escpos.sdk;

/** A failed printer or discovery call: the SDK's error code. */
public class PrinterException extends Exception {
    private final int errorStatus;

    public PrinterException(int errorStatus) {
        super(Printer.name("ERR_", errorStatus));
        this.errorStatus = errorStatus;
    }

    public int getErrorStatus() {
        return errorStatus;
    }
}
