// Stand-in for the host platform: receives grid row clicks (no row event is used).
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
