// Stand-in for the host platform: a tree view that keeps the nodes the page shows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();

    public TreeView(String key) {
        super(key);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        addListener(listener);
    }

    // A node goes under the shown node its parentid names, else to the top; an id already shown is skipped.
    public void addNode(TreeNode node) {
        if (node == null || getNode(node.getId()) != null) {
            return;
        }
        TreeNode parent = node.getParentid() == null ? null : getNode(node.getParentid());
        if (parent != null) {
            parent.addChild(node);
        } else {
            nodes.add(node);
        }
    }

    public void addNodes(List<TreeNode> list) {
        list.forEach(this::addNode);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void deleteNodes(List<String> ids) {
        delete(nodes, ids);
    }

    private static void delete(List<TreeNode> list, List<String> ids) {
        list.removeIf(n -> ids.contains(n.getId()));
        list.stream().filter(n -> n.getChildren() != null).forEach(n -> delete(n.getChildren(), ids));
    }

    public void checkNodes(List<TreeNode> list) {
    }

    public void focusNode(TreeNode node) {
    }

    public void setMulti(boolean multi) {
    }

    public TreeState getTreeState() {
        return treeState;
    }

    // Read by tests: the top nodes (with their children), a node by id anywhere.
    public List<TreeNode> getNodes() {
        return nodes;
    }

    public TreeNode getNode(String id) {
        return find(nodes, id);
    }

    private static TreeNode find(List<TreeNode> list, String id) {
        for (TreeNode n : list) {
            TreeNode hit = id.equals(n.getId()) ? n : n.getChildren() == null ? null : find(n.getChildren(), id);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }
}
