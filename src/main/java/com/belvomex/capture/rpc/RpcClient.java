package com.belvomex.capture.rpc;

import com.belvomex.capture.AppKey;
import com.belvomex.capture.Property;
import com.belvomex.capture.jrpc.RpcError;
import com.belvomex.capture.jrpc.RpcRequest;
import com.belvomex.capture.troy.PropertyError;

import java.util.EventListener;

/**
 * RPC Client class used to communicate with the server side.
 *
 * See {@link Listener }to know the events to know if the communication is sucessful
 */

public interface RpcClient {

    void connect(AppKey appKey, String developerId);

    boolean isConnected();

    void disconnect();

    /**
     * Close the specified device
     *
     * @param deviceHandle
     *          the device handle to be closed.
     * @param callback
     *          an interface defining callbacks used as results of the request
     */
    void closeDevice(int deviceHandle, RpcRequest.Callback callback);

    /**
     * Set a property to Capture
     *
     * @param property
     *          a property with a value providing the value to be set
     * @param callback
     *          an interface defining callbacks used as results of the request
     */
    void setProperty(final Property property, final RpcRequest.Callback callback);

    /**
     * Set a property to a specific connected device.
     *
     * @param deviceHandle
     *          the handle of the connected device to which the property should be set.
     * @param property
     *          a property with a value providing the value to be set
     * @param callback
     *          an interface defining callbacks used as results of the request
     */
    void setDeviceProperty(int deviceHandle, Property property, RpcRequest.Callback callback);

    /**
     * Set a property by name and value to a specific connected device. Since the property is not
     * defined, the caller takes full responsibility to have a valid type value according to the
     * property requirement in the Capture directory.
     *
     * @param deviceHandle
     *          the handle of the connected device to which the property should be set.
     * @param property
     *          the property identification providing both its name and its value
     * @param error
     *          a non null object property error used to receive the result
     * @param callback
     *          an interface defining callbacks used as results of the request
     */
    void setDeviceProperty(int deviceHandle,
                           Property property,
                           PropertyError error,
                           RpcRequest.Callback callback);

    /**
     * Get a property value from a connected device and return it using a callback.
     *
     * @param deviceHandle
     *          the handle of the connected device from which the property should be retrieved.
     * @param property
     *          a property defining the ID of the property wanted
     * @param callback
     *          an interface defining callbacks used as results of the request
     */
    void getDeviceProperty(int deviceHandle, Property property, final RpcRequest.Callback callback);

    /**
     * Get property from a connected device property. In the case the property is not defined, use
     * the {@link PropertyError} to get the property reply.
     *
     * @param deviceHandle
     *          the handle of the connected device to which the property should be retrieved.
     * @param property
     *          an uninitialized property giving the identification of the property to be
     *          retrieved.
     * @param error
     *          a non null object property error used to receive the result
     * @param callback
     *          an interface defining callbacks used as results of the request
     */
    void getDeviceProperty(int deviceHandle,
                           Property property,
                           PropertyError error,
                           final RpcRequest.Callback callback);

    interface Listener extends EventListener {

        /**
         * <pre>
         * Callback called when the communication with the server side is successfully established.
         * </pre>
         *
         * @param version
         *          the version of the communication protocol established with the connection.
         */
        void onConnected(final int version);

        /**
         * <pre>
         * Callback called when the communication with the server side is broken for any reason from
         * the connection initiated or not.
         * </pre>
         */
        void onDisconnected();

        /**
         * <pre>
         * Callback called when an error is encountered following a request
         * or a response that doesn't require any reply.
         * </pre>
         *
         * @param error
         *          a RpcError object filled with the error code and message.
         */
        void onError(RpcError error);

        /**
         * <pre>
         * Callback called when an error is encountered during the connection process
         * including no response from the server side.
         * </pre>
         *
         * @param error
         *          a RpcError object filled with the error code and message.
         */
        void onConnectionFailure(RpcError error);
    }

}
