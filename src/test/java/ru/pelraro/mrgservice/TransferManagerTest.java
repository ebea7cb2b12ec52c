/*
 * Drives the queue against ServerStub on a loopback port, started once for the class. Each test's
 * delegate pushes "text data" strings into _finished or _failed. Assertions poll those queues with
 * a timeout, because sending happens on TransferManager's own thread. Connectivity is faked
 * through Robolectric's ConnectivityManager shadow.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import ru.pelraro.mrgservice.internal.api.HttpRequest;
import ru.pelraro.mrgservice.internal.api.MRGServiceApiImpl;
import server.ServerStub;

/**
 * The sending thread is static: each test starts the service again, handing over its own delegate
 * and context, and only the first start makes the thread.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferManagerTest {
    private static final String APP_ID = "app";
    private static final String SECRET = "secret";
    /**
     * The upper bound for each wait on a result; a poll that times out returns null and fails the
     * assertion.
     */
    private static final int WAIT_S = 15;

    private static ServerStub server;
    private static String host;

    /**
     * The delegate fills this from the sending thread and the test reads it here; the blocking
     * queues make that hand-over thread-safe.
     */
    private final BlockingQueue<String> _finished = new LinkedBlockingQueue<String>();
    private final BlockingQueue<String> _failed = new LinkedBlockingQueue<String>();
    private Application _context;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ServerStub(APP_ID, SECRET);
        host = server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        _context = RuntimeEnvironment.getApplication();
        // start is called before every test, so the delegate and queues in use are this test's
        // own.
        start(SECRET);
    }

    @Test
    public void queuedRequestsReachUploadFinishedWithTheirParams() throws Exception {
        TransferManager.addRequestToBuffer(event("first"));
        TransferManager.addRequestToBuffer(event("second"));

        // The server answers /events with the POST body reversed, so "data=first" comes back as
        // "tsrif=atad", and the delegate appends the params' data. The order checks that requests
        // go out first in, first out.
        assertEquals("tsrif=atad first", _finished.poll(WAIT_S, TimeUnit.SECONDS));
        assertEquals("dnoces=atad second", _finished.poll(WAIT_S, TimeUnit.SECONDS));
    }

    @Test
    public void serviceApiIsMadeAtStart() {
        assertTrue(TransferManager.serviceApi() instanceof MRGServiceApiImpl);
    }

    @Test
    public void pauseSavesTheQueueAndOpenSendingBufferRestoresIt() throws Exception {
        setOnline(false);
        File saved = new File(_context.getFilesDir(), TransferManager.SENDING_BUFFER_FILE);
        // Deleted so that the loop below waits for a fresh write, not an old file.
        saved.delete();
        TransferManager.addRequestToBuffer(event("kept"));
        MRGService.onPause();
        // Waits up to 100 × 50 ms = 5 s for onPause to write the queue to the file.
        for (int i = 0; i < 100 && saved.length() == 0; i++) {
            Thread.sleep(50);
        }
        MRGService.onResume();
        setOnline(true);
        // Sent once after resume, with the network back.
        assertEquals("tpek=atad kept", _finished.poll(WAIT_S, TimeUnit.SECONDS));

        // Reading the saved file back is expected to queue "kept" again, so it is delivered a
        // second time.
        TransferManager.openSendingBuffer();
        assertEquals("tpek=atad kept", _finished.poll(WAIT_S, TimeUnit.SECONDS));
    }

    @Test
    public void offlineKeepsTheQueueUntilTheNetworkIsBack() throws Exception {
        setOnline(false);
        TransferManager.addRequestToBuffer(event("later"));
        // Six seconds offline with neither success nor failure; the zero-timeout poll below checks
        // the failed queue without waiting.
        assertNull(_finished.poll(6, TimeUnit.SECONDS));
        assertNull(_failed.poll(0, TimeUnit.SECONDS));

        setOnline(true);
        assertEquals("retal=atad later", _finished.poll(WAIT_S, TimeUnit.SECONDS));
    }

    @Test
    public void crashOnTheSendingThreadIsReported() {
        RuntimeException crash = new RuntimeException("boom");
        // Finds the sending thread by name and calls its handler directly; if no thread has that
        // name, nothing is reported and the test fails.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("MRGSTransferManagerThreadV2")) {
                thread.getUncaughtExceptionHandler().uncaughtException(thread, crash);
            }
        }

        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(MRGSLog.LOG_TAG)) {
            // ShadowLog records the throwable of each log call, and the test expects the installed
            // handler to log this exact object, as MRGSCrashReports' handler does.
            reported |= item.throwable == crash;
        }
        assertTrue(reported);
    }

    @Test
    public void otherCodesAndEmptyBodiesReachUploadFailed() throws Exception {
        // The server answers 404 with "no such path /missing". The error text is expected to hold
        // the code, URL and body, and the delegate appends "lost".
        TransferManager.addRequestToBuffer(request("/missing", "lost"));
        // Empty params give an empty body, which the server echoes as a 200 with no content. That
        // is expected to fail with "Load Data is null", and data reads as "null".
        TransferManager.addRequestToBuffer(new HttpRequest(host + "/events", new MRGSMap()));

        String notFound = _failed.poll(WAIT_S, TimeUnit.SECONDS);
        assertTrue(notFound, notFound.startsWith("ResponseCode = 404 url = " + host + "/missing response = no such path"));
        assertTrue(notFound, notFound.endsWith(" lost"));
        assertEquals("Load Data is null null", _failed.poll(WAIT_S, TimeUnit.SECONDS));
    }

    @Test
    public void anExpiredTokenIsRenewed() throws Exception {
        TransferManager.addRequestToBuffer(event("one"));
        assertEquals("eno=atad one", _finished.poll(WAIT_S, TimeUnit.SECONDS));

        // The cached token is now unknown to the server, so the next send gets a 401, and the
        // token must be fetched again for "two" to arrive.
        server.expireTokens();
        TransferManager.addRequestToBuffer(event("two"));
        assertEquals("owt=atad two", _finished.poll(WAIT_S, TimeUnit.SECONDS));
    }

    @Test
    public void aWrongSecretFails() throws Exception {
        // A second start replaces the secret, so the server answers the auth call with 401. The
        // test expects the failure to be reported as an IOException for the /events URL.
        start("wrong");
        TransferManager.addRequestToBuffer(event("denied"));

        String error = _failed.poll(WAIT_S, TimeUnit.SECONDS);
        assertTrue(error, error.startsWith("IOException url = " + host + "/events"));
    }

    private void start(String secret) {
        // Crash reports are always on here. Each callback joins the response or error text with
        // the request's "data" param, or with "null" when there is none.
        MRGService.start(_context, APP_ID, secret, host, true, new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String data, MRGSMap params) {
                _finished.add(data + " " + params.get("data"));
            }

            @Override
            public void uploadFailed(MRGSMap request, String error, MRGSMap params) {
                _failed.add(error + " " + params.get("data"));
            }
        });
    }

    private void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null active network info is what MRGSDevice.getReachability reads as offline.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private static HttpRequest event(String data) {
        return request("/events", data);
    }

    /**
     * Builds a POST to the stub's URL plus the path, with a single "data" param.
     */
    private static HttpRequest request(String path, String data) {
        MRGSMap params = new MRGSMap();
        params.put("data", data);
        return new HttpRequest(host + path, params);
    }
}
