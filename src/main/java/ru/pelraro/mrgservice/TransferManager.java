/*
 * Queues outgoing HttpRequests in a static FIFO buffer and sends them from a single low-priority
 * background thread. The thread drains the whole queue, then waits up to five seconds or until
 * signalled before draining again. Each request is sent in turn through a RestClient with retry
 * and auth interceptors, and the result goes to the delegate passed to run. After onPause, sending
 * continues only for a short window. The queue is saved to a file in the app's files directory and
 * restored when the thread starts.
 */
package ru.pelraro.mrgservice;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.HttpResponse;
import ru.pelraro.mrgservice.internal.api.MRGServiceApi;
import ru.pelraro.mrgservice.internal.api.MRGServiceApiImpl;
import ru.pelraro.mrgservice.internal.api.RestClient;
import ru.pelraro.mrgservice.internal.api.RetryRequestInterceptor;
import ru.pelraro.mrgservice.internal.auth.AuthCenterImpl;
import ru.pelraro.mrgservice.internal.auth.AuthHeaderProvider;
import ru.pelraro.mrgservice.utils.TransferUtils;

final public class TransferManager {

    private static final int DEFAULT_CONNECT_TIMEOUT = 30; // s
    private static final int DEFAULT_READ_TIMEOUT = 30; // s

    /**
     * Filled by addRequestToBuffer from any thread and emptied by the sender thread. Every access
     * synchronizes on the list itself.
     */
    private static final List<HttpRequest> _sendingBuffer = new ArrayList<HttpRequest>();
    /**
     * Created only once, by the first call to run.
     */
    private static Thread thread;

    private static MRGSTransferManager.MRGSTransferManagerDelegate _delegate;

    private static final int SEND_INTERVAL_S = 5;
    private static final int BACKGROUND_SENDING_TIME_S = 15;

    private static ReentrantLock lock;
    private static Condition sendNowCondition;

    private static RestClient client;
    private static MRGServiceApi serviceApi;

    private static void init() {
        MRGSApplication app = MRGSApplication.instance();
        String appId = app.getAppId();
        String appSecret = app.getAppSecret();
        MRGSHost host = MRGService.getMRGSHost();
        AuthCenterImpl authCenter = new AuthCenterImpl(appId, appSecret, host);
        client = new RestClient.Builder()
                .connectTimeout(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(DEFAULT_READ_TIMEOUT, TimeUnit.SECONDS)
                .addInterceptor(new RetryRequestInterceptor(authCenter))
                .addInterceptor(new AuthHeaderProvider(authCenter))
                .build();
        serviceApi = new MRGServiceApiImpl(appId, host);
    }

    /**
     * Synchronized so concurrent callers can't each start a thread. Every call still replaces the
     * delegate and rebuilds client and serviceApi.
     */
    static synchronized void run(MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        _delegate = delegate;
        init();
        if (thread == null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // Requests saved in an earlier session go to the front of the queue before the
                    // first send.
                    openSendingBuffer();
                    while (true) {
                        lock.lock();
                        try {
                            tryToSendData();
                            // await releases the lock while waiting, so a signal from sendNow can
                            // only get in between passes, not during a send.
                            sendNowCondition.await(SEND_INTERVAL_S, TimeUnit.SECONDS);
                        } catch (InterruptedException e) {
                            TransferManager.sendData();
                        } finally {
                            lock.unlock();
                        }
                    }
                }
            };
            thread = new Thread(r, "MRGSTransferManagerThreadV2");
            // The lock and condition exist before the thread starts, so the loop never sees them
            // as null.
            lock = new ReentrantLock();
            sendNowCondition = lock.newCondition();
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
            if (MRGService.instance()._isCrashReports) {
                MRGSCrashReports.subscribe(thread);
            }
        }
    }

    /**
     * Volatile because onPause and onResume write it while the sender thread reads it.
     */
    private static volatile boolean _isPause;
    private static long _pauseStartTimestamp;

    //
    // Internal
    //

    private static void tryToSendData() {
        // Sends when not paused, or while the time since the pause is under 15. For example,
        // paused at timestamp 100: it sends at 110 (gap 10) but not at 115.
        if (!_isPause || (_isPause && (MRGS.timeUnix() - _pauseStartTimestamp) < BACKGROUND_SENDING_TIME_S)) {
            sendData();
        }
    }

    public static MRGServiceApi serviceApi() {
        return serviceApi;
    }

    /**
     * Signals from a background thread, so the caller never blocks on the lock that the sender
     * holds during a pass.
     */
    private static void sendNow() {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                if (lock != null && sendNowCondition != null) {
                    lock.lock();
                    sendNowCondition.signal(); // замена notify
                    lock.unlock();
                }
            }
        });
    }

    /**
     * Drains the whole queue one request at a time. Each request is removed before it is sent, so
     * a failed request goes to the delegate and is not requeued here. Reachability is checked
     * once, before draining starts.
     */
    private static void sendData() {
        MRGSApplication.instance().dateChange();
        boolean isEmpty;
        synchronized (_sendingBuffer) {
            isEmpty = _sendingBuffer.isEmpty();
        }
        if (!isEmpty) {
            if (MRGSDevice.instance().getReachability() > 0) {
                SendCallback sendCallback = new SendCallback() {
                    @Override
                    public void succeeded(HttpRequest request, String response) {
                        MRGSMap object = TransferUtils.toMRGSMap(request);
                        handleLoadData(response, (MRGSMap) object.get("params"));
                    }

                    @Override
                    public void failed(HttpRequest request, Exception exception) {
                        MRGSLog.vp("exception = " + exception.getLocalizedMessage());
                        MRGSMap object = TransferUtils.toMRGSMap(request);
                        _delegate.uploadFailed(object, exception.getMessage(), (MRGSMap) object.get("params"));
                    }
                };

                HttpRequest requestReadyObject;
                synchronized (_sendingBuffer) {
                    // Reading the head and removing it happen under one lock, so a concurrent add
                    // can't interleave between them.
                    requestReadyObject = _sendingBuffer.size() <= 0 ? null : _sendingBuffer.get(0);
                    if (requestReadyObject != null) {
                        _sendingBuffer.remove(requestReadyObject);
                    }
                }

                while (requestReadyObject != null) {
                    requestRestClient(requestReadyObject, sendCallback);
                    synchronized (_sendingBuffer) {
                        requestReadyObject = _sendingBuffer.size() <= 0 ? null : _sendingBuffer.get(0);
                        if (requestReadyObject != null) {
                            _sendingBuffer.remove(requestReadyObject);
                        }
                    }
                }
            } else {
                MRGSLog.function();
                MRGSLog.vp("can`t send, no internet connection");
            }
        }
        // While paused, the queue is saved after every pass, even an empty one, so the file tracks
        // what is still unsent.
        if (_isPause) {
            saveSendingBuffer();
        }
    }

    public static void addRequestToBuffer(HttpRequest request) {
        synchronized (_sendingBuffer) {
            _sendingBuffer.add(request);
            MRGSLog.d("addToSendingBufferReadyObject: " + _sendingBuffer.size());
        }
    }

    /**
     * Runs synchronously on the sender thread. Only status 200 counts as success. Any other code,
     * or an IOException, is reported as a failure with the URL and details.
     */
    private static void requestRestClient(HttpRequest request, final SendCallback sendCallback) {
        HttpResponse response;
        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            sendCallback.failed(request, new MRGSTransferManager.MRGSTransferException("IOException url = " + request.url() + " message = " + e.getMessage()));
            return;
        }
        int responseCode = response.code();
        String responseStr = response.body();
        if (responseCode == 200) {
            sendCallback.succeeded(request, responseStr);
        } else {
            MRGSLog.vp("request url = " + request.url());
            MRGSLog.vp("responseCode = " + responseCode);
            MRGSLog.vp("response = " + responseStr);
            sendCallback.failed(request, new MRGSTransferManager.MRGSTransferException("ResponseCode = " + responseCode + " url = " + request.url() + " response = " + responseStr));
        }
    }

    /**
     * A 200 response with a null or empty body is still reported as a failure, and the request map
     * passed to the delegate is null.
     */
    private static void handleLoadData(String data, MRGSMap params) {
        if (data != null && data.length() != 0) {
            _delegate.uploadFinished(data, params);
        } else {
            _delegate.uploadFailed(null, "Load Data is null", params);
        }
    }

    /**
     * Writes off the calling thread, and any error is only logged.
     */
    private static void saveSendingBuffer() {
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    saveSendingBufferSync();
                } catch (Throwable t) {
                    Log.e(MRGSLog.LOG_TAG, t.getMessage(), t);
                }
            }
        });
    }

    static void onResume() {
        _isPause = false;
        _pauseStartTimestamp = 0;
    }

    static void onPause() {
        _isPause = true;
        // The pause timestamp is recorded before saving, and it starts the sending window checked
        // in tryToSendData.
        _pauseStartTimestamp = MRGS.timeUnix();
        saveSendingBuffer();
    }

    //
    // For save Sending Buffer
    //

    static final String SENDING_BUFFER_FILE = "MRGSTransferManagerSendingBuffer";

    private static File sendingBufferFile() {
        return new File(MRGSApplication.instance().getContext().getFilesDir(), SENDING_BUFFER_FILE);
    }

    /**
     * Puts the requests saved by saveSendingBufferSync back at the head of the queue, once.
     */
    @SuppressWarnings("unchecked")
    static void openSendingBuffer() {
        File file = sendingBufferFile();
        if (!file.exists()) {
            return;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
            try {
                List<HttpRequest> saved = (List<HttpRequest>) in.readObject();
                synchronized (_sendingBuffer) {
                    // Inserts at index 0, so restored requests are sent before anything queued
                    // earlier in this session.
                    _sendingBuffer.addAll(0, saved);
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Log.e(MRGSLog.LOG_TAG, "can`t open the sending buffer", e);
        }
        // The file is deleted even when reading fails, so an unreadable file is not tried again.
        file.delete();
    }

    /**
     * Synchronized on the class, so overlapping background saves can't write the file at the same
     * time. The buffer is copied first, so its lock is not held during file I/O.
     */
    static synchronized void saveSendingBufferSync() throws IOException {
        ArrayList<HttpRequest> copy;
        synchronized (_sendingBuffer) {
            copy = new ArrayList<HttpRequest>(_sendingBuffer);
        }
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(sendingBufferFile()));
        try {
            out.writeObject(copy);
        } finally {
            out.close();
        }
    }

    interface SendCallback {
        void succeeded(HttpRequest request, String response);

        void failed(HttpRequest request, Exception exception);
    }
}
