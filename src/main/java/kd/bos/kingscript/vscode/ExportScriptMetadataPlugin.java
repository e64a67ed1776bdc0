/*
 * A form plugin that lets a VS Code session pick scripts from a tree of business clouds,
 * applications and scripts, then publish their metadata. After binding, it pushes an init message
 * to VS Code. The init reply's application list becomes app ids held in the page cache, and the
 * source tree and the CacheTreeManager state are built from those ids. The add and delete buttons
 * copy nodes into or out of the selected tree and flag them in the CacheTreeManager, which is
 * saved back to the page cache. The create button publishes the flagged script nodes per app and
 * pushes the result back to VS Code.
 */
package kd.bos.kingscript.vscode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.message.PushMessage;
import kd.bos.dataentity.message.PushMessageRange;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.kingscript.openapi.development.PublishService;
import kd.bos.kingscript.openapi.development.helper.ScriptDBHelper;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.pushMessage.PushServiceHelper;
import kd.bos.util.ConfigurationUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class ExportScriptMetadataPlugin extends AbstractFormPlugin implements ClickListener, TreeNodeClickListener, IvsCodeListener, SearchEnterListener {

	private static final String BOS_KINGSCRIPT_CONSOLE = "bos-kingscript-console";

	public static final String PROJECT = "ExportMetaData";

	public static final String INIT = "init";

	public static final String ROOTNODE = "rootNode";

	public static final String TREE_CACHE = "treeCache";
	
	private static final String DCS_AUTO_GIT = "kingscript.dcs.autogit";
	/**
	 * Seeded from the JVM system property through Boolean.getBoolean. It is static, so every
	 * instance of this plugin shares it.
	 */
	private static boolean disable = Boolean.getBoolean(DCS_AUTO_GIT);
	private PublishService publishService = new PublishService();
	
	static {
		// Keeps the shared flag in step with later configuration changes without a restart.
		ConfigurationUtil.observeChange(DCS_AUTO_GIT, (key, newValue) -> {
			loadConfig(newValue);
		});
	}
	
	/**
	 * Any text other than "true" (case-insensitive) gives false. If the value's toString throws,
	 * for example on a null value, the flag keeps its current value.
	 */
	private static void loadConfig(Object value) {
		Boolean _disable = null;
		try {
			_disable = Boolean.parseBoolean(value.toString());
		} catch (Exception e) {
		}
		if(_disable != null) {
			disable = _disable;
		}
	}

	@Override
	public void registerListener(EventObject e) {
		// Both trees, the three buttons and both search boxes route their events back to this
		// plugin.
		TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
		treeView.addTreeNodeClickListener(this);
		TreeView selectedTree = (TreeView) this.getView().getControl("selectedtree");
		selectedTree.addTreeNodeClickListener(this);
		this.addClickListeners(new String[] { "create", "btnadd", "btndel"});

		Search searchsrc = (Search) this.getControl("searchsrc");
		searchsrc.addEnterListener(this);
		Search searchdist = (Search) this.getControl("searchdist");
		searchdist.addEnterListener(this);

	}

	@Override
	public void search(SearchEnterEvent evt) {
		Search search = (Search) evt.getSource();
		// The text is saved in the page cache so that a later shownum toggle can apply the same
		// filter again. The tree is rebuilt from the cached app ids rather than filtered in place,
		// so widening a search brings back nodes that an earlier search removed.
		if ("searchsrc".equalsIgnoreCase(search.getKey())) {
			String text = evt.getText();
			getPageCache().put("searchsrc_text", text);
			TreeNode cloudTreeRoot = getCloudAndAppTree(getBizAppIds());
			if (cloudTreeRoot != null) {
				filterTreeNode(cloudTreeRoot, text);
			}
			TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
			treeView.setMulti(true);
			// Clearing first makes the filtered tree replace the old one instead of being added
			// beside it.
			treeView.deleteAllNodes();
			treeView.addNode(cloudTreeRoot);
		} else if ("searchdist".equalsIgnoreCase(search.getKey())) {
			String text = evt.getText();
			getPageCache().put("searchdist_text", text);
			// The selected tree is rebuilt from the nodes flagged in the cache manager, under the
			// ROOTNODE id.
			CacheTreeManager cacheTreeManager = new CacheTreeManager(TREE_CACHE, getPageCache());
			TreeNode treeNode = cacheTreeManager.getSelectedTreeNode(ROOTNODE, ResManager.loadKDString("已选", "ExportScriptMetadataPlugin_1", BOS_KINGSCRIPT_CONSOLE, new Object[0]));
			if (treeNode != null) {
				filterTreeNode(treeNode, text);
			}
			TreeView treeView = (TreeView) this.getView().getControl("selectedtree");
			treeView.setMulti(true);
			treeView.deleteAllNodes();
			treeView.addNode(treeNode);
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		String session = (String) e.getFormShowParameter().getCustomParam("session");
		// The session comes from the form's custom parameters; without view permission the form
		// never opens.
		if (!DevPortalPermissionUtil.hasViewPermission(session)) {
			e.setCancel(true);
			e.setCancelMessage(ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "ProjectGuidPlugin_5", BOS_KINGSCRIPT_CONSOLE, new Object[0]));
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		// The trees are not loaded here. Loading waits for VS Code's INIT reply, which doAction
		// handles.
		doSendVSCode(INIT, null);
	}

	// 加载树
	private void loadTreeData(String[] bizAppIds) {

		// 全部
		TreeNode cloudTreeRoot = getCloudAndAppTree(bizAppIds);
		// The source tree lists every app with its scripts. The cache manager is seeded from this
		// same root, so later add, delete and create steps can look nodes up by id.
		TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
		treeView.setMulti(true);
		treeView.addNode(cloudTreeRoot);
		// 缓存
		CacheTreeManager.initCacheTreeManager(TREE_CACHE, getPageCache(), cloudTreeRoot);
		// 已选
		TreeNode selectedTreeRoot = renderSelectTreeRoot(null);
		// renderSelectTreeRoot(null) builds no app tree, so the selected tree starts as only its
		// placeholder root.
		TreeView selectedTreeView = (TreeView) this.getView().getControl("selectedtree");
		selectedTreeView.addNode(selectedTreeRoot);
	}

	/**
	 * @param action 触发动作标识
	 * @param propValue key value
	 */
	private void doSendVSCode(String action, Map<String, Object> propValue) {
		// The push is tagged with PROJECT and this page id, so VS Code's reply can be routed back
		// to this form's doAction. propValue is optional.
		PushContent pushContent = new PushContent();
		pushContent.setAction(action);
		pushContent.setPushClass(PROJECT);
		pushContent.setPageId(this.getView().getPageId());
		if (propValue != null) {
			pushContent.setPropVaule(propValue);
		}
		pushContent.pushMessage(this.getView());
	}

	@Override
	public void click(EventObject evt) {
		// 验证当前用户权限
		String session = (String) this.getView().getFormShowParameter().getCustomParam("session");
		// Permission is checked again on every click, not only when the form opens.
		if (!DevPortalPermissionUtil.hasViewPermission(session)) {
			this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "ProjectGuidPlugin_5", BOS_KINGSCRIPT_CONSOLE, new Object[0]));
			return;
		}
		Object source = evt.getSource();
		String key = ((Control) source).getKey();
		switch (key) {
			case "create": {
				try {
					// The result map, even an empty one, is pushed as upload_script_metadata. An
					// IOException from publishing is rethrown unchecked.
					this.doSendVSCode("upload_script_metadata", uploadScriptMetadata());
				} catch (IOException e) {
					throw new RuntimeException(e.getMessage(), e);
				}
				break;
			}
			
			case "btnadd": {
				TreeView tree = (TreeView) this.getView().getControl("treeviewap");
				// Adding works from the nodes selected in the source tree, not from its checked
				// state.
				List<Map<String, Object>> selectedNodes = tree.getTreeState().getSelectedNodes();
				if (!selectedNodes.isEmpty()) {
					addSelectedNode(selectedNodes);
				} else {
					//请选择要执行的数据。
					this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DownloadTsPlugin_08", BOS_KINGSCRIPT_CONSOLE, new Object[0]));
				}
				break;
			}
			
			case "btndel": {
				CacheTreeManager cacheTreeManager = new CacheTreeManager(TREE_CACHE, getPageCache());
				TreeView selectedTreeView = (TreeView) this.getView().getControl("selectedtree");
				List<Map<String, Object>> selectedNodes = selectedTreeView.getTreeState().getSelectedNodes();
				// The root is never removed. A node whose cache entry reports isExists() stays
				// selected; every other node is unflagged and removed from the selected tree.
				List<String> treeNodeList = new ArrayList<>(10);
				if (!selectedNodes.isEmpty()) {
					for (Map<String, Object> node : selectedNodes) {
						String id = (String) node.get("id");
						CacheTree tree = cacheTreeManager.get(id);
						if(!ROOTNODE.equals(id) && !tree.isExists()) {
							tree.setSelected(false);
							treeNodeList.add(id);
						}
					}
				}
				
				if (treeNodeList.isEmpty()) {
					//请选择要执行的数据。
					this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DownloadTsPlugin_08", BOS_KINGSCRIPT_CONSOLE, new Object[0]));
				} else {
					selectedTreeView.deleteNodes(treeNodeList);
				}
				// The cache is saved even when nothing was removed.
				cacheTreeManager.save();
				break;
			}
			default:
				break;
		}
	}

	/**
	 * vscode - 开始生成脚本元数据
	 */
	private Map<String, Object> uploadScriptMetadata() throws IOException {
		CacheTreeManager cacheTreeManager = new CacheTreeManager(ExportScriptMetadataPlugin.TREE_CACHE, getPageCache());
		List<CacheTree> selectedNodes = cacheTreeManager.getSelectedList();
		// With nothing flagged, a tip is shown and an empty map is returned, which the caller
		// still pushes.
		if (CollectionUtils.isEmpty(selectedNodes)) {
			//请选择要执行的数据。
			this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "DownloadTsPlugin_08", BOS_KINGSCRIPT_CONSOLE, new Object[0]));
			return new HashMap<>(1);
		}
		// Only script leaves with data "ts" or "json" are kept. They are grouped by parent id,
		// which for script nodes built in getCloudAndAppTree is their app id. For example, three
		// scripts under app A and one under app B give two groups.
		Map<String, List<CacheTree>> selectedNodesByApp = selectedNodes.stream().filter(x -> "ts".equals(x.getData()) || "json".equals(x.getData())).collect(Collectors.groupingBy(CacheTree::getParentId));
		// Selecting only cloud or app nodes leaves no groups, so nothing is published.
		if(MapUtils.isEmpty(selectedNodesByApp)) {
			return new HashMap<>(1);
		}
		Map<String, Object> result = new HashMap<>();
		uploadTs(selectedNodesByApp, result);
		// 读取是否启用自动提交
		RequestContext ctx = RequestContext.get();
		// A tenant-specific system property "<tenantCode>_kingscript.dcs.autogit" gives this
		// call's flag; without one the shared static flag holds.
		boolean autoGit = disable;
		if(ctx != null) {
			String tenantCode = ctx.getTenantCode();
			if(!(tenantCode == null || tenantCode.isEmpty())) {
				StringBuilder sb = new StringBuilder(tenantCode).append("_").append(DCS_AUTO_GIT);
				autoGit = Boolean.parseBoolean(System.getProperty(sb.toString(), String.valueOf(disable)));
			}
		}
		// VS Code receives the flag under autoGit next to any error, data or uploadts entries.
		result.put("autoGit", autoGit);
		return result;
	}

	/**
	 * Each app group is published through publishXML with the app's number and the ids of its
	 * script paths. A failure appends "code - message" to the error list. A success appends the
	 * returned data and adds that app's script ids to uploadts.
	 */
	private void uploadTs(Map<String, List<CacheTree>> selectedNodesByApp, Map<String, Object> result) throws IOException {
		for (Map.Entry<String, List<CacheTree>> entry : selectedNodesByApp.entrySet()) {
			String appId = entry.getKey();
			List<CacheTree> nodes = entry.getValue();
			String appNumber = AppReader.getAppNumberById(appId);
			CustomApiResult<String> apiResult = publishService.publishXML(1, appNumber, nodes.stream().map(CacheTree::getId).collect(Collectors.toList()));
			if (!apiResult.isStatus()) {
				Object errors = result.computeIfAbsent("error", s -> new ArrayList<String>());
				if(errors instanceof List) {
					((List<String>)errors).add(apiResult.getErrorCode() + " - " + apiResult.getMessage());
				}
			} else {
				List<String> scripts = nodes.stream().map(CacheTree::getId).collect(Collectors.toList());
				((List<String>) result.computeIfAbsent("uploadts", s -> new ArrayList<String>())).addAll(scripts);
				Object datas = result.computeIfAbsent("data", s -> new ArrayList<String>());
				if(datas instanceof List) {
					((List<String>)datas).add(apiResult.getData());
				}
			}
		}
	}
	
	@SuppressWarnings("unused")
	private void uploadDynplugin(Map<String, List<CacheTree>> selectedNodesByApp, Map<String, Object> result) {
		for (Map.Entry<String, List<CacheTree>> entry : selectedNodesByApp.entrySet()) {
			String appId = entry.getKey();
			List<CacheTree> nodes = entry.getValue();
			CustomApiResult<List<String>> apiResult = publishService.publishDynpluginXML(nodes.stream().map(CacheTree::getId).collect(Collectors.toList()));
			if (!apiResult.isStatus()) {
				Object errors = result.computeIfAbsent("bind_error", s -> new ArrayList<String>());
				if(errors instanceof List) {
					((List<String>)errors).add(apiResult.getErrorCode() + " - " + apiResult.getMessage());
				}
			} else {
				Object datas = result.computeIfAbsent("bind_data", s -> new ArrayList<String>());
				if(datas instanceof List) {
					((List<String>)datas).addAll(apiResult.getData());
				}
			}
		}
	}
	
	/**
	 * For each selected source node except the root, the parent and grandparent are flagged and
	 * added first, then the node itself. For a script these are its app and its cloud, so the
	 * selected tree keeps the same hierarchy.
	 */
	private void addSelectedNode(List<Map<String, Object>> selectedNodes) {
		// 选项 - 附加缓存树中的父节点， 先处理直接父节点，在处理非直接父节点
		// 添加
		List<TreeNode> treeNodeList = new ArrayList<TreeNode>(10);
		CacheTreeManager cacheTreeManager = new CacheTreeManager(ExportScriptMetadataPlugin.TREE_CACHE, getPageCache());
		for (Map<String, Object> node : selectedNodes) {
			String id = (String) node.get("id");
			
			// 跳过根节点
			if (ROOTNODE.equals(id)) {
				continue;
			}
			// 父节点及其上级节点
			Object parentNodeId = node.get("parentid");
			if (parentNodeId != null) {
				CacheTree parentNode = cacheTreeManager.get((String) parentNodeId);
				if (parentNode != null) {
					// The grandparent id is read from the parent's cache entry, because the view
					// state only gives the direct parent.
					CacheTree topNode = cacheTreeManager.get((String) parentNode.get("parentid"));
					if (topNode != null) {
						topNode.setSelected(true);
						treeNodeList.add(topNode.toTreeNode());
					}
					parentNode.setSelected(true);
					treeNodeList.add(parentNode.toTreeNode());
				}
			}
			// 设置已选
			CacheTree cacheTree = cacheTreeManager.get(id);
			cacheTree.setSelected(true);
			
			// 当前节点
			TreeNode treeNode = new TreeNode((String) parentNodeId, id, (String) node.get("text"));
			treeNodeList.add(treeNode);
		}
		TreeView selectedTreeView = (TreeView) this.getView().getControl("selectedtree");
		selectedTreeView.addNodes(treeNodeList);
		selectedTreeView.checkNodes(treeNodeList);
		// Saving persists the selected flags that the create and delete buttons read later.
		cacheTreeManager.save();
	}

	/**
	 *	 负责向浏览器推送消息
	 */
	private void pushWebsocketMessage(String content) {
		String session = (String) this.getView().getFormShowParameter().getCustomParam("session");
		PushMessage message = new PushMessage(PushMessageRange.Session, session, content);
		PushServiceHelper.push(message);
	}

	@Override
	public void doAction(PushContent content) {
		// Only INIT is handled. The reply must report isProject true and an applist whose entries
		// carry an app number. The numbers are mapped to app ids, which are cached and then used
		// to load the trees. An empty list loads nothing.
		switch (content.getAction()) {
			case INIT: {
				boolean isProject = (Boolean) content.getPropValue().get("isProject");
				if (isProject) {
					List<Map<String, Object>> list = (List<Map<String, Object>>) content.getPropValue().get("applist");
					String[] numbers = new String[list.size()];
					int i = 0;
					for (Map<String, Object> appMode : list) {
						numbers[i++] = (String) appMode.get("number");
					}
					if (numbers.length > 0) {
						String[] bizAppIds = Arrays.stream(numbers).map(AppReader::getAppIdByNumber).toArray(String[]::new);
						putBizAppIds(bizAppIds);
						loadTreeData(bizAppIds);
					}
				}
				break;
			}
			default:
				break;
		}
	}

	private void putBizAppIds(String[] bizAppIds) {
		// A null value is stored as an empty JSON array so that the cache entry always holds an
		// array.
		if (bizAppIds == null) {
			bizAppIds = new String[0];
		}
		this.getPageCache().put("bizAppIds", SerializationUtils.toJsonString(bizAppIds));
	}

	private String[] getBizAppIds() {
		String bizAppIdStr = this.getPageCache().get("bizAppIds");
		String[] bizAppIds = SerializationUtils.fromJsonString(bizAppIdStr, String[].class);
		// A missing or unparsable entry becomes an empty array, which search and propertyChanged
		// pass on to the tree builder.
		if (bizAppIds == null) {
			bizAppIds = new String[0];
		}
		return bizAppIds;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// Toggling shownum rebuilds both trees and applies the last search text saved for each
		// again.
		if (e.getProperty().getName().equals("shownum")) {
			TreeNode cloudTreeRoot = getCloudAndAppTree(getBizAppIds());

			String srcText = getPageCache().get("searchsrc_text");
			if (StringUtils.isNotBlank(srcText)) {
				if (null != cloudTreeRoot) filterTreeNode(cloudTreeRoot, srcText);
			}
			TreeView treeView = (TreeView) this.getView().getControl("treeviewap");
			treeView.setMulti(true);
			treeView.deleteAllNodes();
			treeView.addNode(cloudTreeRoot);

			CacheTreeManager cacheTreeManager = new CacheTreeManager(TREE_CACHE, getPageCache());
			TreeNode selectTreeRoot = cacheTreeManager.getSelectedTreeNode(ROOTNODE, ResManager.loadKDString("已选",
					"ExportScriptMetadataPlugin_1", BOS_KINGSCRIPT_CONSOLE, new Object[0]));
			String distText = getPageCache().get("searchdist_text");
			if (StringUtils.isNotBlank(distText)) {
				if (null != selectTreeRoot) filterTreeNode(selectTreeRoot, distText);
			}
			// The selected tree is converted with the current flag either way, so its nodes show
			// either "name(number)" or name alone.
			TreeViewUtil.convertTreeNodeTextWithNumber(selectTreeRoot, (Boolean) this.getModel().getValue("shownum"));
			TreeView selectedtree = (TreeView) this.getView().getControl("selectedtree");
			selectedtree.deleteAllNodes();
			selectedtree.addNode(selectTreeRoot);
		}
	}

	/**
	 * 获取按业务云、业务应用分类的树
	 */
	private TreeNode getCloudAndAppTree(String[] bizAppIds) {
		//根节点为 全部，子节点为业务云，业务云下为应用
		TreeNode treeRoot = BizAppServiceHelp.getSubsysTree(null, bizAppIds, null, "app", false, true, true);
		if(null != treeRoot){
			Boolean showNum = (Boolean) this.getModel().getValue("shownum");
			// Numbers are only added here, when the flag is on; a tree built with the flag off
			// keeps the names the service returns.
			if(showNum) {
				TreeViewUtil.convertTreeNodeTextWithNumber(treeRoot);
			}
			treeRoot.setText(ResManager.loadKDString("全部", "ExportScriptMetadataPlugin_3", BOS_KINGSCRIPT_CONSOLE, new Object[0]));
			//获取脚本树结构
			Map<String, List<String>> scriptInfosByAppId = ScriptDBHelper.loadScriptPathByBizAppIdFromCache(getPageCache());
			List<TreeNode> cloudNodes = treeRoot.getChildren();
			for (TreeNode cloudNode : cloudNodes) {
				List<TreeNode> appNodes = cloudNode.getChildren();
				if(CollectionUtils.isEmpty(appNodes)) {
					continue;
				}
				for (TreeNode appNode : appNodes) {
					String nodeAppId = appNode.getId();
					List<String> scriptPaths = scriptInfosByAppId.get(nodeAppId);
					if(CollectionUtils.isEmpty(scriptPaths)) {
						continue;
					}
					for (String scriptPath : scriptPaths) {
						TreeNode tsNode = new TreeNode();
						tsNode.setId(scriptPath);
						tsNode.setText(convertSimpleScriptPath(scriptPath));
						tsNode.setParentid(nodeAppId);
						tsNode.setData("ts");
						appNode.addChild(tsNode);
					}
				}
			}
		}
		return treeRoot;
	}

	/**
	 * 把带路径的脚本名称，转换为只有脚本的名称
	 *  abc/efg/hij -> hij
	 */
	private String convertSimpleScriptPath(String scriptPath) {
		// With no slash, lastIndexOf gives -1 and the whole string is returned, so "x" stays "x".
		int lastSlashIndex = scriptPath.lastIndexOf('/');
		return scriptPath.substring(lastSlashIndex + 1);
	}

	/**
	 * 过滤 treeRoot 树节点上文本(text)包含 searchText 的节点
	 * @param treeRoot
	 * @param searchText
	 */
	private void filterTreeNode(TreeNode treeRoot, String searchText) {
		if (StringUtils.isNotBlank(searchText)) {
			Iterator<TreeNode> iterator = treeRoot.getChildren().iterator();
			while(iterator.hasNext()) {
				List<TreeNode> appChild = iterator.next().getChildren();
				if(appChild != null) {
					appChild.removeIf(o -> !o.getText().contains(searchText));
					if(appChild.size() == 0) {
						// 如果应用级别的子节点全部过滤掉后，则移除应用级别的节点
						iterator.remove();
					}
				}
			}
		}
	}

	private void disableAllNode(TreeNode treeNode) {
		// The recursion disables every node whose data is "app" at any depth, so it cannot be
		// checked. The root itself is not tested.
		if (treeNode == null || CollectionUtils.isEmpty(treeNode.getChildren())) {
			return;
		}

		for (TreeNode child : treeNode.getChildren()) {
			if (child.getData().equals("app")) {
				child.setDisabled(true);
				child.setCheckable(false);
			}
			disableAllNode(child);
		}
	}

	/**
	 * Given app ids, it builds their subsystem tree with the app nodes disabled; otherwise it
	 * returns a placeholder. Either way the root ends up opened, with id ROOTNODE and the
	 * "selected" label. In this file it is only called with null.
	 */
	private TreeNode renderSelectTreeRoot(String[] selectAppIds) {
		TreeNode root = null;
		if (selectAppIds != null && selectAppIds.length > 0) {
			root = BizAppServiceHelp.getSubsysTree(null, selectAppIds, null, "app", false, true, true);
			if (root != null && CollectionUtils.isNotEmpty(root.getChildren())) {
				disableAllNode(root);
			}
			Boolean showNum = (Boolean) this.getModel().getValue("shownum");
			if (showNum) {
				TreeViewUtil.convertTreeNodeTextWithNumber(root);
			}
		}

		if (root == null) {
			//已选
			root = new TreeNode("", ROOTNODE, ResManager.loadKDString("已选", "ExportScriptMetadataPlugin_1", BOS_KINGSCRIPT_CONSOLE, new Object[0]));
		}
		root.setIsOpened(true);
		root.setId(ROOTNODE);
		//已选
		root.setText(ResManager.loadKDString("已选", "ExportScriptMetadataPlugin_1", BOS_KINGSCRIPT_CONSOLE, new Object[0]));
		return root;
	}

}
