/*
 * Called once per batch with the messages about to be posted; its answer becomes the request body.
 */
package mine.tracking.core.run.child;

import java.util.LinkedList;

import mine.tracking.core.run.mes.TMesData;

/**
 * Handed in by the app: turns a batch into the body that is posted. Only a byte[] is sent.
 */
public interface Parser {
    Object parseData(LinkedList<TMesData> mes);
}
