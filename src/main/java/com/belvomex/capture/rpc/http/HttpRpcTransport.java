/*
 * Sends JSON request strings to one HTTP endpoint as POST bodies and receives server notifications
 * by polling that endpoint. One OkHttp client handles one-off sends: each send is enqueued
 * asynchronously, and after a network failure the same body is resent up to three times before the
 * caller's callback gets onError. A second client, with its own single-thread dispatcher, belongs
 * to the Consumer. When subscribe starts the Consumer, a single-thread scheduler runs one Wait
 * round after another. Each round asks the Consumer, as HttpCallGenerator, for a call built from
 * the generator's polling request, executes it, and reports the result back to the Consumer as
 * Wait.Listener, which forwards it to the RpcTransport.Listener. unsubscribe clears that listener,
 * cancels calls and stops the scheduler.
 */
package com.belvomex.capture.rpc.http;

import com.fullstory.FS;
import com.belvomex.capture.rpc.RpcPollingRequestGenerator;
import com.belvomex.capture.rpc.RpcTransport;
import com.belvomex.utils.LogExceptionRunnable;
import com.belvomex.utils.StringUtils;
import com.belvomex.utils.TextUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

import okhttp3.Call;
import okhttp3.Dispatcher;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

public final class HttpRpcTransport implements RpcTransport {

    private static final Logger log = Logger.getLogger(HttpRpcTransport.class.getName());

    /**
     * Builder falls back to this endpoint when none is set; makeUrl turns a malformed spec into an
     * unchecked exception during class initialization.
     */
    private static final URL DEFAULT_API_ENDPOINT = makeUrl("http://localhost:18481/capture/v1/api");
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Counts resends after network failures and is shared by every send on this transport. It
     * returns to zero after a non-empty successful reply or when the retries run out.
     */
    private int retrySendCounter = 0;

    private final URL apiEndpoint;

    private final OkHttpClient okClient;

    /**
     * Created once per transport, so repeated subscribe and unsubscribe calls reuse the same
     * polling loop and client.
     */
    private final Consumer consumer;

    private static URL makeUrl(String spec) {
        try {
            return new URL(spec);
        } catch(MalformedURLException ex) {
            throw new RuntimeException("Invalid DEFAULT_API_ENDPOINT");
        }
    }

    private HttpRpcTransport(URL apiEndpoint) {
        this.apiEndpoint = apiEndpoint;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        FS.okhttp_addInterceptors(builder);
        // Connect attempts give up after 600 ms, and OkHttp does not retry failed connections
        // itself, so every resend goes through retrySend; replies may take up to a minute.
        this.okClient = builder
                .connectTimeout(600, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .build();

        // used by the thread of the Consumer
        OkHttpClient.Builder consumerBuilder = new OkHttpClient.Builder();
        FS.okhttp_addInterceptors(consumerBuilder);
        // Async calls on this client run on a dedicated single-thread dispatcher; Consumer.stop
        // cancels in-flight polling calls through this dispatcher.
        OkHttpClient consumerClient = consumerBuilder
                .dispatcher(new Dispatcher(Executors.newSingleThreadExecutor()))
                .connectTimeout(600, TimeUnit.MILLISECONDS)
                .readTimeout(60000, TimeUnit.MILLISECONDS)
                .build();
        consumer = new Consumer(apiEndpoint, consumerClient);
    }

    /**
     * The callback gets onResponse only for a 2xx status with a non-empty body; other statuses and
     * empty bodies give onError at once, while I/O failures go through retrySend first.
     */
    @Override
    public void send(@Nonnull final String requestBody, @Nonnull Callback callback) {
        log.finer(StringUtils.format("▶︎ REQ:  %s", requestBody));
        okClient.newCall(new Request.Builder()
                .url(apiEndpoint)
                .post(RequestBody.create(JSON, requestBody))
                .build())
                .enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        log.finer(StringUtils.format("◀︎ RES: onFailure %s", e.getMessage()));
                        // Not every failure has a message.
                        if (e.getMessage() != null && e.getMessage().contains("CLEARTEXT")) {
                            // A failure whose message mentions CLEARTEXT is not resent: the
                            // callback gets onError, then the exception is thrown on the OkHttp
                            // callback thread.
                            callback.onError();
                            throw new IllegalArgumentException("Cleartext traffic to localhost is not enabled");
                        }
                        // Any other I/O failure resends the identical body and callback.
                        retrySend(requestBody, callback);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if(response.isSuccessful()) {
                            String responseStr = Ok.readResponseBody(response);
                            log.finer(StringUtils.format("◀︎ RES: %s", responseStr));
                            if (!TextUtils.isEmpty(responseStr)) {
                                // A usable reply ends the run of resends.
                                retrySendCounter = 0;
                                callback.onResponse(responseStr);
                                return;
                            }
                        }
                        // An error status or an empty body is a failed request too.
                        response.close();
                        callback.onError();
                    }
                });
    }
    
    /**
     * Synchronized so concurrent failure callbacks change the counter one at a time. With a limit
     * of 3, a request that keeps failing is sent four times, the first send plus three resends;
     * the fourth failure finds the counter at 3, resets it and calls onError.
     */
    private synchronized void retrySend(String requestBody, Callback callback) {
        int maxNumberOfRetries = 3;
        if (retrySendCounter < maxNumberOfRetries) {
            retrySendCounter++;
            send(requestBody, callback);
        } else {
            retrySendCounter = 0;
            callback.onError();
        }
    }

    /**
     * A subscribe while polling already runs is ignored, so the first generator and listener stay
     * in place.
     */
    @Override
    public void subscribe(@Nonnull RpcPollingRequestGenerator requestGenerator,
                          @Nonnull Listener listener) {
        log.finer("subscribe() called with: RequestGenerator listener = [" + listener + "]");
        if(!consumer.isRunning()) {
            consumer.start(requestGenerator, listener);
        }
    }

    @Override
    public void unsubscribe() {
        log.finer("unsubscribe() called");
        consumer.stop();
    }

    /**
     * build uses the default endpoint whenever endpoint is null.
     */
    public static class Builder {

        private URL endpoint;

        public HttpRpcTransport build() {
            if(endpoint == null) endpoint = HttpRpcTransport.DEFAULT_API_ENDPOINT;
            return new HttpRpcTransport(endpoint);
        }

    }

    private static class Ok {
        /**
         * Returns an empty string when there is no body or reading it fails; callers treat an
         * empty result as a failed request.
         */
        static String readResponseBody(Response response) {
            ResponseBody body = response.body();
            if (body != null) {
                try {
                    return body.string();
                } catch(IOException ex) {
                    // ignore
                }
            }
            return "";
        }
        
        /**
         * Writes the request body into an okio buffer to get its UTF-8 text for logging, or an
         * empty string when there is no body or writing fails.
         */
        static String readRequestBody(Call call) {
            Buffer buffer = new Buffer();
            try {
                RequestBody requestBody = call.request().body();
                if (requestBody != null) {
                    requestBody.writeTo(buffer);
                    return buffer.readUtf8();
                }
            } catch (IOException ex) {
                // ignore
            }
            return "";
        }
    }

    /**
     * One polling round, run on the Consumer's scheduler thread; the result goes to the listener
     * and the next round is scheduled only after run returns.
     */
    private static class Wait implements Runnable {
        interface Listener {
            void onResponse(String response);
            void onError();
        }

        private final Listener listener;
        private final HttpCallGenerator callGenerator;

        Wait(HttpCallGenerator callGenerator, Listener listener) {
            this.listener = listener;
            this.callGenerator = callGenerator;
        }

        /**
         * Executes a clone of the generated call synchronously. A non-empty 2xx body goes to
         * onResponse; an error status, an empty body, a missing call or an IOException ends in
         * onError.
         */
        @Override
        public void run() {
            // A generator with nothing to poll gives no call, which ends this round as an error.
            Call nextCall = callGenerator != null ? callGenerator.getNextCall() : null;
            if(nextCall != null) {
                String requestStr = Ok.readRequestBody(nextCall);
                try {
                    log.finest(StringUtils.format("▸ REQ: %s", requestStr));
                    Response response = nextCall.clone().execute();
                    if(response.isSuccessful()) {
                        String jsonResponse = Ok.readResponseBody(response);
                        log.finest(StringUtils.format("◂ RES: %s", jsonResponse));
                        if(!TextUtils.isEmpty(jsonResponse)) {
                            listener.onResponse(jsonResponse);
                            return;
                        }
                    }
                    response.close();
                } catch(IOException e) {
                    // ignored
                }
            }
            listener.onError();
        }
    }

    /**
     * Supplies the call for each polling round; null means there is nothing to poll.
     */
    protected interface HttpCallGenerator {
        Call getNextCall();
    }

    /**
     * Acts both as the call source and as the result sink for Wait, and passes results on to the
     * transport listener. start sets the listener and generator; stop clears the listener.
     */
    private static class Consumer implements Wait.Listener, HttpCallGenerator {
        private RpcTransport.Listener listener;
        private RpcPollingRequestGenerator requestGenerator;
        private ScheduledFuture<?> thread;
        private ScheduledExecutorService executor;

        private final URL endpoint;
        private final OkHttpClient okClient;

        Consumer(URL endpoint, OkHttpClient okClient) {
            this.endpoint = endpoint;
            this.okClient = okClient;
        }

        @Override
        public void onError() {
            // Read once into a local, so a concurrent stop that clears the field cannot null it
            // between the check and the call.
            RpcTransport.Listener listener = this.listener;
            if(listener != null) {
                listener.transportConnectionFailure();
            }
        }

        @Override
        public void onResponse(String response) {
            RpcTransport.Listener listener = this.listener;
            if(listener != null) {
                log.finer(StringUtils.format("◀︎ RES : events : %s", response));
                listener.transportReceivedNotification(response);
            }
        }

        /**
         * A scheduled task exists only between start and stop; stop resets it to null so a later
         * start can run again.
         */
        boolean isRunning() {
            return thread != null;
        }

        @Override
        public Call getNextCall() {
            if(requestGenerator != null) {
                // The generator decides each round's body; a null request yields no call, and that
                // round ends in onError.
                String request = requestGenerator.getPollingRequest();
                Call call = null;
                if(request != null) {
                    call = okClient.newCall(new Request.Builder()
                            .url(endpoint)
                            .post(RequestBody.create(JSON, request))
                            .build());
                }
                return call;
            }
            return null;
        }

        /**
         * With scheduleWithFixedDelay the first round starts at once, and each later round starts
         * 50 ms after the previous one finishes, so rounds never overlap and a long-held poll only
         * delays the next one.
         */
        void start(RpcPollingRequestGenerator requestGenerator, RpcTransport.Listener listener) {
            if(isRunning()) return;

            this.listener = listener;
            this.requestGenerator = requestGenerator;
            executor = Executors.newSingleThreadScheduledExecutor();
            thread = executor
                    .scheduleWithFixedDelay(new LogExceptionRunnable(new Wait(this, this)), 0, 50, TimeUnit.MILLISECONDS);
        }

        /**
         * The listener is cleared before the calls are cancelled, so a round that fails because of
         * the cancel reports to no one. cancel(true) interrupts a running round and shutdown ends
         * the executor; the next start creates a new one.
         */
        void stop() {
            this.listener = null;
            okClient.dispatcher().cancelAll();
            if(isRunning()) {
                thread.cancel(true);
                thread = null;
                executor.shutdown();
            }
        }
    }
}
