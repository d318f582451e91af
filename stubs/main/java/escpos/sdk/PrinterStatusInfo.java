// Stand-in for the receipt printer's device SDK (a printer is a device, not here): a simulated
// printer and discovery with the members the printer modules call. Constant values are its own.
package escpos.sdk;

/** A printer's status: connection, online, cover, paper, battery and errors. */
public class PrinterStatusInfo {
    public final int connection;
    public final int online;
    public final int coverOpen;
    public final int paper;
    public final int batteryLevel;
    public final int errorStatus;

    PrinterStatusInfo(boolean connected) {
        connection = connected ? Printer.PRINTER_TRUE : Printer.PRINTER_FALSE;
        online = connection;
        coverOpen = Printer.PRINTER_FALSE;
        paper = Printer.PAPER_OK;
        batteryLevel = Printer.EPOS2_BATTERY_LEVEL_6;
        errorStatus = Printer.NO_ERR;
    }
}
