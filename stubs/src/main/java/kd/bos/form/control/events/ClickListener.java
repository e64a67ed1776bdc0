// Stand-in for the host platform: receives clicks on buttons (the source is the control).
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
    void click(EventObject evt);
}
