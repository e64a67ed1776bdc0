/*
 * The export form's tree entries with their selected flags, kept as JSON in the page cache under
 * the given key. Entries keep the source tree's order, parents before children.
 */
package kd.bos.kingscript.vscode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IPageCache;

public class CacheTreeManager {

    private final String cacheKey;
    private final IPageCache pageCache;
    /**
     * Keyed by id in insertion order, which getSelectedTreeNode relies on so that each parent is
     * built before its children.
     */
    private final Map<String, CacheTree> trees = new LinkedHashMap<>();

    public CacheTreeManager(String cacheKey, IPageCache pageCache) {
        this.cacheKey = cacheKey;
        this.pageCache = pageCache;
        // Reads the list that initCacheTreeManager or save last wrote; when this yields null, the
        // map stays empty.
        CacheTree[] cached = SerializationUtils.fromJsonString(pageCache.get(cacheKey), CacheTree[].class);
        if (cached != null) {
            for (CacheTree tree : cached) {
                trees.put(tree.getId(), tree);
            }
        }
    }

    /**
     * Flattens the tree depth-first, parents before children, with every selected flag false. It
     * writes only to the page cache, so a manager built earlier does not see the new tree.
     */
    public static void initCacheTreeManager(String cacheKey, IPageCache pageCache, TreeNode root) {
        List<CacheTree> list = new ArrayList<>();
        if (root != null) {
            collect(root, list);
        }
        pageCache.put(cacheKey, SerializationUtils.toJsonString(list));
    }

    private static void collect(TreeNode node, List<CacheTree> list) {
        list.add(new CacheTree(node));
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                collect(child, list);
            }
        }
    }

    /**
     * The selected entries under a new root; null when the cache holds no tree.
     */
    public TreeNode getSelectedTreeNode(String rootId, String rootText) {
        if (trees.isEmpty()) {
            return null;
        }
        TreeNode root = new TreeNode("", rootId, rootText);
        root.setIsOpened(true);
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        nodes.put(rootId, root);
        for (CacheTree tree : getSelectedList()) {
            // An entry whose parent was not selected finds no parent here and is skipped, and so
            // are its descendants. For example, a selected app under an unselected cloud is left
            // out.
            TreeNode parent = nodes.get(tree.getParentId());
            // An entry with the root's id is not added under itself.
            if (parent != null && !rootId.equals(tree.getId())) {
                TreeNode node = tree.toTreeNode();
                parent.addChild(node);
                nodes.put(tree.getId(), node);
            }
        }
        return root;
    }

    public CacheTree get(String id) {
        CacheTree tree = trees.get(id);
        if (tree != null) {
            // exists is true when any selected entry names this id as its parent; each call scans
            // every entry.
            tree.setExists(trees.values().stream().anyMatch(x -> x.isSelected() && id.equals(x.getParentId())));
        }
        return tree;
    }

    public List<CacheTree> getSelectedList() {
        return trees.values().stream().filter(CacheTree::isSelected).collect(Collectors.toList());
    }

    /**
     * Flags changed on entries from get or getSelectedList reach the page cache only when save
     * runs.
     */
    public void save() {
        pageCache.put(cacheKey, SerializationUtils.toJsonString(new ArrayList<>(trees.values())));
    }
}
