/*
 * Copies a TreeNode recursively into a small bean of id, text, data and children. When followed
 * app ids are given, it prunes unfollowed apps and emptied clouds.
 */
package kd.bos.kingscript.openapi.development.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;

/**
 * A light copy of a cloud/app TreeNode for API results. With followed app ids, only those apps
 * and the clouds that hold them stay.
 */
public class SimpleScriptTreeNode {

    private String id;
    private String text;
    private Object data;
    private List<SimpleScriptTreeNode> children = new ArrayList<>();

    public static SimpleScriptTreeNode convertFromTreeNode(TreeNode treeNode, Set<String> followAppIds) {
        SimpleScriptTreeNode node = new SimpleScriptTreeNode();
        node.id = treeNode.getId();
        node.text = treeNode.getText();
        node.data = treeNode.getData();
        // A null or empty set keeps the whole tree.
        boolean follow = followAppIds != null && !followAppIds.isEmpty();
        if (treeNode.getChildren() != null) {
            for (TreeNode child : treeNode.getChildren()) {
                // Nodes whose data is "app" and whose id is not followed are dropped before any
                // recursion.
                if (follow && "app".equals(child.getData()) && !followAppIds.contains(child.getId())) {
                    continue;
                }
                SimpleScriptTreeNode childNode = convertFromTreeNode(child, followAppIds);
                // A cloud left with no children is dropped. For example, following only a2 keeps
                // just the cloud that holds a2.
                if (follow && "cloud".equals(child.getData()) && childNode.children.isEmpty()) {
                    continue;
                }
                node.children.add(childNode);
            }
        }
        return node;
    }

    public List<SimpleScriptTreeNode> getChildren() {
        return children;
    }
}
