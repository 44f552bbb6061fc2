/*
 * Dispatches tracking messages to per-service controllers. action sorts each message by type.
 * Service types register, unregister or re-point a TController in a map keyed by the message's id.
 * Data types are forwarded to the controller already registered under that id. A parser must be
 * set before registering, and the retry count and the host Callback are handed to each controller
 * when it is created. Rejected messages are logged and dropped rather than thrown.
 */
package mine.tracking.core;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import mine.tracking.core.db.DatabaseHelper;
import mine.tracking.core.run.child.Parser;
import mine.tracking.core.run.child.TController;
import mine.tracking.core.run.mes.TMes;
import mine.tracking.core.run.mes.TMesData;
import mine.tracking.core.run.mes.TMesService;
import mine.tracking.core.util.Logger;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Routes each TMes to the TController registered for its service id. Controllers are kept in a
 * map, keyed by that id.
 */
public class TManager {
    private final String TAG = TManager.class.getSimpleName();
    /**
     * Default for maxRetryCount; a controller's failed() drops a batch once its first message's
     * retryCount reaches this value.
     */
    public static final int DEFAULT_RETRY_COUNT = 3;

    private final Callback callback;
    private DatabaseHelper dbHelper;
    private Parser parser;

    /**
     * One controller per service id; entries are added only by REGISTER_SERVICE and removed only
     * by UNREGISTER_SERVICE.
     */
    private HashMap<Long, TController> controllers = new HashMap<>();
    private int maxRetryCount;
    private static TManager instance = null;
    /**
     * Creates the shared instance on the first call only; later calls return it and ignore their
     * context and callback. The public constructor still allows separate instances, each with its
     * own map.
     */
    public static TManager getInstance(Context context, Callback callback) {
        if(instance == null) {
            instance = new TManager(context, callback);
        }

        return instance;
    }

    public TManager(Context context, Callback callback) {
        // One helper is passed to every controller this manager creates.
        this.dbHelper = new DatabaseHelper(context);
        this.callback = callback;

        this.maxRetryCount = DEFAULT_RETRY_COUNT;
    }

    /**
     * 인터페이스 설정
     * @param parser
     */
    public void setParser(Parser parser) {
        // Must be set before REGISTER_SERVICE. Each new controller keeps the parser it was given,
        // so replacing it here does not affect controllers already registered.
        this.parser = parser;
    }

    /**
     * 전송 재시도 횟수
     * @param maxRetryCount
     */
    public void setMaxRetryCount(int maxRetryCount) {
        // Copied into a controller only when it is registered, so a new value applies only to
        // services registered afterwards.
        this.maxRetryCount = maxRetryCount;
    }

    public void disableLogger() {
        // Clears a static flag, so it affects every user of Logger, not just this manager.
        Logger.isDebug = false;
    }

    /**
     * Action
     * @param baseMes
     */
    public void action(TMes baseMes) {
        if(baseMes != null) {
            // Each branch expects a different TMes subclass, which service() and message() check,
            // logging a warning when given another.
            switch (baseMes.type) {
                case REGISTER_SERVICE:
                case UNREGISTER_SERVICE:
                case CHANGE_TRACKING_URL:
                    service(baseMes);
                    break;
                case PUT_MESSAGE:
                case FLUSH_MESSAGE:
                case REMOVE_MESSAGE:
                    message(baseMes);
                    break;
                case NONE:
                    Logger.w("Message type NODE. Set type for message.");
                    break;
                default:
                    Logger.w("Not found message type");
                    break;
            }
        } else {
            Logger.w("Null or Empty message");
        }
    }

    private void service(TMes base) {
        if (base instanceof TMesService) {
            final TMesService mes = (TMesService) base;
            final long id = mes.id;
            final String url = mes.url;

            // Ids must be positive. For all three service types the url must be non-empty, so an
            // unregister also needs a url.
            if (id > 0) {
                if (TextUtils.isEmpty(url)) {
                    Logger.w(String.format("Action[%s] : Null or Empty url", base.type.toString()));
                } else {
                    switch (mes.type) {
                        case REGISTER_SERVICE:
                            // A duplicate id keeps the existing controller, and the new url, time
                            // and limit are ignored; CHANGE_TRACKING_URL is the way to change the
                            // url.
                            if (controllers.containsKey(id)) {
                                Logger.i(String.format("Action[%s] : Already register key[%s]", base.type.toString(), url));
                            } else {
                                if(parser != null) {
                                    // The controller starts its own scheduler and reloads the
                                    // stored rows for this id, flushing them at once if there are
                                    // any.
                                    TController child = new TController(dbHelper,
                                            parser,
                                            id,
                                            url,
                                            mes.time,
                                            mes.limit,
                                            new TController.TControllerCallback() {
                                                // Without a host callback, each response counts as a
                                                // failure and the network is reported as down. The
                                                // controller's failed() then leaves batches queued
                                                // and their rows untouched.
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
                                            });
                                    child.setMaxRetryCount(maxRetryCount);
                                    controllers.put(id, child);

                                    Logger.i(String.format("Action[%s] : Register success id[%s]", base.type.toString(), id));
                                } else {
                                    Logger.i(String.format("Action[%s] : Need parser to use service[%s], use function[%s]", base.type.toString(), id, "setParser(Parser parser)"));
                                }
                            }
                            break;
                        case UNREGISTER_SERVICE:
                            // An unknown id is not checked for, and the success message is logged
                            // either way. A known one's scheduler is shut down; its unsent rows stay.
                            TController removed = controllers.remove(id);
                            if (removed != null) removed.scheduler.shutdown();
                            Logger.i(String.format("Action[%s] : Un-Register success id[%s]", base.type.toString(), id));
                            break;
                        case CHANGE_TRACKING_URL:
                            if (controllers.containsKey(id)) {
                                TController child = controllers.get(id);
                                // Updates both the stored rows for this id and the url the worker
                                // posts to next.
                                child.setUrl(url);
                                controllers.put(id, child);

                                Logger.i(String.format("Action[%s] : Change url for id[%s] success", base.type.toString(), id));
                            } else {
                                Logger.i(String.format("Action[%s] : Not found id[%s]", base.type.toString(), id));
                            }
                            break;
                    }
                }
            } else {
                Logger.w(String.format("Action[%s] : Id[%s] need greater than 0", base.type.toString(), mes.id));
            }
        } else {
            Logger.w(String.format("Action[%s] : Irregular message type. Need use message[%s]", base.type.toString(), TMesService.class.getName()));
        }
    }

    private void message(TMes base) {
        if(base instanceof TMesData) {
            TMesData mes = (TMesData) base;
            final long id = mes.id;
            if(id > 0) {
                // Data for an id that was never registered, or was already unregistered, is only
                // logged.
                if (controllers.containsKey(id)) {
                    TController child = controllers.get(id);
                    switch (mes.type) {
                        case PUT_MESSAGE:
                            // Stores the message in the database under the worker's current url,
                            // then queues it for a later send.
                            child.add(mes);
                            break;
                        case FLUSH_MESSAGE:
                            // Marks the worker to send now and runs it on the controller's
                            // scheduler, outside the one-second timer.
                            child.flush();
                            break;
                        case REMOVE_MESSAGE:
                            child.remove();
                            break;
                    }
                } else {
                    Logger.i(String.format("Action[%s] : Not found id[%s]", base.type.toString(), id));
                }
            } else {
                Logger.w(String.format("Action[%s] : Id[%s] need greater than 0", base.type.toString(), mes.id));
            }
        } else {
            Logger.w(String.format("Action[%s] : Irregular message type. Need use message[%s]", base.type.toString(), TMesData.class.getName()));
        }
    }

    /**
     * Implemented by the host. handleResponse decides whether a batch counts as sent, and
     * handleRequest receives the posted request after each response. isNetworkConnected decides
     * whether a failed batch is recorded at all.
     */
    public interface Callback {
        boolean handleResponse(Response response);
        void handleRequest(Request request);
        boolean isNetworkConnected();
    }
}
