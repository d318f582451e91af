package com.belvomex.capture.rpc;

/** Carries JSON-RPC text to the companion: requests, and a subscription that polls for its requests. */
public interface RpcTransport {
    interface Callback {
        void onResponse(String response);

        void onError();
    }

    interface Listener {
        void transportReceivedNotification(String notification);

        void transportConnectionFailure();
    }

    void send(String requestBody, Callback callback);

    void subscribe(RpcPollingRequestGenerator requestGenerator, Listener listener);

    void unsubscribe();
}
