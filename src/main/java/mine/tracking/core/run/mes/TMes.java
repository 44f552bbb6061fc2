/*
 * Base of every message, carrying only the type; TMesData and TMesService add the fields each type
 * needs.
 */
package mine.tracking.core.run.mes;

/**
 * A message for TManager.action. Its type decides what TManager does with it.
 */
public class TMes {
    public TMesType type;

    public TMes(TMesType type) {
        this.type = type;
    }
}
