/*
 * Keeps a copy of one tree node with its selected flag, as an element of the JSON list that
 * CacheTreeManager stores in the page cache. toTreeNode rebuilds a node without children, and
 * CacheTreeManager links the nodes again by parent id.
 */
package kd.bos.kingscript.vscode;

import kd.bos.entity.tree.TreeNode;

/**
 * One node of the export form's source tree, with its selected flag. exists is set by
 * CacheTreeManager.get: the node still holds selected children.
 */
public class CacheTree {

    private String id;
    private String parentid;
    private String text;
    private Object data;
    private boolean selected;
    /**
     * Set only by CacheTreeManager.get, so it holds the answer of the last such call for this
     * entry.
     */
    private transient boolean exists;

    CacheTree(TreeNode node) {
        this.id = node.getId();
        this.parentid = node.getParentid();
        this.text = node.getText();
        this.data = node.getData();
    }

    public boolean isExists() {
        return exists;
    }

    void setExists(boolean exists) {
        this.exists = exists;
    }

    boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Object getData() {
        return data;
    }

    public String getParentId() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    /**
     * Looks up a field by name; an unknown key gives null rather than an error.
     */
    public Object get(String key) {
        switch (key) {
            case "id":
                return id;
            case "parentid":
                return parentid;
            case "text":
                return text;
            case "data":
                return data;
            default:
                return null;
        }
    }

    public TreeNode toTreeNode() {
        TreeNode node = new TreeNode(parentid, id, text);
        node.setData(data);
        return node;
    }
}
