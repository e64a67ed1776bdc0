// Stand-in for the host platform: the client state of a tree view (its selected nodes).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TreeState {
    private List<Map<String, Object>> selectedNodes = new ArrayList<>();

    // Each node as a map with id, parentid and text.
    public List<Map<String, Object>> getSelectedNodes() {
        return selectedNodes;
    }

    public void setSelectedNodes(List<Map<String, Object>> selectedNodes) {
        this.selectedNodes = selectedNodes;
    }
}
