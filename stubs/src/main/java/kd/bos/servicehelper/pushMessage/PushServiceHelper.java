// Stand-in for the host platform: pushes messages to clients by appending them to an outbox.
package kd.bos.servicehelper.pushMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.message.PushMessage;

public class PushServiceHelper {
    private static final List<PushMessage> OUTBOX = new CopyOnWriteArrayList<>();

    public static void push(PushMessage message) {
        OUTBOX.add(message);
    }

    // Every message pushed so far, oldest first (tests read and clear it).
    public static List<PushMessage> getOutbox() {
        return OUTBOX;
    }
}
