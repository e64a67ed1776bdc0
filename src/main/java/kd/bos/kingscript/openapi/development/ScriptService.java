/*
 * Exposes the KingScript development endpoints that an editor client calls. They browse apps and
 * script trees, fetch script sources or their hashes, push added, updated and deleted scripts,
 * dispatch VS Code actions, check login permission and run unit tests with coverage. Push requests
 * converge on pushScriptsInternal, which wraps each change set under the app id.
 * processAndPushScripts then clears the per-app hash cache, Base64-decodes paths and bodies unless
 * told they are plain, groups changes per app and remotely invokes doMsPushScripts, which inserts,
 * then updates, then deletes. The HTTP endpoints that write or run code reject requests in a
 * production environment.
 */
package kd.bos.kingscript.openapi.development;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.devportal.common.kingscript.KingScriptPluginType;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.bos.isv.ISVService;
import kd.bos.kingscript.console.plugin.KingScriptTreeViewHelper;
import kd.bos.kingscript.openapi.development.cache.ScriptCache;
import kd.bos.kingscript.openapi.development.helper.ScriptDBHelper;
import kd.bos.kingscript.openapi.development.helper.VSPluginHelper;
import kd.bos.kingscript.openapi.development.model.SimpleScriptTreeNode;
import kd.bos.kingscript.openapi.development.util.SHA256Hasher;
import kd.bos.kingscript.vscode.DevPortalPermissionUtil;
import kd.bos.kingscript.vscode.PushContent;
import kd.bos.kingscript.vscode.TreeViewUtil;
import kd.bos.kingscript.vscode.TsFile;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ProjectInitializerManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.test.CoverageCollector;
import kd.sdk.kingscript.test.KSUnitTestResult;
import kd.sdk.kingscript.test.LcovGenerator;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;

/**
 * Groups the POST mappings below under one API controller named kingscript-script.
 */
@ApiController(value="kingscript-script", desc="kingscript脚本")
public class ScriptService {

    private static final Logger logger = Logs.getLogger();

    /**
     * Used only by searchTree to build the full project tree before it is reduced to the followed
     * apps.
     */
    private final KingScriptTreeViewHelper kingScriptTreeViewHelper = new KingScriptTreeViewHelper();
    /**
     * Per-app cache of script path to SHA-256 hash. compareScripts with type 0 reads it through a
     * loader, and processAndPushScripts clears the entries of every app it touches, so a compare
     * after a push recomputes hashes.
     */
    private final ScriptCache scriptCache = ScriptCache.create();
    /**
     * Instance helper used for existence checks and for the insert, update and delete steps; the
     * other lookups go through static methods of the same class.
     */
    private final ScriptDBHelper scriptDBHelper = new ScriptDBHelper();

    @ApiPostMapping({"kingscript/dev/search/scriptlets"})
    public CustomApiResult<Map<String,Object>> searchScriptlets() {
        logger.info("Searching scriptlets");
        // Returns whatever loadScriptlets yields, with no ISV or app filtering applied here.
        Map<String, Object> result = ScriptDBHelper.loadScriptlets();
        return CustomApiResult.success(result);
    }

    @ApiPostMapping({"kingscript/dev/search/applist"})
    public CustomApiResult<Map<String,Object>> getAppList(){
        Map<String, Object> result = new HashMap<>();
        logger.info("Searching scriptlets");
        // The app filter covers two fixed ISV codes plus the current ISV. The contains check keeps
        // the list free of duplicates: if the current ISV is one of the fixed two, the list stays
        // at two entries.
        String isv = ISVServiceHelper.getISVInfo().getId();
        List<String> isvs = new ArrayList<>(10);
        isvs.add("kingdee");
        isvs.add("kdxk");
        if (isv != null && !isvs.contains(isv)) {
            isvs.add(isv);
        }
        // Loads the matching app records from the cache keyed by id; only the key set is used
        // below.
        Map<String, DynamicObject> apps = BusinessDataReader.loadFromCache("bos_devportal_bizapp", new QFilter[]{new QFilter("isv", "in", isvs)});

        Set<String> fids = apps.keySet();
        // With no apps, the response still carries a tree: a single opened root node with a
        // localized "all" label, so the client gets a node rather than a missing data key.
        if (fids.isEmpty()) {
            logger.info(String.format("isv:%s data is empty", isv));
            TreeNode root = new TreeNode("", "rootNode", ResManager.loadKDString("全部", "ProjectGuidPlugin_4", "bos-kingscript-console", new Object[0]), "root");
            root.setIsOpened(true);
            result.put("data", root);
            return CustomApiResult.success(result);
        }
        // Builds the subsystem tree for the app ids found above; the remaining arguments are
        // passed positionally as shown.
        TreeNode treeRoot = BizAppServiceHelp.getSubsysTree(null, fids.toArray(new String[0]), null, "app", false, true, true);

        // A null tree leaves the data key absent, yet the call still reports success.
        if (treeRoot != null) {
            TreeViewUtil.convertTreeNodeTextWithNumber(treeRoot);
            // Passes an empty follow set, which searchTree's parameter describes as meaning all
            // apps, after the node texts have been rewritten to include numbers.
            SimpleScriptTreeNode scriptTreeNode = SimpleScriptTreeNode.convertFromTreeNode(treeRoot, new HashSet<String>());
            result.put("data", scriptTreeNode);
        }
        return CustomApiResult.success(result);
    }

    @ApiPostMapping({"kingscript/dev/search/tree"})
    public CustomApiResult<List<SimpleScriptTreeNode>> searchTree(
            @ApiParam("关注应用标识, 空则返回所有") Set<String> followAppIds) {
        logger.info("Searching script tree for app IDs: {}", followAppIds);
        // Builds the whole project tree first; filtering by followAppIds happens only in the
        // conversion step.
        TreeNode projectNode = this.kingScriptTreeViewHelper.buildTree();
        SimpleScriptTreeNode scriptTreeNode = SimpleScriptTreeNode.convertFromTreeNode(projectNode, followAppIds);
        // Returns the children of the converted root, so the client never sees the root node
        // itself.
        return CustomApiResult.success(scriptTreeNode.getChildren());
    }

    @ApiPostMapping({"kingscript/dev/search/scripts"})
    public CustomApiResult<Map<String, String>> searchScripts(@ApiParam(value="应用编码", required=true) String appId) {
        logger.info("Searching scripts for app ID: {}", appId);
        // Script contents keyed by path for the app id resolved from the app number.
        Map<String,String> result = ScriptDBHelper.loadScriptByBizAppId(convertAppId(appId));
        // Multilingual resources are merged into the same map after the scripts. On a key clash
        // the multilingual value replaces the script content.
        result.putAll(ScriptDBHelper.loadMultilingualByBizAppId(convertAppId(appId)));
        return CustomApiResult.success(result);
    }

    @ApiPostMapping(value = {"kingscript/dev/compare/scripts"})
    public CustomApiResult<Map<String, String>> compareScripts(@ApiParam(value = "类型:0-按应用 1-按脚本", required = true) int type, @ApiParam("应用编码") String appId, @ApiParam("脚本路径") List<String> scripts) {
        // Type 0 compares a whole app, type 1 compares the listed script paths, and any other
        // value fails with code -1.
        if (type == 0) {
            String app = convertAppId(appId);
            // An app number that resolves to no id fails before the cache is touched.
            if (StringUtils.isBlank(app)) {
                return CustomApiResult.fail("-1", "appid did not exsit");
            }
            // Reads the app's path-to-hash map through the cache. The supplied loader reads every
            // script of the app and replaces each content with its SHA-256 hash, so only hashes
            // leave the server.
            Map<String, String> result = this.scriptCache.getType(app, appPkId -> {
                Map<String, String> scriptContexts = ScriptDBHelper.loadScriptByBizAppId(appPkId);
                return scriptContexts.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> SHA256Hasher.hash(entry.getValue())));
            });
            return CustomApiResult.success(result);
        }
        if (type == 1) {
            // Per-path comparison bypasses the cache and hashes fresh contents on every call.
            Map<String, String> scriptContexts = ScriptDBHelper.loadScriptByScriptPaths(scripts);
            Map<String, String> result = scriptContexts.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> SHA256Hasher.hash(entry.getValue())));
            return CustomApiResult.success(result);
        }
        return CustomApiResult.fail("-1", "The parameter 'type' is invalid.");
    }

    @ApiPostMapping({"kingscript/dev/push/scripts"})
    public CustomApiResult<Boolean> pushScripts(@ApiParam(value="应用标识", required=true) String appId,
                                                @ApiParam("新增脚本") Map<String, String> addScripts,
                                                @ApiParam("更新脚本") Map<String, String> updateScripts,
                                                @ApiParam("删除脚本") List<String> deleteScripts) {
        logger.info("Pushing scripts for app: {}", appId);
        // Either the production flag or a production environment type blocks the push with code
        // 102.
        if (EnvTypeHelper.isProductEnv() || EnvTypeHelper.EnvType.Product == EnvTypeHelper.getCurrentEnvType()) {
            return CustomApiResult.fail("102", ResManager.loadKDString("当前环境是生产环境，不允许执行命令。", "ProjectGuidPlugin_14", "bos-kingscript-console", new Object[0]));
        }
        // Passes isDecode false, so the paths, bodies and delete entries are Base64-decoded
        // downstream.
        pushScriptsInternal(appId, addScripts, updateScripts, deleteScripts, false);
        return CustomApiResult.success(true);
    }

    @ApiPostMapping({"kingscript/dev/push/scriptarr"})
    public CustomApiResult<Boolean> pushScriptArr(@ApiParam(value = "应用标识",required = true) String appId,
                                                  @ApiParam("新增脚本") List<Map<String, String>> addScripts,
                                                  @ApiParam("更新脚本") List<Map<String, String>> updateScripts,
                                                  @ApiParam("删除脚本") List<String> deleteScripts){
        logger.info("Pushing script array for app: {}", appId);
        if (EnvTypeHelper.isProductEnv() || EnvTypeHelper.EnvType.Product == EnvTypeHelper.getCurrentEnvType()) {
            return CustomApiResult.fail("102", ResManager.loadKDString("当前环境是生产环境，不允许执行命令。", "ProjectGuidPlugin_14", "bos-kingscript-console", new Object[0]));
        }
        // Each list of single or multi-entry maps is flattened into one map before reuse of the
        // single-map push path.
        Map<String, String> addScriptMap = mergeScriptMaps(addScripts);
        Map<String, String> updateScriptMap = mergeScriptMaps(updateScripts);
        pushScriptsInternal(appId, addScriptMap, updateScriptMap, deleteScripts, false);
        return CustomApiResult.success(true);
    }

    /**
     * Flattens a list of maps into one map, and a null list yields an empty map. On duplicate
     * paths the later entry wins: [{a:1},{a:2,b:3}] gives {a:2,b:3}. A null value in any entry
     * makes Collectors.toMap throw NullPointerException.
     */
    private Map<String, String> mergeScriptMaps(List<Map<String, String>> scriptMaps) {
        return CollectionUtils.emptyIfNull(scriptMaps).stream()
                .flatMap(map -> map.entrySet().stream())
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        Map.Entry::getValue,
                        (v1, v2) -> v2 // 处理重复key，保留新值
                ));
    }

    @Deprecated
    private void pushScriptsInternal(String appNumber, Map<String, String> addScripts, Map<String, String> updateScripts, List<String> deleteScripts, boolean isDecode) {
        logger.info("Executing pushScriptsInternal for app: {}", appNumber);
        String appId = convertAppId(appNumber);
        Map<String, Map<String, String>> addScriptsByApp = null;
        if (MapUtils.isNotEmpty(addScripts)) {
            addScriptsByApp = new HashMap<>();
            addScriptsByApp.put(appId, addScripts);
        }
        Map<String, Map<String, String>> updateScriptsByApp = null;
        if (MapUtils.isNotEmpty(updateScripts)) {
            updateScriptsByApp = new HashMap<>();
            updateScriptsByApp.put(appId, updateScripts);
        }
        Map<String, List<String>> deleteScriptsByApp = null;
        if (CollectionUtils.isNotEmpty(deleteScripts)) {
            deleteScriptsByApp = new HashMap<>();
            deleteScriptsByApp.put(appId, deleteScripts);
        }
        Map<String, Object> extraParam = new HashMap<>(3);
        extraParam.put("throwCompileExcept", true);
        extraParam.put("clientType", "vscode");
        extraParam.put("isDecode", isDecode);
        processAndPushScripts(addScriptsByApp, updateScriptsByApp, deleteScriptsByApp, extraParam);
    }


    private void processAndPushScripts(Map<String, Map<String, String>> addScriptsByApp, Map<String, Map<String, String>> updateScriptsByApp, Map<String, List<String>> deleteScriptsByApp, Map<String, Object> extraParam) {
        // The cache is cleared before decoding because only the outer app-id keys are needed, and
        // those are never encoded.
        clearCacheForApps(addScriptsByApp, updateScriptsByApp, deleteScriptsByApp);
        Map<String, Map<String, String>> newAddScriptsByApp = addScriptsByApp;
        Map<String, Map<String, String>> newUpdateScriptsByApp = updateScriptsByApp;
        Map<String, List<String>> newDeleteScripts = deleteScriptsByApp;
        // A missing isDecode flag counts as false, meaning the inputs are decoded.
        boolean isDecode = extraParam.get("isDecode") == null ? false : (Boolean)extraParam.get("isDecode");
        if (!isDecode) {
            // Decoding touches only the inner path keys, bodies and delete entries. The app-id
            // keys stay as given.
            newAddScriptsByApp = decodeBase64AppScriptsMap(addScriptsByApp);
            newUpdateScriptsByApp = decodeBase64AppScriptsMap(updateScriptsByApp);
            newDeleteScripts = decodeBase64AppScriptsList(deleteScriptsByApp);
        }

        // Merges the three per-app maps into one group per app id, so each app gets a single
        // remote call.
        Map<String, ScriptGroup> groupScriptsByApp = ScriptGroup.groupScriptsByApp(newAddScriptsByApp, newUpdateScriptsByApp, newDeleteScripts);
        for (Map.Entry<String, ScriptGroup> scriptGroupEntry : groupScriptsByApp.entrySet()) {
            String appId = scriptGroupEntry.getKey();
            AppInfo masterAppInfo = MetadataDao.getMasterAppInfo(appId);
            // Resolves the routing app number, preferring master app info and otherwise looking it
            // up by id. This is the same fallback as convertAppNumber.
            String appNumber = masterAppInfo != null ? masterAppInfo.getNumber() : AppReader.getAppNumberById(appId);
            // The shared extraParam is rewritten before each dispatch, so each call carries the
            // ISV of the app being pushed, or an empty string when no master info exists.
            extraParam.put("app_isv", masterAppInfo != null ? masterAppInfo.getIsv() : "");
            ScriptGroup scriptGroup = scriptGroupEntry.getValue();
            // Invokes doMsPushScripts on the service reached through the app number. Each kind is
            // sent as a singleton map keyed by the app id, or null when that kind is empty for the
            // app.
            Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBOSService(appNumber, "ScriptService", "doMsPushScripts", new Object[] {scriptGroup.hasAddScripts() ? Collections.singletonMap(appId, scriptGroup.getAddScripts()) : null, scriptGroup.hasUpdateScripts() ? Collections.singletonMap(appId, scriptGroup.getUpdateScripts()) : null, scriptGroup.hasDeleteScripts() ? Collections.singletonMap(appId, scriptGroup.getDeleteScripts()) : null, extraParam });
            Integer statusCode = (Integer)result.get("code");
            // A non-zero code throws with the returned exceptionMsg. This stops the loop, and apps
            // dispatched earlier keep their changes.
            if (statusCode != 0)
                throw new ScriptException(String.valueOf(result.get("exceptionMsg")));
        }
    }

    /**
     * Collects the union of app ids from all three change maps, skipping null maps, and clears
     * each one from the hash cache. Any failure while clearing is rethrown as a ScriptException,
     * which aborts the push before anything is written.
     */
    private void clearCacheForApps(Map<String, Map<String, String>> addScriptsByApp, Map<String, Map<String, String>> updateScriptsByApp, Map<String, List<String>> deleteScriptsByApp) {
        Set<String> appsToInvalidate = new HashSet<>(1);
        if (addScriptsByApp != null) {
            appsToInvalidate.addAll(addScriptsByApp.keySet());
        }
        if (updateScriptsByApp != null) {
            appsToInvalidate.addAll(updateScriptsByApp.keySet());
        }
        if (deleteScriptsByApp != null) {
            appsToInvalidate.addAll(deleteScriptsByApp.keySet());
        }
        for (String appPkId : appsToInvalidate) {
            try {
                this.scriptCache.clearType(appPkId);
            } catch (Exception e) {
                throw new ScriptException(ResManager.loadKDString("", "当前目录下找不到脚本文件，请检查当前目录。", "bos-kingscript-console", new Object[0]));
            }
        }
    }

    @ApiPostMapping(value = {"kingscript/dev/push/script"})
    public CustomApiResult<Boolean> pushScript(@ApiParam(value = "新增脚本", required = true) String appId, @ApiParam("脚本内容") Map<String, String> scripts) {
        logger.info("Pushing single script for app: {}", appId);
        // An empty or null map returns success at once, before the production check runs.
        if (MapUtils.isEmpty(scripts)){
            return CustomApiResult.success(true);
        }
        if (EnvTypeHelper.isProductEnv() || EnvTypeHelper.EnvType.Product == EnvTypeHelper.getCurrentEnvType())
            return CustomApiResult.fail("102", ResManager.loadKDString("当前环境是生产环境，不允许执行命令。", "ProjectGuidPlugin_14", "bos-kingscript-console", new Object[0]));
        // The keys and values arrive Base64-encoded. Paths are decoded and normalized to forward
        // slashes before the existence lookup, so they match stored paths.
        Map<String, String> decodedScripts = decodeScripts(scripts);
        // Splits the request by whether each path already exists. If a.ts exists and b.ts does
        // not, a.ts goes to updates and b.ts to adds. Nothing is deleted.
        Set<String> existPaths = this.scriptDBHelper.collectExistPaths(new ArrayList<>(decodedScripts.keySet()));
        Map<String, String> addScripts = filterScripts(decodedScripts, path -> !existPaths.contains(path));
        Map<String, String> updateScripts = filterScripts(decodedScripts, existPaths::contains);
        // Passes isDecode true because decoding has already happened here.
        pushScriptsInternal(appId, addScripts, updateScripts, Collections.emptyList(), true);
        return CustomApiResult.success(true);
    }

    private Map<String, String> decodeScripts(Map<String, String> scripts) {
        // Two encoded keys that decode to the same path, such as one with backslashes and one with
        // slashes, make Collectors.toMap throw IllegalStateException.
        return scripts.entrySet().stream().collect(Collectors.toMap(script -> convertToUnixPath(decodeBase64(script.getKey())), script -> decodeBase64(script.getValue())));
    }

    private Map<String, String> filterScripts(Map<String, String> scripts, Predicate<String> predicate) {
        // Keeps the entries whose path satisfies the predicate. pushScript calls it twice with
        // complementary predicates, so each path lands in exactly one result.
        return scripts.entrySet().stream().filter(entry -> predicate.test(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    @ApiPostMapping({"kingscript/dev/login/checkPermission"})
    public CustomApiResult<Map<String, Object>> checkPermission(@ApiParam("手机号") String phone) {
        // Permission is checked only outside production; a production environment returns code 102
        // at the end.
        if (!EnvTypeHelper.isProductEnv() && EnvTypeHelper.EnvType.Product != EnvTypeHelper.getCurrentEnvType()) {
            boolean permission = DevPortalPermissionUtil.hasPermission("47150e89000000ac");
            String isv = ISVService.getISVInfo().getId();

            // BOS版本检测
            String bosVersion = "";
            // Reads the recorded platform version from the metadata database. If several rows
            // match, the last one read wins.
            String sql = "select fversion from t_bas_industry_version where fproductnumber = 'cosmic_bos';";
            try {
                // The result handler cannot throw checked exceptions. A failure inside it is
                // rethrown unchanged through sneakyThrow and lands in the outer catch, which only
                // logs it.
                bosVersion = DB.query(DBRoute.meta, sql, resultSet -> {
                    try {
                        String version = null;
                        while (resultSet.next()) {
                            version = resultSet.getString("fversion");
                        }
                        return version;
                    } catch (Throwable t) {
                        throw sneakyThrow(t);
                    }
                });
            } catch (Exception e) {
                // 查询异常时仅记录日志
                logger.info("查询发布版本信息异常...", e);
            }
            // 版本未知时按低版本处理
            int compareRes = StringUtils.isBlank(bosVersion) ? -1 : compareVersion(bosVersion, "7.0.1");
            // A blank version, from no row or a failed query, counts as lower. So does any version
            // below 7.0.1; for example 7.0.0 compares as -1 and fails with code 101, while 7.1
            // compares as 1 and passes.
            if (compareRes < 0) {
                return CustomApiResult.fail("101", ResManager.getKDString("ProjectGuidPlugin_12", "bos-kingscript-console", new Object[0]));
            }
            // The source check runs before the permission test, but the result map is returned
            // only on success.
            boolean existSrc = ScriptDBHelper.isExistSrcByISV();

            Map<String,Object> resultMap = new HashMap<>(2);
            resultMap.put("hasPerm",permission);
            resultMap.put("isv",isv);
            resultMap.put("existSrc",existSrc);
            resultMap.put("version",bosVersion);
            // Without permission the call fails with code 101 and a localized message, and the
            // collected map is discarded.
            if (permission){
                return CustomApiResult.success(resultMap);
            }
            return CustomApiResult.fail("101", ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "ProjectGuidPlugin_5", "bos-kingscript-console", new Object[0]));
        }
        return CustomApiResult.fail("102", ResManager.loadKDString("当前环境是生产环境，不允许登录。", "ProjectGuidPlugin_6", "bos-kingscript-console", new Object[0]));
    }

    @ApiPostMapping({"kingscript/dev/vscode/actions"})
    public CustomApiResult<Map<String,Object>> vsCodeActions(@ApiParam(value="命令参数",required = true)
                                                                       String content ) throws IOException {
        logger.info("vscode send content: {}",content);
        if (EnvTypeHelper.isProductEnv() || EnvTypeHelper.EnvType.Product == EnvTypeHelper.getCurrentEnvType()) {
            return CustomApiResult.fail("102", ResManager.loadKDString("当前环境是生产环境，不允许执行命令。", "ProjectGuidPlugin_14", "bos-kingscript-console", new Object[0]));
        }
        // The whole command is a JSON object. Its action string selects one branch below, and most
        // branches read their arguments from the propValue object.
        Map<String,Object> paramMap = (Map<String,Object>)SerializationUtils.fromJsonString(content,Map.class);
        // A missing action or an unrecognized one gets the same no-such-method failure, with code
        // -1.
        if (!paramMap.containsKey("action")){
            return CustomApiResult.fail("-1","no such method");
        }
        String action = (String)paramMap.get("action");
        // Refresh for upload: deserializes the full content as PushContent, maps the apps, filters
        // the client's files by path and compares and uploads them. It returns the files left
        // after filtering in upload mode.
        if ("refershFileList".equals(action)){
            PushContent pushContent = SerializationUtils.fromJsonString(content,PushContent.class);
            Object appObjects = pushContent.getPropValue().get("appinfo");
            Map<String , Map<String , kd.bos.kingscript.vscode.AppInfo>> cloudAppMap = VSPluginHelper.generateCloudAppMap(appObjects);
            Object fileObject = pushContent.getPropValue().get("fileinfo");
            Map<String, Map<String, Map<String, TsFile>>> filtedFilesMap = VSPluginHelper.filterFileByPath(cloudAppMap,fileObject);

            VSPluginHelper.compareAndUploadScript(filtedFilesMap);
            Map<String, Map<String, Map<String, TsFile>>> filtedMap = VSPluginHelper.filterUnchangedFiles(filtedFilesMap,"upload");

            Map<String , Object> res = new HashMap<>();

            res.put("data",filtedMap);
            return CustomApiResult.success(res);
        }else if ("uploadScript".equals(action)){
            Map<String,Object> propValue = (Map<String, Object>) paramMap.get("propValue");
            List<Map<String,String>> changedScripts = (List<Map<String, String>>) propValue.get("changedScripts");
            // Uploads the changed scripts and returns the count as a string under successCount.
            int successCount = VSPluginHelper.uploadScript(changedScripts);
            Map<String , Object> res = new HashMap<>();
            res.put("successCount",String.valueOf(successCount));
            return CustomApiResult.success(res);
        }else if ("getAppFiles".equals(action)) {
            Map<String, Object> propValue = (Map<String, Object>) paramMap.get("propValue");
            List<Map<String,String>> appList = (List<Map<String, String>>) propValue.get("applist");
            List<String> existScripts = new ArrayList<>();
            List<String> langFullPath = new ArrayList<>();
            for (Map<String,String> app:appList){
                String appNumber = app.get("number");
               Map<String,String> scriptMap = ScriptDBHelper.loadScriptByBizAppId(convertAppId(appNumber));
               existScripts.addAll(scriptMap.keySet());

               // 多语言资源按 json 文件路径返回
               Map<String,String> langMap = ScriptDBHelper.loadMultilingualByBizAppId(convertAppId(appNumber));
               String productPrefix = System.getProperty("kingscript.product.module", "cosmic");
               String module = "@" + productPrefix;
                for (String langName : langMap.keySet()) {
                    // Builds a path from the product module prefix, the cloud number, the app
                    // number and the language name. With the default property, cloud c1, app a1
                    // and language zh_CN give @cosmic/c1/a1/zh_CN.json.
                    String langPath = module+"/"+app.get("cloudnumber")+"/"+appNumber+"/"+langName+".json";
                    langFullPath.add(langPath);
                }
            }
            // Language paths are appended after every app's script paths, so the list is not
            // grouped per app.
            existScripts.addAll(langFullPath);
            Map<String , Object> res = new HashMap<>();
            res.put("existScripts",existScripts);
            return CustomApiResult.success(res);
        } else if ("uploadScriptMetadata".equals(action)){
            Map<String, Object> propValue = (Map<String, Object>) paramMap.get("propValue");
            Map<String,List<String>> scripts = (Map<String, List<String>>)propValue.get("exportScripts");
            Map<String,Object> resultMap = VSPluginHelper.uploadScriptMetadata(scripts);
            Map<String , Object> res = new HashMap<>();
            res.put("uploadRes",resultMap);
            return CustomApiResult.success(res);

        }else if ("downloadFileList".equals(action)){
            // Mirrors the refresh branch but compares for download, and filters the result in
            // download mode.
            PushContent pushContent = SerializationUtils.fromJsonString(content,PushContent.class);
            Object appObjects = pushContent.getPropValue().get("appinfo");
            Map<String , Map<String , kd.bos.kingscript.vscode.AppInfo>> cloudAppMap = VSPluginHelper.generateCloudAppMap(appObjects);
            Object fileObject = pushContent.getPropValue().get("fileinfo");
            Map<String, Map<String, Map<String, TsFile>>> filtedFilesMap = VSPluginHelper.filterFileByPath(cloudAppMap,fileObject);

            VSPluginHelper.compareAndDownloadScript(filtedFilesMap);
            Map<String, Map<String, Map<String, TsFile>>> filtedMap = VSPluginHelper.filterUnchangedFiles(filtedFilesMap,"download");

            Map<String , Object> res = new HashMap<>();

            res.put("data",filtedMap);
            return CustomApiResult.success(res);
        }else if ("downloadScript".equals(action)){
            Map<String, Object> propValue = (Map<String, Object>) paramMap.get("propValue");
            Map<String,List<String>> scripts = (Map<String, List<String>>)propValue.get("download");
            // Collects the contents of the requested scripts for the client to write locally.
            List<Map<String,String>> getToBeModifiFiles = VSPluginHelper.getToBeModifiFiles(scripts);

            Map<String , Object> res = new HashMap<>();

            res.put("files",getToBeModifiFiles);
            return CustomApiResult.success(res);
        }else if ("getModule".equals(action)){
            // Same module prefix as in getAppFiles: the system property, or cosmic by default,
            // after an @ sign.
            String productPrefix = System.getProperty("kingscript.product.module", "cosmic");
            String module = "@" + productPrefix;
            Map<String,Object> res = new HashMap<>();
            res.put("product",module);
            return CustomApiResult.success(res);
        }else if ("getScriptType".equals(action)){
            Map<String,Object> res= new HashMap<>(8);

            Map<String,String> scriptTypes = new HashMap<>(8);

            // Maps each plugin type's enum name to its display name.
            for (KingScriptPluginType value : KingScriptPluginType.values()){
                scriptTypes.put(value.name(),value.getDisplayName());
            }
            res.put("scriptType", scriptTypes);
            return CustomApiResult.success(res);
        }else if ("getAppNameAndBusinessModel".equals(action)){
            Map<String,Object> propValue = (Map<String, Object>) paramMap.get("propValue");
            Map<String, List<String>> appinfo = (Map<String, List<String>>) propValue.get("appinfo");
            Map<String,List<Map<String,String>>> appextcases = new HashMap<>(8);
            List<String> appNumbers = new ArrayList<>();
            // Flattens every app-number list in appinfo into one list; the outer keys are ignored.
            for (List<String> value : appinfo.values()) {
                appNumbers.addAll(value);
            }
            List<String> appIds = new ArrayList<>(10);
            Map<String,String> numIdMap = new HashMap<>(16);
            for (String appNumber : appNumbers) {
                // Seeds each app number with an empty list, so apps without extension cases still
                // appear in the response.
                appextcases.put(appNumber,new ArrayList<>(10));
                String appId =  convertAppId(appNumber);
                appIds.add(appId);
                // numIdMap maps each id back to its number. If two numbers resolve to the same id,
                // the later number wins.
                numIdMap.put(appId, appNumber);
            }

            ISVService.getISVInfo().getId();
            QFilter filter = new QFilter("bizapp", "in", appIds);
            // Only extension cases with status C are loaded.
            QFilter filter1 = new QFilter("status","=","C");
            QFilter qFilter = filter.and(filter1);
            String selectFields = "number,name,interface,isv,status,bizapp";
            Map<Object,DynamicObject> bos_bizextcase = BusinessDataServiceHelper.loadFromCache("bos_bizextcase", selectFields,qFilter.toArray());
            for (DynamicObject extcase : bos_bizextcase.values()) {
                DynamicObject appInfo =  (DynamicObject)extcase.get("bizapp") ;
                String appnumber = numIdMap.get(appInfo.getString("id"));
                Map<String, String> map = new HashMap<>(5);
                map.put("number",extcase.getString("number"));
                map.put("name",extcase.getString("name"));
                map.put("interface",extcase.getString("interface"));
                map.put("isv",extcase.getString("isv"));
                map.put("status",extcase.getString("status"));
                // An app id missing from numIdMap yields a null key, and that key gets its own
                // list here.
                if (appextcases.get(appnumber) == null) {
                    List<Map<String, String>> bizextcaseList = new ArrayList<>();
                    appextcases.put(appnumber, bizextcaseList);
                }
                appextcases.get(appnumber).add(map);
            }

            Map<String,Object> res = new HashMap<>();
            res.put("bizextcase",appextcases);
            return CustomApiResult.success(res);
        }else if ("getTsModelContent".equals(action)){
            Map<String,Object> propValue = (Map<String, Object>) paramMap.get("propValue");
            String scriptType = propValue.get("scriptType").toString();
            // valueOf throws IllegalArgumentException when scriptType names no plugin type.
            String templateId = KingScriptPluginType.valueOf(scriptType).getTemplateId();
            String fileContent = "";

            Map<String,Object> res = new HashMap<>();
            // 如果没有对应的路由模版，默认返回空文件
            if (StringUtils.isBlank(templateId)) {
                res.put("fileContent", fileContent);
            } else {
                String selectFields = "txt_scriptcontext_tag";
                QFilter filter = new QFilter("id", "=", templateId);
                // Loads the template's script text by id; a missing row leaves the content empty.
                DynamicObject bos_tsmodel = BusinessDataServiceHelper.loadSingle("ide_pluginscript",selectFields, filter.toArray());
                if (bos_tsmodel != null) {
                    fileContent = bos_tsmodel.getString("txt_scriptcontext_tag");
                }
                res.put("fileContent", fileContent);
            }
            return CustomApiResult.success(res);
        }else if ("getTsModelContentByBusiness".equals(action)) {
            Map<String,Object> propValue = (Map<String, Object>) paramMap.get("propValue");
            String businessModelNumber = propValue.get("selectedModel").toString();
            propValue.get("fullPath").toString();
            propValue.get("app").toString();
            String isv = ISVService.getISVInfo().getId();
            QFilter filter = new QFilter("isv","=",isv);
            QFilter filter1 = new QFilter("number", "=", businessModelNumber);
            QFilter qFilter = filter.and(filter1);
            String selectFields = "tssample_tag,interface";
            // Looks up the extension case by the current ISV and the selected model number.
            DynamicObject object = BusinessDataServiceHelper.loadSingle("bos_bizextcase", selectFields, qFilter.toArray());
            String fileContent = "";
            if (object != null) {
                String fileJson = object.getString("tssample_tag");
                // A case without a sample fails with code 1001, while a missing case fails with
                // code -1 below.
                if (StringUtils.isBlank(fileJson)) {
                    // 返回错误
                    return CustomApiResult.fail("1001", "ext case is empty!");
                }
                Map<String, Object> tsSample = (Map<String, Object>)SerializationUtils.fromJsonString(fileJson, Map.class);
                if (tsSample != null && tsSample.size() > 0) {
                    fileContent = tsSample.get("text_ts").toString();
                    // Strips Markdown code fences and surrounding whitespace at both ends. For
                    // example, three backticks, a newline, the text code, a newline and three
                    // backticks reduce to code.
                    fileContent = fileContent.replaceAll("^(\\s*```+\\s*)+|(\\s*```+\\s*)+$", "");
                }
                Map<String,Object> res = new HashMap<>();
                res.put("fileContent", fileContent);
                return CustomApiResult.success(res);
            }
            return CustomApiResult.fail("-1", ResManager.loadKDString("未找到对应的业务扩展模版。", "ScriptService_2", "bos-kingscript-console", new Object[0]));
        }else if ("loadScriptsByAppId".equals(action)) {
            Map<String,Object> propValue = (Map<String, Object>) paramMap.get("propValue");
            String appId = propValue.get("appId").toString();
            // The appId from the request is passed through unchanged, with no number-to-id
            // conversion.
            Map<String, Map<String, String>> scripts = ScriptDBHelper.loadScriptToCompared(appId);
            Map<String,Object> res = new HashMap<>();
            res.put("scriptsInfo",scripts);
            return CustomApiResult.success(res);
        }else if ("deleteScript".equals(action)) {
            Map<String,Object> res = new HashMap<>();
            Map<String,Object> propValue = (Map<String, Object>) paramMap.get("propValue");
            String scriptNumber = propValue.get("scriptnumber").toString();
            // With an appId the script is deleted by name within that app; without one, by script
            // number alone.
            if (propValue.containsKey("appId")){
                String appId = propValue.get("appId").toString();
                ScriptDBHelper.deleteScriptByScriptName(scriptNumber,appId);
            }else {
                ScriptDBHelper.deleteScriptByScriptNumber(scriptNumber);
            }
            return CustomApiResult.success(res);
        }else if ("getScriptContent".equals(action)){
            Map<String,Object> res = new HashMap<>();
            Map<String,Object> propValue = (Map<String, Object>) paramMap.get("propValue");
            String className = propValue.get("classname").toString();
            // Returns the stored content for the given class name under data.
            res.put("data",ScriptDBHelper.loadScriptContent(className));
            return CustomApiResult.success(res);
        }
        return CustomApiResult.fail("-1","no such method");
    }

    /**
     * Compares dotted numeric versions segment by segment and treats missing segments as 0, so 7.0
     * equals 7.0.0. It returns the difference of the first differing segment: 7.0.10 against 7.0.1
     * gives 9. A non-numeric segment throws NumberFormatException, and checkPermission does not
     * catch it.
     */
    public int compareVersion(String curVersion, String targetVersion) {
        String[] parts1 = curVersion.split("\\.");
        String[] parts2 = targetVersion.split("\\.");
        int maxLength = Math.max(parts1.length, parts2.length);

        for (int i = 0; i < maxLength; i++) {
            // 如果当前部分不存在，则视为 0
            int num1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int num2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;

            if (num1 != num2) {
                return num1 - num2;
            }
        }

        return 0;
    }

    /**
     * Entry point for per-app maps whose contents are already plain text: it sets isDecode to true
     * and skips the production check.
     */
    public void doPushScripts(Map<String, Map<String, String>> addScriptsByApp, Map<String,Map<String, String>> updateScriptsByApp, Map<String,List<String>> deleteScriptsByApp) {
        logger.info("Executing doPushScripts");
        Map<String, Object> extraParam = new HashMap<>(3);
        extraParam.put("throwCompileExcept", true);
        extraParam.put("clientType", "vscode");
        extraParam.put("isDecode",true);
        processAndPushScripts(addScriptsByApp, updateScriptsByApp, deleteScriptsByApp, extraParam);
    }
    /**
     * Applies one app's changes in order: insert, then update, then delete. Code starts at 0, and
     * each helper result is merged into the result, which can replace the code. A later step runs
     * only while the code is still 0. The result of the delete step is not merged, so it cannot
     * change the returned code.
     */
    public Map<String,Object> doMsPushScripts(Map<String,Map<String,String>> addScriptsByApp, Map<String,Map<String,String>> updateScriptsByApp, Map<String,List<String>> deleteScriptsByApp, Map<String, Object> extraParam) {
        logger.info("Executing micro-service push scripts");
        Map<String, Object> result = new HashMap<>(2);
        result.put("code", 0);
        if (MapUtils.isNotEmpty(addScriptsByApp)) {
            Map<String, Object> insert = this.scriptDBHelper.insert(addScriptsByApp, extraParam);
            result.putAll(insert);
        }
        Integer statusCode = (Integer)result.get("code");
        if (MapUtils.isNotEmpty(updateScriptsByApp) && statusCode == 0) {
            Map<String, Object> update = this.scriptDBHelper.update(updateScriptsByApp, extraParam);
            result.putAll(update);
        }
        statusCode = (Integer)result.get("code");
        if (MapUtils.isNotEmpty(deleteScriptsByApp) && statusCode == 0)
            this.scriptDBHelper.delete(deleteScriptsByApp);
        return result;
    }

    private Map<String, Map<String, String>> decodeBase64AppScriptsMap(Map<String, Map<String, String>> encodedAppScripts) {
        // Null or empty input is returned as is, so callers keep their null checks.
        if (MapUtils.isEmpty(encodedAppScripts)) {
            return  encodedAppScripts;
        }
        // Decodes each inner path, normalizing it to forward slashes, and decodes each body; the
        // outer app-id keys are kept.
        return encodedAppScripts.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().entrySet().stream().collect(Collectors.toMap(script -> convertToUnixPath(decodeBase64(script.getKey())), script -> decodeBase64(script.getValue())))));
    }

    private Map<String, List<String>> decodeBase64AppScriptsList(Map<String, List<String>> encodedAppScripts) {
        if(MapUtils.isEmpty(encodedAppScripts)) {
            return encodedAppScripts;
        }
        // Same decoding as the map variant, applied to delete paths, with list order kept.
        return encodedAppScripts.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().stream().map(script -> convertToUnixPath(decodeBase64(script))).collect(Collectors.toList())));
    }

    public String convertAppId(String appNumber) {
        return AppReader.getAppIdByNumber(appNumber);
    }

    public String convertAppNumber(String appId) {
        // Prefers the master app's number and otherwise reads the number directly by id, like the
        // routing in processAndPushScripts.
        AppInfo masterAppInfo = MetadataDao.getMasterAppInfo(appId);
        return masterAppInfo != null ? masterAppInfo.getNumber() : AppReader.getAppNumberById(appId);
    }

    private String decodeBase64(String str) {
        // Uses the standard Base64 alphabet; malformed input throws IllegalArgumentException and
        // aborts the whole request.
        byte[] decode = Base64.getDecoder().decode(str);
        return new String(decode, StandardCharsets.UTF_8);
    }

    private String convertToUnixPath(String path) {
        // Replaces every backslash with a forward slash, so stored paths use one separator; null
        // passes through.
        if (path == null) return null;
        return path.replace("\\", "/");
    }

    @ApiPostMapping({"kingscript/dev/vscode/evaltest"})
    public CustomApiResult<Map<String,Object>> evalTest(@ApiParam(value="脚本内容",required = true)
                                                        String ts,@ApiParam(value="覆盖率目录",required = true)
                                                        String covPath) throws IOException {
        if (EnvTypeHelper.isProductEnv() || EnvTypeHelper.EnvType.Product == EnvTypeHelper.getCurrentEnvType()) {
            return CustomApiResult.fail("102", ResManager.loadKDString("当前环境是生产环境，不允许执行命令。", "ProjectGuidPlugin_14", "bos-kingscript-console", new Object[0]));
        }
        Map<String, Object> result = new HashMap<>(16);

        // Normalizes the test script path before matching it against stored class names.
        ts = ts.replace("\\", "/");
        QFilter filter = new QFilter("classname", "=", ts);
        DynamicObject pluginscript = BusinessDataServiceHelper.loadSingle("ide_pluginscript",
                "id,scripttype,bizappid,txt_scriptcontext_tag", filter.toArray());
        // Fails with code -1 when no stored script matches the path.
        if (pluginscript == null) {
            return CustomApiResult.fail("-1", "script did not exist");
        }
        String sourceCode = pluginscript.getString("txt_scriptcontext_tag");

        KSUnitTestResult testResult;
        CoverageCollector collector;

        // Runs the test with a fresh engine that is closed when the block exits. The collector is
        // kept for the coverage step.
        try (KingScriptEngine engine = ProjectInitializerManager.getEngine(false)) {
            testResult = engine.evalTest(sourceCode, covPath);
            collector = testResult.getCollector();
            result.put("data",testResult);
        }

        ConcurrentMap<String, CoverageCollector.CoverageInfo> coverageData = collector.getCoverageData();
        // No coverage data is treated as a failed run: the test errors are logged and the call
        // fails with code -1.
        if (coverageData.isEmpty()) {
            logger.error(testResult.getErrors().toString());
            return CustomApiResult.fail("-1", ResManager.loadKDString("获取覆盖率数据失败。", "ScriptService_1", "bos-kingscript-console", new Object[0]));
        }
        Set<String> scriptPaths = coverageData.keySet();
        DynamicObject[] objs = BusinessDataServiceHelper.load("ide_pluginscript", "id, classname",
                new QFilter[]{new QFilter("classname", "in", scriptPaths)});
        // Maps each covered class name to its script id; if class names repeat, the first id is
        // kept.
        Map<String, String> scriptIdMap = Arrays.stream(objs).collect(Collectors.toMap(
                obj -> obj.getString("classname"),
                obj -> obj.getString("id"),
                (existing, replacement) -> existing
        ));
        List<DynamicObject> covDatas = new ArrayList<>(10);
        List<String> scriptIds = new ArrayList<>(10);
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("ide_script_coverage");
        coverageData.entrySet().forEach(entry -> {
            DynamicObject covData = new DynamicObject(entityType);
            covData.set("pluginscript", scriptIdMap.get(entry.getKey()));
            // Every row gets the LcovGenerator output for the whole collector, so all rows carry
            // the same text.
            covData.set("lcovdata_tag", LcovGenerator.generateLcovContent(collector));
            int totalLines = entry.getValue().getTotalLines();
            covData.set("lines", totalLines);
            long covLines = LcovGenerator.generateCovLines(entry.getValue());
            // Turns the script's covered and total lines into a percentage, for example 37 of 50
            // becomes 74.0.
            covData.set("linecov", calculateCoverage(covLines,totalLines));
            covData.set("creater", RequestContext.get().getCurrUserId());
            // Formatting to seconds and parsing back gives a Timestamp with zero fractional
            // seconds.
            covData.set("createdate", Timestamp.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format( new Date())));
            covData.set("modifier", RequestContext.get().getCurrUserId());
            covData.set("modifydate", Timestamp.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format( new Date())));
            scriptIds.add(scriptIdMap.get(entry.getKey()));
            covDatas.add(covData);
        });
        // The old coverage rows of the covered scripts are deleted before the new ones are saved,
        // so each script keeps only its latest run.
        if (!covDatas.isEmpty()){
            // 删除该脚本下原有覆盖率数据
            DeleteServiceHelper.delete("ide_script_coverage",new QFilter[]{
                    new QFilter("pluginscript","in",scriptIds)
            }, scriptIds.size());

            SaveServiceHelper.save(covDatas.toArray(new DynamicObject[0]));
        }
        return CustomApiResult.success(result);
    }

    /**
     * covLines 应小于等于 totalLines
     * 返回 0-100 的覆盖率值（保留两位小数）
     */
    private static double calculateCoverage(long hits, long total) {
        // A zero total returns 0 instead of letting BigDecimal.divide throw ArithmeticException.
        if (total == 0) {
            return 0.0;
        }
        // Divides to four decimals with HALF_UP, scales to percent, then fixes two decimals. 1 of
        // 3 gives 0.3333, which becomes 33.33, and 2 of 3 gives 66.67.
        BigDecimal coverage = BigDecimal.valueOf(hits)
                .divide(BigDecimal.valueOf(total), 4, RoundingMode.HALF_UP)
                .multiply(BigDecimal.valueOf(100))
                .setScale(2, RoundingMode.HALF_UP);

        return coverage.doubleValue();
    }

    // 在不声明受检异常的 lambda 中原样抛出异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unwrapped even when it is
        // checked. The RuntimeException return type lets callers write throw sneakyThrow(t) as a
        // statement.
        throw (T) thrown;
    }

    /**
     * Holds one app's three change sets. Any set absent from the input stays null, and the has
     * methods treat null and empty alike.
     */
    static class ScriptGroup {
        private Map<String, String> addScripts;
        private Map<String, String> updateScripts;
        private List<String> deleteScripts;

        /**
         * Builds one group per app id across the three input maps; computeIfAbsent reuses the
         * group when an app appears in more than one of them. Null input maps are skipped, so an
         * app present only in updates gets a group whose adds and deletes are null.
         */
        public static Map<String, ScriptGroup> groupScriptsByApp(Map<String, Map<String, String>> addScriptsByApp, Map<String, Map<String, String>> updateScriptsByApp, Map<String, List<String>> deleteScriptsByApp) {
            Map<String, ScriptGroup> result = new HashMap<>();
            if (addScriptsByApp != null)
                for (Map.Entry<String, Map<String, String>> entry : addScriptsByApp.entrySet()) {
                    String appId = entry.getKey();
                    result.computeIfAbsent(appId, k -> new ScriptGroup()).setAddScripts(entry.getValue());
                }
            if (updateScriptsByApp != null)
                for (Map.Entry<String, Map<String, String>> entry : updateScriptsByApp.entrySet()) {
                    String appId = entry.getKey();
                    result.computeIfAbsent(appId, k -> new ScriptGroup()).setUpdateScripts(entry.getValue());
                }
            if (deleteScriptsByApp != null)
                for (Map.Entry<String, List<String>> entry : deleteScriptsByApp.entrySet()) {
                    String appId = entry.getKey();
                    result.computeIfAbsent(appId, k -> new ScriptGroup()).setDeleteScripts(entry.getValue());
                }
            return result;
        }

        public void setAddScripts(Map<String, String> addScripts) {
            this.addScripts = addScripts;
        }

        public void setUpdateScripts(Map<String, String> updateScripts) {
            this.updateScripts = updateScripts;
        }

        public void setDeleteScripts(List<String> deleteScripts) {
            this.deleteScripts = deleteScripts;
        }

        public boolean hasAddScripts() {
            return MapUtils.isNotEmpty(this.addScripts);
        }

        public boolean hasUpdateScripts() {
            return MapUtils.isNotEmpty(this.updateScripts);
        }

        public boolean hasDeleteScripts() {
            return CollectionUtils.isNotEmpty(this.deleteScripts);
        }

        public Map<String, String> getAddScripts() {
            return this.addScripts;
        }

        public Map<String, String> getUpdateScripts() {
            return this.updateScripts;
        }

        public List<String> getDeleteScripts() {
            return this.deleteScripts;
        }
    }

}
