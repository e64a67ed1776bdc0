/*
 * Builds the business-app tree of the script console: root -> clouds -> apps. Extension apps get
 * no node of their own; appExtIds maps every app node id to the ids of the apps that extend it.
 * It is a plain bean, so it survives the page cache's JSON round trip.
 */
package kd.bos.kingscript.console.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class KingScriptTreeViewHelper {

    private TreeNode rootNode;
    private Map<String, List<String>> appExtIds = new HashMap<>(16);
    private boolean runtime;

    public TreeNode buildTree() {
        DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id, masterid", new QFilter[0]);
        appExtIds = new HashMap<>(16);
        List<String> masterIds = new ArrayList<>(apps.length);
        for (DynamicObject app : apps) {
            if (StringUtils.isBlank(app.getString("masterid"))) {
                masterIds.add(app.getString("id"));
                appExtIds.computeIfAbsent(app.getString("id"), k -> new ArrayList<>());
            } else {
                appExtIds.computeIfAbsent(app.getString("masterid"), k -> new ArrayList<>()).add(app.getString("id"));
            }
        }
        rootNode = (TreeNode) BizAppServiceHelp.getSubsysTree(null, masterIds.toArray(new String[0]), null, "app",
                false, true, true);
        // Without any app the tree is only its root.
        if (rootNode == null) {
            rootNode = new TreeNode("", "rootNode", "");
        }
        return rootNode;
    }

    public TreeNode getRootNode() {
        return rootNode;
    }

    public Map<String, List<String>> getAppExtIds() {
        return appExtIds;
    }

    public void setRuntime(boolean runtime) {
        this.runtime = runtime;
    }
}
