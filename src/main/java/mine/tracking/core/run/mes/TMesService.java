/*
 * Describes a service for TManager: its id, the url its batches are posted to, and the time and
 * limit values that decide when a batch is sent.
 */
package mine.tracking.core.run.mes;

/**
 * Registers, unregisters or re-points the tracking service with this id.
 */
public class TMesService extends TMes {
    public long id;
    public String url;
    public int time, limit;

    public TMesService(TMesType type, long id, String url, int time, int limit) {
        super(type);
        this.id = id;
        this.url = url;
        this.time = time;
        this.limit = limit;
    }
}
