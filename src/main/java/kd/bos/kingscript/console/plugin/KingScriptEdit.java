/*
 * Drives the script management page: a business-app tree, a grid of script plugins, a search box
 * and a toolbar. When new data is created it loads all scripts once, stores them as JSON in the
 * page cache under "paths" and shows them all. After binding, it builds the app tree and stores
 * the tree helper as JSON under "nodes". Tree clicks and searches then filter that cached list in
 * memory and rebuild the grid through refreshEntryGrid; tree clicks also remember the selected
 * node under "currnode". A grid hyperlink opens the monitor bill for the clicked script and
 * creates its monitor record on first use.
 */
package kd.bos.kingscript.console.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.kingscript.KingScriptPluginType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kingscript.console.monitor.ScriptMonitorManager;
import kd.bos.kingscript.console.monitor.ScriptPlugin;
import kd.bos.list.ListShowParameter;

/**
 * @Description 脚本管理界面效果实现
 */
public class KingScriptEdit extends AbstractFormPlugin implements TreeNodeClickListener,
        RowClickEventListener, SearchEnterListener, HyperLinkClickListener {
    /**
     * Resource project name passed to ResManager for this page's localized strings.
     */
    private static final String BOS_PROJECTNAME = "bos-kingscript-console";
    private static final String KEY_TREEVIEW = "treeviewap";
    private static final String KEY_ENTRY_ENTITY = "entryentity";
    private static final String KEY_SEARCH_PATH = "searchscript";
    /**
     * Page cache values are strings, so the tree helper and the script list are stored under these
     * keys as JSON.
     */
    private static final String CACHEID_TREE_NODES = "nodes";
    private static final String CACHEID_CURR_NODE = "currnode";
    private static final String CACHEID_CONVERT_PATHS = "paths";
    /**
     * In-memory copy of the script list for this plugin instance. While it is null, getScriptCache
     * rebuilds it from the page cache.
     */
    private List<ScriptPlugin> scriptPlugins;

    @Override
    public void initialize() {
        // Registers this plugin as listener for tree clicks, the main toolbar, grid row and
        // hyperlink clicks, and search Enter, so the handlers below receive those events.
        super.initialize();
        //容器绑定树结点点击事件
        TreeView tView = (TreeView) this.getControl(KEY_TREEVIEW);
        tView.addTreeNodeClickListener(this);
        addItemClickListeners("tbar_main");
        EntryGrid grid = this.getView().getControl(KEY_ENTRY_ENTITY);
        grid.addRowClickListener(this);
        grid.addHyperClickListener(this);
        Search search = this.getControl(KEY_SEARCH_PATH);
        search.addEnterListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Toolbar button that opens the kingscript_level_control list in a new main tab without a
        // title.
        if ("level_control".equals(itemKey)) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("kingscript_level_control");
            showParameter.setShowTitle(false);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void search(SearchEnterEvent e) {
        Search search = (Search) e.getSource();
        // Only the searchscript box triggers filtering; Enter in any other Search control is
        // ignored.
        if (StringUtils.equals(KEY_SEARCH_PATH, search.getKey())) {
            String searchText = e.getText();
            doSearchByBill(searchText);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        // The grid row's scriptnumber links back to the cached script. If two scripts share a
        // number, the first one in cache order wins.
        String scriptnumber = (String) this.getModel().getValue("scriptnumber", rowIndex);
        Optional<ScriptPlugin> pluginOptional = getScriptCache().stream()
                .filter(x -> x.getScriptNumber().equals(scriptnumber)).findFirst();
        // With no match, for example when the cached list is empty, an error is shown and nothing
        // opens.
        if (!pluginOptional.isPresent()) {
            this.getView().showErrorNotification(ResManager.loadKDString("数据错误, 未找到该脚本信息",
                    "KingScriptEdit_0", BOS_PROJECTNAME, new Object[0]));
            return;
        }
        String scriptId = pluginOptional.get().getScriptId();
        Optional<ScriptMonitorManager> monitorOptional = ScriptMonitorManager.load(scriptId);
        // Reuses the monitor record for this script id when load finds one; otherwise add is
        // called. The first click on a script creates its record, and later clicks open that same
        // record.
        ScriptMonitorManager scriptMonitorManager = monitorOptional.orElseGet(() -> ScriptMonitorManager.add(scriptId));
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("kingscript_monitor");
        // The opened kingscript_monitor bill is keyed by the monitor's id, not by the script id.
        showParameter.setPkId(scriptMonitorManager.getId());
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // buildTreeNodes also writes the tree helper to the page cache, and doSearchByNodeId reads
        // it back for any non-blank node id.
        TreeNode rootNode = this.buildTreeNodes();
        TreeView tView = (TreeView) this.getControl("treeviewap");
        tView.addNode(rootNode);
        tView.focusNode(rootNode);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<ComboItem> comboItems = new ArrayList<>(16);
        // Fills the scripttype combo from every KingScriptPluginType, showing its display name and
        // storing its value, so the type codes set per row are shown as names.
        for (KingScriptPluginType type : KingScriptPluginType.values()) {
            comboItems.add(new ComboItem(new LocaleString(type.getDisplayName()), type.getValue()));
        }
        ComboEdit typeCombo = (ComboEdit) this.getControl("scripttype");
        typeCombo.setComboItems(comboItems);

        List<ScriptPlugin> allScript = ScriptPlugin.loadAllScript();
        this.putScriptCache(allScript);
        // A blank node id shows every script without reading the tree cache, so this first fill
        // does not depend on buildTreeNodes having run.
        this.doSearchByNodeId(allScript, "");
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String newNodeId = (String) e.getNodeId();
        // The last node id handled here. It is null before any click, so the first click always
        // filters.
        String currNodeId = this.getPageCache().get(CACHEID_CURR_NODE);
        //如果点击的是同一个结点，则不作处理，直接返回
        if (newNodeId.equals(currNodeId)) {
            return;
        }
        //根据新结点，获取数据
        List<ScriptPlugin> scriptPlugins = getScriptCache();
        // Filters the cached list rather than querying again, so the list changes only when
        // afterCreateNewData loads it anew.
        this.doSearchByNodeId(scriptPlugins, newNodeId);
        //设置当前点击的结点
        this.getPageCache().put(CACHEID_CURR_NODE, newNodeId);
    }

    /**
     * 生成树容器的树
     *
     * @return TreeNode 树的根节点
     */
    private TreeNode buildTreeNodes() {
        // The helper runs in runtime mode to build the tree. The returned root is then forced to
        // id "0", given a localized label and opened, and doSearchByNodeId compares node ids
        // against this root id.
        KingScriptTreeViewHelper bizAppTreeBuilder = new KingScriptTreeViewHelper();
        bizAppTreeBuilder.setRuntime(true);
        TreeNode root = bizAppTreeBuilder.buildTree();
        root.setId("0");
        root.setText(ResManager.loadKDString("业务云", "BizAppTreeBuilder_0",
                BOS_PROJECTNAME, new Object[0]));
        root.setParentid("");
        root.setIsOpened(true);
        //将树存入缓存
        String json = SerializationUtils.toJsonString(bizAppTreeBuilder);
        this.getPageCache().put(CACHEID_TREE_NODES, json);
        return root;
    }

    /**
     * 将脚本数据存入页面缓存
     *
     * @param scripts 存入缓存的数据
     */
    private void putScriptCache(List<ScriptPlugin> scripts) {
        String pathsJsonString = SerializationUtils.toJsonString(scripts);
        this.getPageCache().put(CACHEID_CONVERT_PATHS, pathsJsonString);
        // Keeps the field and the page cache in step so getScriptCache can use either one.
        scriptPlugins = scripts;
    }

    /**
     * 获取脚本数据缓存
     */
    private List<ScriptPlugin> getScriptCache() {
        // The field wins when set. Otherwise the list is rebuilt from the "paths" JSON, and a
        // blank or missing entry gives an empty list, so every filter then shows an empty grid.
        if (scriptPlugins != null) {
            return scriptPlugins;
        }
        String pathsJsonString = this.getPageCache().get(CACHEID_CONVERT_PATHS);
        if (StringUtils.isBlank(pathsJsonString)) {
            scriptPlugins = new ArrayList<>();
        } else {
            scriptPlugins = SerializationUtils.fromJsonStringToList(pathsJsonString, ScriptPlugin.class);
        }
        return scriptPlugins;
    }

    /**
     * 根据新点击的结点 重新绑定数据
     */
    private void doSearchByNodeId(List<ScriptPlugin> scriptPlugins, String nodedId) {
        List<ScriptPlugin> myScriptPlugins = new ArrayList<>();
        if (StringUtils.isBlank(nodedId)) {
            myScriptPlugins.addAll(scriptPlugins);
        } else {
            String rootNodeJson = this.getPageCache().get(CACHEID_TREE_NODES);
            KingScriptTreeViewHelper bizAppTreeBuilder = SerializationUtils.fromJsonString(rootNodeJson,
                    KingScriptTreeViewHelper.class);
            TreeNode rootNode = bizAppTreeBuilder.getRootNode();
            // Any non-root node filters by app ids. Root id "0", like a blank id, shows the full
            // list in the else branch below.
            if (!rootNode.getId().equals(nodedId)) {
                //根节点的直接子节点为云节点,否则视为APP节点
                TreeNode cloudNode = null;
                // Only direct children of the root are checked. An id found there is treated as a
                // cloud, and any other id as an app.
                for (TreeNode node : rootNode.getChildren()) {
                    if (node.getId().equals(nodedId)) {
                        cloudNode = node;
                        break;
                    }
                }
                Set<String> bizAppIds = new HashSet<>();
                // Example: a cloud with apps A and B, where A has extension app A1, gives {A, A1,
                // B} plus B's extension ids. The cloud's own id is not added.
                if (cloudNode != null) {//云节点,则获取该云下的所有业务APPID
                    if (cloudNode.getChildren() != null) {
                        for (TreeNode bizAppNode : cloudNode.getChildren()) {
                            bizAppIds.add(bizAppNode.getId());
                            bizAppIds.addAll(bizAppTreeBuilder.getAppExtIds().get(bizAppNode.getId()));
                        }
                    }
                } else {
                    //APP节点,追加该APP及其扩展APP的ID
                    bizAppIds.add(nodedId);
                    // An app node adds its own id and its extension ids, so scripts of extending
                    // apps also appear under the base app.
                    bizAppIds.addAll(bizAppTreeBuilder.getAppExtIds().get(nodedId));
                }
                for (ScriptPlugin scriptPlugin : scriptPlugins) {
                    // Only the script's bizappId is compared with the collected ids.
                    if (bizAppIds.contains(scriptPlugin.getBizappId())) {
                        myScriptPlugins.add(scriptPlugin);
                    }
                }
            }
            //根节点,则直接返回全部数据
            else {
                myScriptPlugins.addAll(scriptPlugins);
            }
        }
        this.refreshEntryGrid(myScriptPlugins);
    }

    /**
     * 刷新脚本列表展示数据
     */
    private void refreshEntryGrid(List<ScriptPlugin> scriptPlugins) {
        this.getModel().getDataEntity(true);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
        // Clearing first makes every call replace the grid. An empty list leaves it empty, and
        // updateView below still refreshes it.
        rows.clear();
        //重新绑定脚本列表数据
        if (!scriptPlugins.isEmpty()) {
            this.getModel().beginInit();
            // Rows are created in one batch and then filled by index seq, so row i shows the i-th
            // script in list order.
            this.getModel().batchCreateNewEntryRow(KEY_ENTRY_ENTITY, scriptPlugins.size());
            int seq = 0;
            for (ScriptPlugin scriptPlugin : scriptPlugins) {
                this.getModel().setValue("scriptmodule", scriptPlugin.getScriptModule(), seq);
                this.getModel().setValue("scriptnumber", scriptPlugin.getScriptNumber(), seq);
                this.getModel().setValue("scriptname", scriptPlugin.getScriptName(), seq);
                this.getModel().setValue("scripttype", scriptPlugin.getScripttype(), seq);
                this.getModel().setValue("creater", scriptPlugin.getCreater(), seq);
                this.getModel().setValue("createdate", scriptPlugin.getCreateTime(), seq);
                this.getModel().setValue("modifier", scriptPlugin.getModifier(), seq);
                this.getModel().setValue("modifydate", scriptPlugin.getModifyTime(), seq);
                seq++;
            }
            this.getModel().endInit();
        }
        this.getView().updateView(KEY_ENTRY_ENTITY);
    }

    /**
     * 根据搜索内容过滤脚本列表
     */
    private void doSearchByBill(String searchText) {
        List<ScriptPlugin> scriptPlugins = this.getScriptCache();
        List<ScriptPlugin> myScriptPlugins = new ArrayList<>();
        //匹配脚本编码或名称
        if (StringUtils.isBlank(searchText)) {
            myScriptPlugins.addAll(scriptPlugins);
        } else {
            for (ScriptPlugin scriptPlugin : scriptPlugins) {
                // Keeps scripts whose number or name contains the text, case-sensitively: "abc"
                // matches number "xabcx" but not "ABC". A blank search shows all.
                if (this.checkPathSourceAndTarget(scriptPlugin, searchText)) {
                    myScriptPlugins.add(scriptPlugin);
                }
            }
        }
        this.refreshEntryGrid(myScriptPlugins);
    }

    /**
     * 判断脚本编码或名称是否包含搜索内容
     */
    private boolean checkPathSourceAndTarget(ScriptPlugin scriptPlugin, String searchText) {
        // A blank number or name is skipped, so a script with neither never matches a non-blank
        // search.
        return (StringUtils.isNotBlank(scriptPlugin.getScriptNumber()) && scriptPlugin.getScriptNumber().contains(searchText))
                || (StringUtils.isNotBlank(scriptPlugin.getScriptName()) && scriptPlugin.getScriptName().contains(searchText));
    }
}
