package com.belvomex.capture.engine;

import com.belvomex.capture.Property;

import java.util.List;

/**
 * T is the engine's own symbology type. The int symbology codes are converted to and from T by
 * toBarcodeFormat and fromBarcodeFormat.
 */
public interface CaptureEngine<T> {
	/**
	 * Called with a processed scan.
	 *
	 * @param value The handle the scan belongs to.
	 * @param data The payload of a scan.
	 * @param symbology The type of symbology scanned
	 */
	void onDataScanned(int value, byte[] data, T symbology);

	/**
	 * Called when a scan was canceled.
	 *
	 * @param value The handle the scan belongs to.
	 */
	void onDataScanCanceled(int value);

	/**
	 * Get a property from a device.
	 *
	 * @param property The property to get
	 * @param handleId The handle of the capture object that stores the property data.
	 */
	void getProperty(Property property, int handleId);

	/**
	 * Set a property on a given device type or handle.
	 *
	 * @param property The affected property.
	 * @param handleId The handle of the capture object that stores the property data.
	 */
	void setProperty(Property property, int handleId);

	/**
	 * Get a list of supported symbologies by a device type.
	 *
	 * @param deviceType the type of a device of choice.
	 * @return A list of supported symbologies by a device type.
	 */
	List<T> getSupportedBarcodeFormats(int deviceType);

	/**
	 * Maps a numeric symbology code to this engine's symbology type.
	 */
	T toBarcodeFormat(int symbology);

	/**
	 * The reverse direction of toBarcodeFormat: maps a symbology back to its numeric code.
	 */
	int fromBarcodeFormat(T value);

	/**
	 * Get the friendly name of the device.
	 *
	 * @return The friendly name in string.
	 */
	String getDeviceFriendlyName();

	int getDeviceType();
}
