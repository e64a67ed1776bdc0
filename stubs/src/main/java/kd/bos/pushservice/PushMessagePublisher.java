// Stand-in for the host platform: sends a message to web sockets (into the one push outbox).
package kd.bos.pushservice;

import java.util.List;

import kd.bos.dataentity.message.PushMessage;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;

public class PushMessagePublisher {
    public static void sendPushMessage(List<String> webSocketIds, PushMessage message) {
        PushServiceHelper.push(message);
    }
}
