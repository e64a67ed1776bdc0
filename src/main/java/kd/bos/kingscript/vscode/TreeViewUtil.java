/*
 * Rewrites the text of cloud and app nodes in a tree to their stored name, optionally followed by
 * the number in parentheses. The tree is flattened into an id-to-node map, and the ids are split
 * by node data "cloud" or "app". The matching records are then loaded from bos_devportal_bizcloud
 * and bos_devportal_bizapp.
 */
package kd.bos.kingscript.vscode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

public class TreeViewUtil {
	public static void convertTreeNodeTextWithNumber(TreeNode treeNode) {
		// The one-argument form always appends the number.
		convertTreeNodeTextWithNumber(treeNode, Boolean.TRUE);
	}

	static void convertTreeNodeTextWithNumber(TreeNode treeNode, Boolean showNum) {
		Map<String, TreeNode> treeNodeMap = new HashMap<>(16);
		fillTreeToMap(treeNodeMap, treeNode);

		// data=cloud 业务云
		// data=app 应用
		Object[] idCloud = new Object[treeNodeMap.size()];
		// Both arrays are sized to all nodes and trimmed to the counts i and k; with 10 nodes, 2
		// clouds and 5 apps the arrays become 2 and 5 long.
		Object[] idApp = new Object[treeNodeMap.size()];
		int i = 0;
		int k = 0;
		for (Map.Entry<String, TreeNode> kv : treeNodeMap.entrySet()) {
			Object data = kv.getValue().getData();
			if ("cloud".equals(data)) {
				idCloud[i++] = kv.getKey();
			} else if ("app".equals(data)) {
				idApp[k++] = kv.getKey();
			}
		}
		// 处理业务云
		fillNameWithNumber(treeNodeMap, Arrays.copyOf(idCloud, i), "bos_devportal_bizcloud", showNum);
		// 处理应用
		fillNameWithNumber(treeNodeMap, Arrays.copyOf(idApp, k), "bos_devportal_bizapp", showNum);
	}

	private static void fillTreeToMap(Map<String, TreeNode> treeNodeMap, TreeNode treeNode) {
		// A repeated id replaces the earlier node in the map.
		treeNodeMap.put(treeNode.getId(), treeNode);
		// 子节点
		List<TreeNode> children = treeNode.getChildren();
		if (children != null) {
			for (TreeNode child : children) {
				fillTreeToMap(treeNodeMap, child);
			}
		}
	}

	private static void fillNameWithNumber(Map<String, TreeNode> treeNodeMap, Object[] ids, String formId, Boolean showNum) {
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
		Map<Object, DynamicObject> mapData = BusinessDataReader.loadFromCache(ids, entityType);
		// For example, "Finance" with number "fi" becomes "Finance(fi)". A node without a loaded
		// record keeps its text.
		for (Map.Entry<String, TreeNode> kv : treeNodeMap.entrySet()) {
			DynamicObject data = mapData.get(kv.getKey());
			if (data != null) {
				if (showNum) {
					kv.getValue().setText(data.getString("name") + "(" + data.getString("number") + ")");
				} else {
					kv.getValue().setText(data.getString("name"));
				}
			}
		}
	}

}
