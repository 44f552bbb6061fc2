/*
 * Runs the whole flow once against a local MockWebServer. The Callback accepts any 2xx answer and
 * always reports the network as up, and the Parser joins each message's data with a trailing
 * newline into UTF-8 bytes. Service 1 is registered, given three messages and flushed, with one
 * message in between for the unregistered id 2.
 */
package mine.tracking.core;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import mine.tracking.core.run.mes.TMesData;
import mine.tracking.core.run.mes.TMesService;
import mine.tracking.core.run.mes.TMesType;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * What an app does: hands in its Callback and Parser, registers a service, puts messages and
 * flushes. MockWebServer stands in for the tracking server. Run: mvn -q -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        MockWebServer server = new MockWebServer();
        // Only one response is queued, matching the single flushed batch this run expects.
        server.enqueue(new MockResponse());
        server.start();

        Context context = RuntimeEnvironment.getApplication();
        TManager manager = new TManager(context, new TManager.Callback() {
            @Override
            public boolean handleResponse(Response response) {
                return response.isSuccessful();
            }

            @Override
            public void handleRequest(Request request) {
                System.out.println("App: sent " + request);
            }

            @Override
            public boolean isNetworkConnected() {
                return true;
            }
        });
        manager.setParser(mes -> {
            StringBuilder body = new StringBuilder();
            for (TMesData item : mes) body.append(item.data).append('\n');
            return body.toString().getBytes(StandardCharsets.UTF_8);
        });

        // Arguments are type, service id, url, time 10 and limit 20; only id 1 is ever registered,
        // so the message for id 2 has no service.
        manager.action(new TMesService(TMesType.REGISTER_SERVICE, 1, server.url("/track").toString(), 10, 20));
        manager.action(new TMesData(TMesType.PUT_MESSAGE, 1, "open screen=home"));
        manager.action(new TMesData(TMesType.PUT_MESSAGE, 1, "click button=buy"));
        manager.action(new TMesData(TMesType.PUT_MESSAGE, 2, "never registered"));
        manager.action(new TMesData(TMesType.PUT_MESSAGE, 1, "close screen=home"));
        // The flush carries no data; it asks service 1 to send what it holds now instead of
        // waiting for its time or limit.
        manager.action(new TMesData(TMesType.FLUSH_MESSAGE, 1, null));

        // The flushed batch should arrive within 5 s; this prints its request line, content type
        // and body.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        System.out.println("Server received " + request.getRequestLine() + " (" + request.getHeader("Content-Type") + "):");
        System.out.print(request.getBody().readUtf8());
        // Gives the background work time to finish with the response before the server shuts down.
        Thread.sleep(300);
        server.shutdown();
    }
}
