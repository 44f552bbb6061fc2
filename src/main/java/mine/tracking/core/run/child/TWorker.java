/*
 * Decides when to post a controller's queued messages and sends them as one HTTP request. The
 * controller's scheduler calls run every second, and again on a flush. send turns the batch into
 * bytes through the parser and posts them. It then reports the batch back through IWorker as a
 * success or a failure.
 */
package mine.tracking.core.run.child;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import mine.tracking.core.run.mes.TMesData;
import mine.tracking.core.util.Logger;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class TWorker implements Runnable {
    private boolean isRunning, isFlush;
    /**
     * Set only when send ends without an exception. It starts at 0, so the first scheduled tick
     * always passes the time check.
     */
    private long last;

    private Parser parser;
    private String url;
    private int time, limit;
    private IWorker callback;

    public TWorker(IWorker callback, Parser parser, String url, int time, int limit) {
        this.callback = callback;
        this.parser = parser;
        this.url = url;
        // Clamped to at least 5 seconds and 10 messages; a time of 3, for example, becomes 5, so
        // the timer waits 5000 ms.
        this.time = time < 5 ? 5 : time;
        this.limit = limit < 10 ? 10 : limit;

        this.isRunning = false;
        this.isFlush = false;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return this.url;
    }

    public void setFlush() {
        this.isFlush = true;
    }

    @Override
    public void run() {
        if (!isRunning) {
            isRunning = true;

            // A flush sends whatever is queued, regardless of time, count or force, then clears
            // the flag.
            if (this.isFlush) {
                LinkedList<TMesData> mes = this.callback.getData();
                if (mes.size() > 0) {
                    this.send(mes);
                }
                this.isFlush = false;
            } else {
                long now = System.currentTimeMillis();
                // With time 10 and limit 10, three unforced messages last sent 4000 ms ago wait;
                // one forced message among them sends on this tick.
                boolean isSend = now - last >= time * 1000 || this.callback.getMsgCount() >= limit || this.callback.hasForce();

                if (isSend) {
                    LinkedList<TMesData> mes = this.callback.getData();
                    if (mes.size() > 0) {
                        this.send(mes);
                    }
                }
            }

            isRunning = false;
        }
    }

    public void send(LinkedList<TMesData> mes) {
        try {
            boolean success = false;

            Object obj = parser.parseData(mes);
            // Only binary payloads are sent; any other parser result counts as a failure
            if(obj instanceof byte[]) {
                byte[] data = (byte[]) obj;
                OkHttpClient client = createClient();
                Request request = new Request.Builder()
                        .url(url)
                        .post(RequestBody.create(MediaType.parse("text/plain; charset=utf-8"), data))
                        .build();

                Response response = client.newCall(request).execute();
                // Only the host's answer decides success; response.isSuccessful() is just logged.
                success = this.callback.handleResponse(response);
                this.callback.handleRequest(request);
                Logger.d(String.format("Binary Response[%s]", response.isSuccessful()));
            }

            if (success) {
                this.callback.success(mes);
            } else {
                this.callback.failed(mes);
            }
            // Skipped after an exception, so last keeps its old value and the next tick passes the
            // time check again.
            last = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
            this.callback.failed(mes);
        }
    }

    private OkHttpClient createClient() {
        // A new client is built for each send, with OkHttp's own connection retry off, so a failed
        // batch is resent only by later runs.
        return new OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
    }

    public interface IWorker {
        int getMsgCount();

        boolean hasForce();

        LinkedList<TMesData> getData();

        void success(LinkedList<TMesData> mes);

        void failed(LinkedList<TMesData> mes);

        boolean handleResponse(Response response);
        void handleRequest(Request request);
        boolean isNetworkConnected();
    }
}
