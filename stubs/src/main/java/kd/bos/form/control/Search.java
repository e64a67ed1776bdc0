// Stand-in for the host platform: a search box.
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    public Search(String key) {
        super(key);
    }

    public void addEnterListener(SearchEnterListener listener) {
        addListener(listener);
    }
}
