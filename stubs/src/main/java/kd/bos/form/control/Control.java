// Stand-in for the host platform: a control of a form page, with the listeners registered on it.
package kd.bos.form.control;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Control {
    private final String key;
    private final Set<Object> listeners = new LinkedHashSet<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    // Host side: plug-in registrations and the event dispatch that reads them.
    public void addListener(Object listener) {
        listeners.add(listener);
    }

    public <T> List<T> getListeners(Class<T> type) {
        return listeners.stream().filter(type::isInstance).map(type::cast).toList();
    }

    public void clearListeners() {
        listeners.clear();
    }
}
