// Stand-in for the host platform: app ids and the cloud/app tree of the dev portal.
package kd.bos.servicehelper.devportal;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BizAppServiceHelp {
    private static final String ROOT = "rootNode";

    public static String getAppIdByAppNumber(String number) {
        return AppReader.getAppIdByNumber(number);
    }

    /**
     * Root "rootNode" -> cloud nodes (data "cloud") -> app nodes (data "app") for the given app ids,
     * in the order given; null when none of them is a stored app. Apps without a cloud are left out.
     */
    public static TreeNode getSubsysTree(Object bizUnit, String[] appIds, Object filter, String type,
                                         boolean b1, boolean b2, boolean b3) {
        if (appIds == null || appIds.length == 0) {
            return null;
        }
        Map<String, DynamicObject> apps = new LinkedHashMap<>();
        BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp",
                new QFilter("id", "in", Arrays.asList(appIds)).toArray())
                .forEach((k, v) -> apps.put(String.valueOf(k), v));
        Map<String, TreeNode> clouds = new LinkedHashMap<>();
        for (String appId : appIds) {
            DynamicObject app = apps.remove(appId);
            DynamicObject ref = app == null ? null : app.getDynamicObject("bizcloud");
            if (ref == null) {
                continue;
            }
            String cloudId = String.valueOf(ref.getPkValue());
            TreeNode cloud = clouds.computeIfAbsent(cloudId, id -> {
                DynamicObject row = BusinessDataServiceHelper.loadSingle("bos_devportal_bizcloud",
                        new QFilter("id", "=", id).toArray());
                return new TreeNode(ROOT, id, row == null ? id : row.getString("name"), "cloud");
            });
            cloud.addChild(new TreeNode(cloudId, appId, app.getString("name"), "app"));
        }
        if (clouds.isEmpty()) {
            return null;
        }
        TreeNode root = new TreeNode("", ROOT, "", "root");
        root.setIsOpened(true);
        clouds.values().forEach(root::addChild);
        return root;
    }
}
