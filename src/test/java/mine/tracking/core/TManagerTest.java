/*
 * Drives TManager through its Callback and Parser against a MockWebServer, then checks both the
 * requests received and the msg rows. Sending happens off the test thread, so assertRows polls and
 * takeRequest waits with timeouts. Every manager's isNetworkConnected reads the connected field,
 * which lets a test switch the network mid-run. tearDown restores logging and stops the server.
 */
package mine.tracking.core;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import mine.tracking.core.db.DatabaseHelper;
import mine.tracking.core.run.mes.TMes;
import mine.tracking.core.run.mes.TMesData;
import mine.tracking.core.run.mes.TMesService;
import mine.tracking.core.run.mes.TMesType;
import mine.tracking.core.util.Logger;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Opens the same tracking.db the managers use, so rows they write are visible here.
     */
    private final DatabaseHelper db = new DatabaseHelper(context);
    /**
     * volatile because a dispatcher thread writes it while the manager's sending side reads it.
     */
    private volatile boolean connected = true;

    @After
    public void tearDown() throws Exception {
        // Logger.isDebug is static, so a test that turns logging off would otherwise silence the
        // tests after it.
        Logger.isDebug = true;
        server.shutdown();
    }

    /**
     * Each call builds a new TManager on the same database; the parser puts newlines only between
     * items, so a batch of a and b posts "a\nb".
     */
    private TManager manager() {
        TManager manager = new TManager(context, new TManager.Callback() {
            public boolean handleResponse(Response response) { return response.isSuccessful(); }
            public void handleRequest(Request request) { }
            public boolean isNetworkConnected() { return connected; }
        });
        manager.setParser(mes -> {
            StringBuilder body = new StringBuilder();
            for (TMesData item : mes) body.append(body.length() > 0 ? "\n" : "").append(item.data);
            return body.toString().getBytes(StandardCharsets.UTF_8);
        });
        return manager;
    }

    private void register(TManager manager, TMesType type, String path) {
        // Always service id 1, with time and limit 0; the first test expects the next tick to be 5
        // s away with these values.
        manager.action(new TMesService(type, 1, server.url(path).toString(), 0, 0));
    }

    private void put(TManager manager, TMesType type, String data) {
        manager.action(new TMesData(type, 1, data));
    }

    private String body() throws InterruptedException {
        return server.takeRequest(3, TimeUnit.SECONDS).getBody().readUtf8();
    }

    /** The given columns of every row, oldest first, once they match or 5 s have passed. */
    private void assertRows(String columns, String expected) throws InterruptedException {
        String rows = null;
        // Up to 100 reads, 50 ms apart, stopping once the rows equal expected; the last read is
        // what assertEquals compares, so a mismatch shows the final state.
        for (int i = 0; i < 100 && !expected.equals(rows); i++) {
            if (i > 0) Thread.sleep(50);
            List<String> list = new ArrayList<>();
            try (Cursor c = db.getReadableDatabase().rawQuery("SELECT " + columns + " FROM msg ORDER BY _id", null)) {
                while (c.moveToNext()) {
                    StringBuilder row = new StringBuilder();
                    // Example: columns "data, status" over two rows give "[a 1, b 1]"; a null
                    // column prints as null.
                    for (int j = 0; j < c.getColumnCount(); j++) row.append(j > 0 ? " " : "").append(c.getString(j));
                    list.add(row.toString());
                }
            }
            rows = list.toString();
        }
        assertEquals(expected, rows);
    }

    @Test
    public void putSendsTheQueueAsOneBatchAndFlushSendsWhatWasPutMeanwhile() throws Exception {
        // The first answer is delayed 1 s, so a and b are still awaiting it when c is put.
        server.enqueue(new MockResponse().setHeadersDelay(1, TimeUnit.SECONDS));
        server.enqueue(new MockResponse());
        TManager manager = manager();
        register(manager, TMesType.REGISTER_SERVICE, "/track");
        put(manager, TMesType.PUT_MESSAGE, "a");
        put(manager, TMesType.PUT_MESSAGE, "b");
        // Checked while the first answer is still held back, so both rows are still waiting (1).
        assertRows("data, status", "[a 1, b 1]");

        RecordedRequest first = server.takeRequest(3, TimeUnit.SECONDS);
        assertEquals("/track", first.getPath());
        assertEquals("text/plain; charset=utf-8", first.getHeader("Content-Type"));
        assertEquals("a\nb", first.getBody().readUtf8());
        // Put while the first batch waits for its answer; the next tick is 5 s away, so only the
        // flush sends it within the wait below.
        put(manager, TMesType.PUT_MESSAGE, "c");
        put(manager, TMesType.FLUSH_MESSAGE, null);
        // The flush posts c alone: a and b, still awaiting their answer, are not sent a second
        // time.
        assertEquals("c", body());
        // All three end at sent (2) once both answers have arrived.
        assertRows("data, status", "[a 2, b 2, c 2]");
    }

    @Test
    public void failedBatchIsCountedUntilDeletedAndLeftAloneWhileOffline() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Offline for the first answer only; the batch is handled after this returns.
                int count = requests.incrementAndGet();
                connected = count > 1;
                // Every answer is 500; the 1 s delay on the fourth holds the row at status 3 with
                // retry_count 2 long enough for assertRows to see it before deletion.
                return new MockResponse().setResponseCode(500).setHeadersDelay(count == 4 ? 1 : 0, TimeUnit.SECONDS);
            }
        });
        TManager manager = manager();
        // With a maximum of 2, the row survives failures counted 1 and 2 and is gone after the
        // next, as the assertions below expect.
        manager.setMaxRetryCount(2);
        register(manager, TMesType.REGISTER_SERVICE, "/");
        TMesData forced = new TMesData(TMesType.PUT_MESSAGE, 1, "a");
        // Forcing sends the single message at once and on each retry, without waiting for the
        // limit or the time.
        forced.isForce = true;
        manager.action(forced);
        // The offline failure changes nothing, so the batch is tried three more times before it is
        // deleted, and then it is not sent again.
        for (int i = 0; i < 4; i++) assertEquals("a", body());
        assertRows("status, retry_count", "[3 2]");
        assertRows("status", "[]");
        // Nothing more within 1.5 s: the deleted row is not retried.
        assertNull(server.takeRequest(1500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void changeTrackingUrlSendsTheNextBatchToTheNewUrl() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        TManager manager = manager();
        register(manager, TMesType.REGISTER_SERVICE, "/old");
        put(manager, TMesType.PUT_MESSAGE, "a");
        assertEquals("/old", server.takeRequest(3, TimeUnit.SECONDS).getPath());
        put(manager, TMesType.PUT_MESSAGE, "b");
        // Rewrites the url of every row of service 1, including the already sent a, which is why
        // assertRows expects two /new urls.
        register(manager, TMesType.CHANGE_TRACKING_URL, "/new");
        assertRows("url", "[" + server.url("/new") + ", " + server.url("/new") + "]");
        put(manager, TMesType.FLUSH_MESSAGE, null);
        RecordedRequest request = server.takeRequest(3, TimeUnit.SECONDS);
        assertEquals("/new", request.getPath());
        // Only b: a is marked sent and is not read again.
        assertEquals("b", request.getBody().readUtf8());
    }

    @Test
    public void unregisteredServiceDropsLaterMessagesAndStopsSending() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        TManager manager = manager();
        register(manager, TMesType.REGISTER_SERVICE, "/");
        put(manager, TMesType.PUT_MESSAGE, "a");
        // Unregistering right after the put, before any send, leaves a waiting in the table.
        register(manager, TMesType.UNREGISTER_SERVICE, "/");
        // With no service 1 registered, b is not stored.
        put(manager, TMesType.PUT_MESSAGE, "b");
        assertRows("data", "[a]");
        // Registered again, the unsent row goes once; the old controller sends nothing more.
        register(manager, TMesType.REGISTER_SERVICE, "/");
        // The new registration reads the waiting row from the database and posts it.
        assertEquals("a", body());
        assertNull(server.takeRequest(2, TimeUnit.SECONDS));
    }

    @Test
    public void removeMessageDeletesSentRowsOnly() throws Exception {
        server.enqueue(new MockResponse());
        TManager manager = manager();
        register(manager, TMesType.REGISTER_SERVICE, "/");
        put(manager, TMesType.PUT_MESSAGE, "a");
        assertEquals("a", body());
        assertRows("data, status", "[a 2]");
        put(manager, TMesType.PUT_MESSAGE, "b");
        // Only sent rows are deleted: a (status 2) goes and the waiting b stays.
        put(manager, TMesType.REMOVE_MESSAGE, null);
        assertRows("data, status", "[b 1]");
    }

    @Test
    public void newManagerSendsWhatTheFirstLeftUnsent() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // /old always answers 500 and /new 200, so only the second manager's post
                // succeeds.
                return new MockResponse().setResponseCode(request.getPath().equals("/new") ? 200 : 500);
            }
        });
        // Offline, the first manager's failed post to /old is not counted, and a stays unsent for
        // the second manager to read.
        connected = false;
        TManager first = manager();
        register(first, TMesType.REGISTER_SERVICE, "/old");
        put(first, TMesType.PUT_MESSAGE, "a");
        assertEquals("/old", server.takeRequest(3, TimeUnit.SECONDS).getPath());

        register(manager(), TMesType.REGISTER_SERVICE, "/new");
        RecordedRequest request;
        // The first manager may keep posting to /old; those requests are skipped until the one to
        // /new arrives.
        do request = server.takeRequest(3, TimeUnit.SECONDS); while (request.getPath().equals("/old"));
        assertEquals("a", request.getBody().readUtf8());
        // The second manager marks a sent through the database both managers share.
        assertRows("data, status", "[a 2]");
    }

    @Test
    public void turnedDownActionsRegisterAndStoreNothing() throws Exception {
        // A manager with no Callback and no parser; the test expects a log line naming the missing
        // parser.
        TManager manager = new TManager(context, null);
        register(manager, TMesType.REGISTER_SERVICE, "/");
        manager = manager();
        manager.action(new TMesService(TMesType.REGISTER_SERVICE, 0, server.url("/").toString(), 0, 0));
        manager.action(new TMesService(TMesType.REGISTER_SERVICE, 1, "", 0, 0));
        // Type and class disagree here and on the next line: a registration carried by TMesData
        // and a put carried by TMesService.
        manager.action(new TMesData(TMesType.REGISTER_SERVICE, 1, "a"));
        manager.action(new TMesService(TMesType.PUT_MESSAGE, 1, "a", 0, 0));
        manager.action(new TMesData(TMesType.PUT_MESSAGE, 0, "a"));
        manager.action(new TMes(TMesType.NONE));
        manager.action(null);
        // Every registration above was turned down, so this put finds no service 1 and assertRows
        // expects no row at all.
        put(manager, TMesType.PUT_MESSAGE, "a");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TrackingCore");
        // Counts only WARN entries under the tag; the test expects exactly seven across the nine
        // actions.
        assertEquals(7, logs.stream().filter(item -> item.type == Log.WARN).count());
        assertTrue(logs.stream().anyMatch(item -> item.msg.contains("Need parser")));
        assertRows("data", "[]");
    }

    @Test
    public void disableLoggerSilencesLogging() {
        TManager manager = manager();
        // The null action would otherwise log; tearDown resets Logger.isDebug, the static switch
        // this turns off.
        manager.disableLogger();
        manager.action(null);
        assertEquals(0, ShadowLog.getLogsForTag("TrackingCore").size());
    }
}
