// Stand-in for the host platform: the client calls back after a delay the page asked for.
package kd.bos.form.events;

import java.util.EventObject;

public class ClientCallBackEvent extends EventObject {
    public ClientCallBackEvent(Object source) {
        super(source);
    }
}
