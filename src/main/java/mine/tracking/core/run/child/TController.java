package mine.tracking.core.run.child;

import java.util.LinkedList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import mine.tracking.core.db.DatabaseHelper;
import mine.tracking.core.db.MsgDAO;
import mine.tracking.core.run.mes.TMesData;

import okhttp3.Request;
import okhttp3.Response;

/**
 * There is one controller per service id. It owns a single-thread scheduler, the in-memory queue
 * and the database rows tagged with the id as a string. The queue is used only under this
 * controller's lock, as the app's thread and the scheduler both change it.
 */
public class TController implements TWorker.IWorker {
    public ScheduledExecutorService scheduler;
    private LinkedList<TMesData> msgTransfers;
    private MsgDAO msgDAO;
    private long id;
    private TWorker worker;
    private TControllerCallback callback;

    private int maxRetryCount = 1;

    public TController(DatabaseHelper dbHelper, Parser parser, long id, String url, int time, int limit, TControllerCallback callback) {
        this.id = id;
        this.worker = new TWorker(this, parser, url, time, limit);
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        // The worker first runs after 1 s and then every 1 s, always on the scheduler thread.
        this.scheduler.scheduleAtFixedRate(worker, 1, 1, TimeUnit.SECONDS);
        this.msgDAO = new MsgDAO(dbHelper);
        this.callback = callback;

        // Reloads messages stored earlier for this id. A null result becomes an empty queue, and a
        // non-empty one is flushed at once.
        this.msgTransfers = this.msgDAO.getMsg(id + "");
        if (this.msgTransfers == null) {
            this.msgTransfers = new LinkedList<TMesData>();
        }
        if (this.msgTransfers.size() > 0) {
            flush();
        }
    }

    public void setUrl(String url) {
        this.msgDAO.updateUrl(url, id + "");
        this.worker.setUrl(url);
    }

    public synchronized void add(TMesData item) {
        // After the insert, item.id holds the value insert returned, replacing the service id the
        // message arrived with.
        item.id = this.msgDAO.insert(item, this.worker.getUrl(), id + "");
        this.msgTransfers.add(item);
    }

    /**
     * Delegates with no id or list. The in-memory queue is left unchanged.
     */
    public boolean remove() {
        return this.msgDAO.remove();
    }

    public void flush() {
        // The flag makes this extra run send at once, ignoring time and count.
        this.worker.setFlush();
        this.scheduler.execute(this.worker);
    }

    @Override
    public synchronized int getMsgCount() {
        return this.msgTransfers.size();
    }

    @Override
    public synchronized boolean hasForce() {
        boolean hasForce = false;
        if (this.msgTransfers.size() > 0) {
            for (int i = 0; i < this.msgTransfers.size(); i++) {
                if (this.msgTransfers.get(i).isForce) {
                    hasForce = true;
                    break;
                }
            }
        }

        return hasForce;
    }

    @Override
    public synchronized LinkedList<TMesData> getData() {
        // Returns a copy of the queue: the batch that is sent and handed back to success() or
        // failed() is what the queue held now, and what is put meanwhile waits for the next one.
        return new LinkedList<TMesData>(this.msgTransfers);
    }

    @Override
    public synchronized void success(LinkedList<TMesData> data) {
        // Sent items are marked status 2 and dropped from the queue.
        this.msgDAO.updateStatus(data, 2);
        this.msgTransfers.removeAll(data);
    }

    @Override
    public synchronized void failed(LinkedList<TMesData> mes) {
        // When offline, nothing changes, so the batch is sent again later. Only the first
        // message's retryCount is checked. For example, with maxRetryCount 3 and retryCount 3, the
        // whole batch is deleted. Below the limit, it is marked status 3.
        if(isNetworkConnected()) {
            if (!mes.isEmpty() && mes.get(0).retryCount >= maxRetryCount) {
                this.msgDAO.remove(mes);
                this.msgTransfers.removeAll(mes);
            } else {
                this.msgDAO.updateStatus(mes, 3);
            }
        }
    }

    @Override
    public boolean handleResponse(Response response) {
        if(callback != null) return callback.handleResponse(response);
        return false;
    }

    @Override
    public boolean isNetworkConnected() {
        if(callback != null) return callback.isNetworkConnected();
        return false;
    }

    @Override
    public void handleRequest(Request request) {
        if(callback != null) callback.handleRequest(request);
    }

    public void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }

    public interface TControllerCallback {
        boolean handleResponse(Response response);
        void handleRequest(Request request);
        boolean isNetworkConnected();
    }
}
