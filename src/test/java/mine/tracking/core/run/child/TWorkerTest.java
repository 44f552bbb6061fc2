/*
 * Runs TWorker directly, without a thread or server, through an IWorker backed by a plain list,
 * with time 2 and limit 0. Each run() is one decision whether to send. failed only counts batches
 * and removes nothing, so the same queue is offered again on every call.
 */
package mine.tracking.core.run.child;

import org.junit.Test;

import java.util.LinkedList;

import mine.tracking.core.run.mes.TMesData;
import mine.tracking.core.run.mes.TMesType;
import okhttp3.Request;
import okhttp3.Response;

import static org.junit.Assert.assertEquals;

public class TWorkerTest {
    private final LinkedList<TMesData> queue = new LinkedList<>();
    private int batches;

    /** Counts the batches that go out; the parser's null answer makes each one fail at once. */
    private final TWorker worker = new TWorker(new TWorker.IWorker() {
        public int getMsgCount() { return queue.size(); }
        public boolean hasForce() { return queue.stream().anyMatch(item -> item.isForce); }
        public LinkedList<TMesData> getData() { return queue; }
        public void success(LinkedList<TMesData> mes) { }
        public void failed(LinkedList<TMesData> mes) { batches++; }
        public boolean handleResponse(Response response) { return false; }
        public void handleRequest(Request request) { }
        public boolean isNetworkConnected() { return false; }
    }, mes -> null, "http://localhost/", 2, 0);

    /**
     * Tops the queue up to count without removing anything, so fill(9) after one message adds
     * eight.
     */
    private void fill(int count) {
        while (queue.size() < count) queue.add(new TMesData(TMesType.PUT_MESSAGE, 1, "x"));
    }

    @Test
    public void sendsOnLimitOrForceAndHoldsTheLowerBoundsOfTimeAndLimit() throws Exception {
        // The very first run sends even a single message.
        fill(1);
        worker.run();
        assertEquals(1, batches);

        fill(9);
        worker.run();
        assertEquals("9 stays below the limit of at least 10", 1, batches);
        fill(10);
        worker.run();
        assertEquals(2, batches);

        // Back to one message, now forced: force sends however far below the limit the queue is.
        queue.subList(1, queue.size()).clear();
        queue.getFirst().isForce = true;
        worker.run();
        assertEquals(3, batches);
        queue.getFirst().isForce = false;

        // After 2.1 s, one unforced message is still not sent.
        Thread.sleep(2100);
        worker.run();
        assertEquals("2 s stays below the time of at least 5 s", 3, batches);
    }
}
