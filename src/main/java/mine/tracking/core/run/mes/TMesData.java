/*
 * Carries a service id and payload on the way in; read back by MsgDAO.getMsg, id holds the row id
 * instead.
 */
package mine.tracking.core.run.mes;

/**
 * A tracking message for the service with this id, or a flush or remove for that service.
 */
public class TMesData extends TMes {
    public long id;
    public String data;
    public boolean isForce;
    public int retryCount;

    public TMesData(TMesType type, long id, String data) {
        super(type);
        this.id = id;
        this.data = data;
    }
}
