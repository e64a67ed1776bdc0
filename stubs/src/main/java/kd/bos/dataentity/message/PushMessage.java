// Stand-in for the host platform: a message pushed to a client (range, target, content).
package kd.bos.dataentity.message;

public class PushMessage {
    private final PushMessageRange range;
    private final String target;
    private final Object content;

    public PushMessage(PushMessageRange range, String target, Object content) {
        this.range = range;
        this.target = target;
        this.content = content;
    }

    public PushMessageRange getRange() {
        return range;
    }

    public String getTarget() {
        return target;
    }

    public Object getContent() {
        return content;
    }
}
