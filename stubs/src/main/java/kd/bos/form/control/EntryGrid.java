// Stand-in for the host platform: the grid of an entry.
package kd.bos.form.control;

import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    public EntryGrid(String key) {
        super(key);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        addListener(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener(listener);
    }
}
