/*
 * Reads and writes script records in the plugin-script entity, together with scriptlet and
 * multilingual records, for a script editing and publishing workflow. The static loaders filter by
 * engine type "1", app id, class path or the current ISV, and return maps keyed by script path or
 * script number. loadScriptlets turns scriptlet groups and their scriptlets into code-completion
 * snippets. The instance methods insert and update build or load DynamicObjects and pass them to
 * compileScript, which compiles their TypeScript source, rejects blacklisted imports and writes
 * the type, version, encrypted target and source map back onto the same objects before they are
 * saved. insert takes a distributed lock per path and checks existence again while holding the
 * locks; update and delete set or clear a per-path version through ScriptVersionManager.
 */
package kd.bos.kingscript.openapi.development.helper;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.devportal.common.kingscript.KingScriptPluginType;
import kd.bos.devportal.common.kingscript.KingScriptType;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ProjectInitializerManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SystemPropertyUtils;
import kd.sdk.kingscript.engine.KingScriptEngine;
import kd.sdk.kingscript.engine.compile.CompileResult;
import kd.sdk.kingscript.engine.compile.CompileTool;
import kd.sdk.kingscript.lib.crypto.CryptoUtil;
import kd.sdk.kingscript.lib.version.ScriptVersionManager;
import kd.sdk.kingscript.log.Logs;
import kd.sdk.kingscript.transpiler.model.ImportDeclaration;
import kd.sdk.kingscript.util.Tuple;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * Script操作帮助类。
 *
 */
public class ScriptDBHelper {

    private static final Logger logger = Logs.getLogger();

    private static final String ENTITY_NAME = "ide_pluginscript";
    private static final String ROW_KEY_NAME = "RowKey";
    private static final String SCRIPTNUMBER = "scriptnumber";
    private static final String CODE = "kingscripteditap";
    private static final String SCRIPT_NAME = "scriptName";
    private static final String DESCRIPTION = "description";

    /**
     * Entity name of the plugin-script records that nearly every query, insert, update and delete
     * in this class works on.
     */
    private static final String IDE_PLUGINSCRIPT = "ide_pluginscript";
    private static final String TXT_SCRIPTNAME = "txt_scriptname";
    private static final String TXT_SCRIPTNUMBER = "txt_scriptnumber";
    /**
     * Plain content field. Insert and update write a single space into it and keep the real
     * TypeScript source in the "_tag" field, which is the field every loader reads.
     */
    private static final String TXT_SCRIPTCONTENT = "txt_scriptcontext";
    private static final String TXT_SCRIPTCONTENT_TAG = "txt_scriptcontext_tag";
    private static final String TXT_SCRIPTCOMPILE_TAG = "txt_scriptcompile_tag";
    private static final String TXT_SCRIPTSRCMAP_TAG = "txt_scriptsrcmap_tag";
    private static final String KEY_BIZAPPID = "bizappid";
    private static final String KEY_BIZUNITID = "bizunitid";
    private static final String CLASSNAME = "classname";
    private static final String MODIFYDATE = "modifydate";
    private static final String MODIFIER_ID = "modifier_id";
    private static final String SCRIPTMODULE = "scriptmodule";
    private static final String ENGINETYPE = "enginetype";
    private static final String SCRIPT_TYPE = "scriptType";
    private static final String CREATER = "creater";
    private static final String CREATEDATE = "createdate";
    private static final String MODIFIER = "modifier";
    private static final String ID = "id";
    private static final String ISV = "isv";
    /**
     * Pattern used to format the current time before Timestamp.valueOf. It has no millisecond
     * part, so stored create and modify times always have a zero fraction of a second.
     */
    private static final String DATEFM = "yyyy-MM-dd HH:mm:ss";
    private static final String PLUGIN = "plugin";
    private static final String CBOX_SCRIPT_TYPE = "cbox_script_type";
    private static final String SUCCESS_OBJ = "successObj";
    private static final String STATUS_CODE = "code";
    private static final String THROW_COMPILE_EXCEPT = "throwCompileExcept";
    private static final String EXCEPTION_MSG = "exceptionMsg";
    private static final String CLIENT_TYPE = "clientType";
    private static final String EDITOR = "editor";
    private static final String BOS_KINGSCRIPT_CONSOLE = "bos-kingscript-console";
    private static final String NUMBER = "number";
    private static final String NAME = "name";
    private static final String GROUP_NUMBER = "groupNumber";
    private static final String GROUP_NAME = "groupName";
    private static final String STATUS = "status";
    private static final String ENABLE = "enable";
    private static final String SCRIPT_CONTEXT_TAG = "script_context_tag";
    private static final String PREFIX = "prefix";
    private static final String BODY = "body";
    private static final String GROUP_ID = "group.id";
    private static final String BOS_SCRIPTLET_GROUP = "bos_scriptlet_group";
    private static final String BOS_SCRIPTLET = "bos_scriptlet";
    private static final String KINGDEE = "kingdee";
    /**
     * Marks a compile message caused by a blacklisted import. insert and update check for it and
     * strip it before returning, and in that case they save nothing. Other compile failures are
     * still saved, with code 1.
     */
    private static final String BLOCKED_PREFIX = "[BLOCKED]";

    // 定义输入格式和输出格式
    private static DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

    /**
     * Standard ISV ids, filled once by the static initializer. isExistSrcByISV copies this list on
     * every call before adding the tenant's configured ids.
     */
    private static String[] FIX_NO_SRC_ISV;
    private static String KINGSCRIPT_PUSH_NOSRC;

    /**
     * Mutable holder of an app id, a script path and a modify time, all kept as strings with no
     * parsing or validation.
     */
    public static class SimpleScriptInfo {
        /**
         * 应用标识
         */
        private String bizappid;

        /**
         * 脚本路径
         */
        private String scriptPath;

        /**
         * 修改时间
         */
        private String modifytime;

        public void setBizappid(String bizappid) {
            this.bizappid = bizappid;
        }

        public void setScriptPath(String scriptPath) {
            this.scriptPath = scriptPath;
        }

        public void setModifytime(String modifytime) {
            this.modifytime = modifytime;
        }


        public String getBizappid() {
            return bizappid;
        }

        public String getScriptPath() {
            return scriptPath;
        }

        public String getModifytime() {
            return modifytime;
        }
    }

    /**
     * 加载脚本片段
     *
     * @return {@link Map }<{@link String }, {@link Object }>
     */
    public static Map<String, Object> loadScriptlets() {
        // Snippets are keyed by scriptlet name, and each holds a prefix, a body as an array of
        // lines, and a description. An empty map comes back when no enabled groups or no
        // scriptlets are found. countMap numbers sample snippets separately within each group
        // number.
        Map<String, Object> result = new HashMap<>(16);
        Map<String, Integer> countMap = new HashMap<>(16);
        // Groups are loaded first because the scriptlet query filters on their ids, and each
        // snippet needs its group's number and name.
        Map<Long, Map<String, String>> groupMap = loadScriptletGroup();
        if (groupMap == null || groupMap.isEmpty()) {
            return result;
        }
        Map<Object, DynamicObject> pluginScripts = loadScriptletByGroup(groupMap);
        if (pluginScripts == null || pluginScripts.isEmpty()) {
            return result;
        }

        // 组装数据结果
        for (DynamicObject script : pluginScripts.values()) {
        	String scriptNumber = script.getString(NUMBER);
            String scriptName = script.getString(NAME);
            String scriptContextTag = script.getString(SCRIPT_CONTEXT_TAG);
            // The group id links a scriptlet to its entry in groupMap. A scriptlet whose group was
            // not loaded is skipped with a warning.
            long groupId = script.getLong(GROUP_ID);
            Map<String, String> groupDetails = groupMap.get(groupId);
            if (groupDetails == null) {
                logger.warn("warn kd.bos.kingscript.openapi.development.helper.ScriptDBHelper.loadScriptlet, " +
                        "groupDetails is null");
                continue;
            }
            String pluginNumber = groupDetails.get(GROUP_NUMBER);
            String pluginName = groupDetails.get(GROUP_NAME);
            // 处理前后缀逻辑
            String title, prefix, description;
            // A group numbered exactly "plugin" gives prefix "kd:" plus the scriptlet number with
            // underscores removed; for example, "on_load" becomes "kd:onload". Any other group
            // gives a sample prefix with a three-digit counter per group; for example, the third
            // scriptlet of group "plugin_form" gets "kd:sample:pluginform003". The counter goes up
            // before the null-content check below, so a skipped scriptlet still uses a number.
            if (StringUtils.equals(PLUGIN, pluginNumber)) {
               title = scriptName;
            	prefix = "kd:" + scriptNumber.replace("_", "");
                description = scriptName;
            } else {
            	title = scriptName;
                // 自增计数，用于生成提示文本
                countMap.put(pluginNumber, countMap.getOrDefault(pluginNumber, 0) + 1);
                String num = String.format("%03d", countMap.get(pluginNumber));
                prefix = "kd:sample:" + pluginNumber.replace("_", "") + num;
				// The localized description is formatted from resource "ScriptDBHelper_1" with the
				// group name, the padded counter and the scriptlet name.
				description = ResManager.getKDString("ScriptDBHelper_1", BOS_KINGSCRIPT_CONSOLE, new Object[]{pluginName, num, scriptName});
            }
            if (scriptContextTag == null) {
                logger.warn("warn kd.bos.kingscript.openapi.development.helper.ScriptDBHelper.loadScriptlet, scriptContextTag is null");
                continue;
            }
            // Splits on LF or CRLF, so a body of "a\r\nb" becomes ["a", "b"] whichever line ending
            // was stored.
            String[] body = scriptContextTag.split("\\r?\\n");
            Map<String, Object> snippet = new HashMap<>(3);
            snippet.put(PREFIX, prefix);
            snippet.put(BODY, body);
            snippet.put(DESCRIPTION, description);
            // key是名称，脚本片段在用户脚本中也要作为key在代码提示中提示，所以要求不重复的
            result.put(title, snippet);
        }
        return result;
    }

    /**
     * 加载脚本片段群
     *
     * @return {@link Map }<{@link Long }, {@link Map }<{@link String }, {@link String }>>
     */
    private static Map<Long, Map<String, String>> loadScriptletGroup() {
        // Selects groups whose ISV is the fixed ISV constant, whose status is "C", whose enable
        // flag is "1" and whose number contains "plugin". This covers the exact "plugin" group as
        // well as the sample groups handled in loadScriptlets.
        QFilter[] qFilters = new QFilter(ISV, "=", KINGDEE)
                .and(new QFilter(STATUS, "=", "C"))
                .and(new QFilter(ENABLE, "=", "1"))
                .and(new QFilter(NUMBER, "like", "%plugin%"))
                .toArray();
        String selectProperties = ID + ", " + NUMBER + ", " + NAME + ", " + ISV;
        Map<Object, DynamicObject> pluginGroups = BusinessDataServiceHelper.loadFromCache(
                BOS_SCRIPTLET_GROUP, selectProperties, qFilters, "createtime asc");
        // Maps each group id to its number and name under the GROUP_NUMBER and GROUP_NAME keys;
        // the ISV is selected but not kept.
        Map<Long, Map<String, String>> groupMap = new HashMap<>(16);
        for (DynamicObject group : pluginGroups.values()) {
            Map<String, String> map = new HashMap<>(2);
            long groupId = group.getLong(ID);
            String groupNumber = group.getString(NUMBER);
            String groupName = group.getString(NAME);
            map.put(GROUP_NUMBER, groupNumber);
            map.put(GROUP_NAME, groupName);
            groupMap.put(groupId, map);
        }
        return groupMap;
    }

    /**
     * 加载脚本片段
     *
     * @param groupMap 脚本片段群映射
     * @return {@link Map }<{@link Object }, {@link DynamicObject }>
     */
    private static Map<Object, DynamicObject> loadScriptletByGroup(Map<Long, Map<String, String>> groupMap) {
        // Uses the same ISV, status and enable filters as the group query, plus the group id being
        // one of the keys loaded there.
        QFilter[] qFilters = new QFilter(ISV, "=", KINGDEE)
                .and(new QFilter(STATUS, "=", "C"))
                .and(new QFilter(ENABLE, "=", "1"))
                .and(new QFilter(GROUP_ID, "in", groupMap.keySet()))
                .toArray();
        String selectProperties = ID + ", " + NUMBER + ", " + NAME + ", "
                + SCRIPT_CONTEXT_TAG + ", " + GROUP_ID + ", " + ISV;
        Map<Object, DynamicObject> pluginScripts = BusinessDataServiceHelper.loadFromCache(
                BOS_SCRIPTLET, selectProperties, qFilters, "createtime asc");
        return pluginScripts;
    }

    public static Map<String, List<String>> loadScriptPathByBizAppIdFromCache(IPageCache pageCache) {
    	// The result is stored as JSON under a fixed page-cache key. Later calls on the same page
    	// cache return the stored map and do not see scripts saved after the first call.
    	String resultJson = pageCache.get("loadScriptPathByBizAppIdFromCache");
        if (StringUtils.isNotBlank(resultJson)) {
            return SerializationUtils.fromJsonString(resultJson, Map.class);
        }
        Map<String, List<String>> result = loadScriptPathByBizAppId();
        pageCache.put("loadScriptPathByBizAppIdFromCache", SerializationUtils.toJsonString(result));
        return result;
    }

    private static Map<String, List<String>> loadScriptPathByBizAppId() {
        // Only engine-type "1" records are loaded, newest modify date first, so each app's list is
        // in descending modify order. Plugin scripts are not filtered by ISV here.
        QFilter[] qFilters = new QFilter(ENGINETYPE, "=", "1").toArray();
        String selectProperties = "id, classname, bizappid, enginetype, modifydate";
        DynamicObject[] pluginscripts = BusinessDataServiceHelper.load(IDE_PLUGINSCRIPT,
                selectProperties, qFilters, MODIFYDATE + " desc");
        
        //获取当前应用isv
        String currentISV = ISVServiceHelper.getISVInfo().getId();
        
        //查询多语脚本类
        QFilter[] i18nqFilters = new QFilter(ISV, "=", currentISV).toArray();
        String i18nSelectProperties = "id, classname, bizapp";
        DynamicObject[] plugini18ns = BusinessDataServiceHelper.load("bos_vscode_multilingual_o",
        		i18nSelectProperties, i18nqFilters);
        
        //多语脚本结果集
        Map<String, List<String>> multiLangResult = new HashMap<>();
        // Groups multilingual class names by their bizapp field and adds ".json" to each, so class
        // name "app_lang" is listed as "app_lang.json".
        if (plugini18ns != null && plugini18ns.length > 0) {
            for (DynamicObject data : plugini18ns) {
            	String bizappid = data.getString("bizapp");
            	List<String> result = multiLangResult.computeIfAbsent(bizappid, s -> new ArrayList<>());
            	// Language files are listed by their .json path, as publishXML takes them.
            	String scriptPath = data.getString("classname") + ".json";
            	result.add(scriptPath);
            }
        }
        
        //插件脚本结果集
        Map<String, List<String>> allResult = new HashMap<>();
        if (pluginscripts != null && pluginscripts.length > 0) {
            for (DynamicObject data : pluginscripts) {
            	String bizappid = data.getString(KEY_BIZAPPID);
            	List<String> result = allResult.computeIfAbsent(bizappid, s -> new ArrayList<>());
            	String scriptPath = data.getString(CLASSNAME);
            	result.add(scriptPath);
            }
        }
        
      //多语结果并入已有应用的插件脚本结果集
        for(Map.Entry<String, List<String>> entry : multiLangResult.entrySet()) {
        	String key = entry.getKey();
        	List<String> value = entry.getValue();
        	if (allResult.containsKey(key)) {
        		allResult.get(key).addAll(value);
        	}
        }
        
        return allResult;
    }

    private static Map<String, List<String>> mergeMaps(Map<String, List<String>> map1, Map<String, List<String>> map2) {
        Map<String, List<String>> result = new HashMap<>(map1);
        // 将map2中的所有元素添加到结果Map中
        for (Map.Entry<String, List<String>> entry : map2.entrySet()) {
            String key = entry.getKey();
            List<String> value = entry.getValue();
            if (result.containsKey(key)) {
                // 如果结果Map中已包含相同的key，则将list2添加到list1中
                result.get(key).addAll(value);
            } else {
                // 否则，将map2中的key和value添加到结果Map中
                result.put(key, new ArrayList<>(value));
            }
        }
        return result;
    }

    /**
     * 加载脚本信息
     *
     * @param bizappid bizappid
     *
     */
    public static Map<String, String> loadScriptByBizAppId(String bizappid) {
        // Returns script path mapped to source for one app's engine-type "1" records. Records
        // whose ISV differs from the current ISV, including a blank ISV, are skipped. If the same
        // path appears twice, a warning is logged and the record iterated last wins.
        QFilter[] qFilters = new QFilter(ENGINETYPE, "=", "1")
                .and(new QFilter(KEY_BIZAPPID, "=", bizappid))
                .toArray();
        String selectProperties = "id, classname, txt_scriptcontext_tag, bizappid, enginetype, isv";
        Map<Object, DynamicObject> pluginscripts = BusinessDataServiceHelper.loadFromCache(
                IDE_PLUGINSCRIPT, selectProperties, qFilters);

        Map<String, String> result = new HashMap<>(pluginscripts.size());
        String currentISV = ISVServiceHelper.getISVInfo().getId();
        for (DynamicObject data : pluginscripts.values()) {
            String scriptPath = data.getString(CLASSNAME);
            String scriptContext = data.getString(TXT_SCRIPTCONTENT_TAG);
            String isv = data.getString(ISV);
            if (!StringUtils.equals(isv, currentISV)) {
            	continue;
            }
            if (result.containsKey(scriptPath)) {
                // 输出日志，数据库中存在脚本路径相同的脚本。
                logger.warn("warn kd.bos.kingscript.openapi.development.helper.ScriptDBHelper.loadScriptByBizAppId");
            }
            result.put(scriptPath, scriptContext);
        }
        return result;
    }

    /**
    * 加载用于比较的脚本信息
    *
    * @param bizappid bizappid
    * @return 以脚本编号为key的脚本信息
    */
    public static Map<String, Map<String, String>> loadScriptToCompared(String bizappid) {
        // Returns the current ISV's engine-type "1" scripts of one app, keyed by script number.
        // Each value holds the module, path, number, display type and source.
        QFilter[] qFilters = new QFilter(ENGINETYPE, "=", "1")
                .and(new QFilter(KEY_BIZAPPID, "=", bizappid))
                .toArray();
        String selectProperties = "id,classname, scriptmodule,txt_scriptnumber, txt_scriptcontext_tag, txt_scriptname,cbox_script_type,enginetype, isv";
        Map<Object, DynamicObject> pluginscripts = BusinessDataServiceHelper.loadFromCache(
                IDE_PLUGINSCRIPT, selectProperties, qFilters);

        Map<String, Map<String, String>> scripts = new HashMap<>(pluginscripts.size());
        String currentISV = ISVServiceHelper.getISVInfo().getId();

        for (DynamicObject data : pluginscripts.values()) {
            String isv = data.getString(ISV);
            //忽略非当前isv的脚本
            if (!StringUtils.equals(isv, currentISV)) {
                continue;
            }

            Map<String, String> currentScript = new HashMap<>();
            //脚本模块
            currentScript.put(SCRIPTMODULE, data.getString(SCRIPTMODULE));
            //脚本路径
            currentScript.put(CLASSNAME, data.getString(CLASSNAME));
            //脚本编号
            currentScript.put(SCRIPTNUMBER, data.getString(TXT_SCRIPTNUMBER));
            //脚本类型
            String scriptType = data.getString(CBOX_SCRIPT_TYPE);
            // The stored type code is turned into its display name before comparison.
            currentScript.put("scripttype", KingScriptPluginType.fromValue(scriptType).getDisplayName());
            //脚本内容
            String scriptContext = data.getString(TXT_SCRIPTCONTENT_TAG);
            currentScript.put("scriptContext", scriptContext);

            String scriptNumber =  data.getString(TXT_SCRIPTNUMBER);

            // Keyed by number rather than path, so two records that share a number collapse into
            // one entry with no warning, unlike the path-keyed loaders.
            scripts.put(scriptNumber, currentScript);
        }
        return scripts;
    }

    public static void deleteScriptByScriptNumber(String scriptNumber) {
        // The argument is matched against the classname (script path) field, with no app or
        // engine-type filter, so every record with that path is deleted.
        QFilter[] qFilters = new QFilter(CLASSNAME, "=", scriptNumber).toArray();
        DeleteServiceHelper.delete(IDE_PLUGINSCRIPT, qFilters, 1);
    }

    public static void deleteScriptByScriptName(String scriptNumber, String appId) {
        // Backslashes become slashes because extractScriptName only looks for '/'; for example,
        // "a\b\x.ts" becomes "a/b/x.ts" and then name "x".
        scriptNumber = scriptNumber.replace("\\", "/");
        // The name is stored by buildNewData with only the last extension removed.
        QFilter filter = new QFilter(TXT_SCRIPTNAME, "=", extractScriptName(scriptNumber))
                .and("bizappid", "=", appId);
        DeleteServiceHelper.delete(IDE_PLUGINSCRIPT, filter.toArray());
    }

    public static String loadScriptContent(String scriptNumber) {
        QFilter[] qFilters = new QFilter(CLASSNAME, "=", scriptNumber).toArray();
        // Matches on class path only, and returns null when no record exists.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(IDE_PLUGINSCRIPT,
                CLASSNAME + "," + TXT_SCRIPTCONTENT_TAG, qFilters);

        String fileContent =  dynamicObject == null ? null : dynamicObject.getString(TXT_SCRIPTCONTENT_TAG);

        return fileContent;
    }

    /**
     * Loads the single multilingual record of the app for the current ISV. The result is empty, or
     * has one entry mapping its class name to its data.
     */
    public static Map<String, String> loadMultilingualByBizAppId(String bizappid) {
        //当前isv
        String currentISV = ISVServiceHelper.getISVInfo().getId();
        //查询多语脚本类
        QFilter[] qFilters = new QFilter("bizapp", "=", bizappid)
        		.and(new QFilter(ISV, "=", currentISV))
        		.toArray();      
        DynamicObject oriDataObject = BusinessDataServiceHelper.loadSingle("bos_vscode_multilingual_o", qFilters);   
        
        Map<String, String> result = new HashMap<>();
        if (oriDataObject != null) {
        	String multilingualPath = oriDataObject.getString(CLASSNAME);
        	String multilingualData = oriDataObject.getString("multilingualdata_tag");
            result.put(multilingualPath, multilingualData);
        }
        return result;
    }

    /**
     * 加载脚本
     *
     * @param scriptPaths 脚本路径
     * @return {@link Map }<{@link String }, {@link String }>
     */
    public static Map<String, String> loadScriptByScriptPaths(List<String> scriptPaths) {
        // No app or ISV filter: any engine-type "1" record with a listed path is returned, and on
        // a duplicate path the record iterated last wins after a warning.
        QFilter[] qFilters = new QFilter(ENGINETYPE, "=", "1")
                .and(new QFilter(CLASSNAME, "in", scriptPaths))
                .toArray();
        String selectProperties = "id, classname, txt_scriptcontext_tag, bizappid, enginetype";
        Map<Object, DynamicObject> pluginscripts = BusinessDataServiceHelper.loadFromCache(
                IDE_PLUGINSCRIPT, selectProperties, qFilters);

        Map<String, String> result = new HashMap<>(pluginscripts.size());
        for (DynamicObject data : pluginscripts.values()) {
            String scriptPath = data.getString(CLASSNAME);
            String scriptContext = data.getString(TXT_SCRIPTCONTENT_TAG);
            if (result.containsKey(scriptPath)) {
                // 输出日志，数据库中存在脚本路径相同的脚本
                logger.warn("warn kd.bos.kingscript.openapi.development.helper.ScriptDBHelper.loadScriptByScriptPaths");
            }
            result.put(scriptPath, scriptContext);
        }

        return result;
    }

    /**
     * 根据scriptPaths加载需要的脚本的简单信息
     *
     * @param scriptPaths 脚本路径
     * @return {@link Map }<{@link String }, {@link DynamicObject }>
     */
    public static Map<String, DynamicObject> loadSimpleScriptByPaths(String appPkId, List<String> scriptPaths) {
        // No select list is given, so full records come back. update changes and saves these
        // objects, and delete takes their primary keys from them.
        QFilter[] qFilters = new QFilter(ENGINETYPE, "=", "1")
                .and(new QFilter(KEY_BIZAPPID, "=", appPkId))
                .and(new QFilter(CLASSNAME, "in", scriptPaths))
                .toArray();

        Map<Object, DynamicObject> pluginscripts = BusinessDataServiceHelper.loadFromCache(
                IDE_PLUGINSCRIPT, qFilters);

        Map<String, DynamicObject> result = new HashMap<>(pluginscripts.size());
        for (DynamicObject data : pluginscripts.values()) {
            String scriptPath = data.getString(CLASSNAME);
            if (result.containsKey(scriptPath)) {
                // 输出日志，数据库中存在脚本路径相同的脚本
                logger.warn("warn kd.bos.kingscript.openapi.development.helper.ScriptDBHelper.loadSimpleScriptByPaths");
            }
            result.put(scriptPath, data);
        }

        return result;
    }

    /**
     * 根据应用主键加载需要的脚本的主键
     *
     * @param appPkId 应用主键
     * @return {@link List }<{@link String }>
     */
    public static List<String> loadPrimaryScriptByBizAppId(String appPkId) {
        // Returns the primary keys of all engine-type "1" scripts of the app, as strings.
        QFilter[] qFilters = new QFilter(ENGINETYPE, "=", "1")
                .and(new QFilter(KEY_BIZAPPID, "=", appPkId))
                .toArray();

        String selectProperties = ID;
        Map<Object, DynamicObject> pluginscripts = BusinessDataServiceHelper.loadFromCache(
                IDE_PLUGINSCRIPT, selectProperties, qFilters);

        return pluginscripts.values().stream()
                .map(DataEntityBase::getPkValue)
                .map(Object::toString)
                .collect(Collectors.toList());
    }

    /**
     * 根据脚本路径加载主要脚本
     *
     * @param scriptPaths 脚本路径
     * @return {@link List }<{@link String }>
     */
    public static List<String> loadPrimaryScriptByPaths(List<String> scriptPaths) {
        QFilter[] qFilters = new QFilter(ENGINETYPE, "=", "1")
                .and(new QFilter(CLASSNAME, "in", scriptPaths))
                .toArray();

        String selectProperties = ID;
        Map<Object, DynamicObject> pluginscripts = BusinessDataServiceHelper.loadFromCache(
                IDE_PLUGINSCRIPT, selectProperties, qFilters);

        return pluginscripts.values().stream()
                .map(DataEntityBase::getPkValue)
                .map(Object::toString)
                .collect(Collectors.toList());
    }

    /**
     * 根据scriptPaths加载需要的多语脚本的主键
     *
     * @param scriptPaths 脚本路径
     * @return {@link List }<{@link String }>
     */
    public static List<String> loadPrimarymMulLangByPaths(List<String> scriptPaths) {
        //当前isv
        String currentISV = ISVServiceHelper.getISVInfo().getId(); 
        //取 .json 文件的文件名（去掉扩展名）
        List<String> jsonFiles = scriptPaths.stream()
        		.map(element -> element.substring(element.lastIndexOf("/") + 1))
        		.filter(element -> element.endsWith(".json"))
        		.map(element -> element.substring(0, element.length() - ".json".length()))
        		.collect(Collectors.toList());
        // Queries by bare file name. For example, "lang/app_x.json" is reduced to "app_x", and
        // "src/a.ts" is dropped because it is not .json.
        QFilter[] qFilters = new QFilter(ISV, "=", currentISV)
                .and(new QFilter(CLASSNAME, "in", jsonFiles))
                .toArray();
        String selectProperties = CLASSNAME;
        Map<Object, DynamicObject> pluginscripts = BusinessDataServiceHelper.loadFromCache(
                "bos_vscode_multilingual_o", selectProperties, qFilters);

        // Only primary keys are returned, not the selected class names.
        return pluginscripts.values().stream()
                .map(DataEntityBase::getPkValue)
                .map(Object::toString)
                .collect(Collectors.toList());
    }

    /**
     * 加载已存在的脚本路径
     *
     * @param scriptPaths 脚本路径
     * @return {@link Set }<{@link String }>
     */
    public static Set<String> loadExistScriptPaths(List<String> scriptPaths) {
        // Returns the subset of the given paths that already exist as engine-type "1" records.
        // Duplicate paths collapse in the set.
        QFilter[] qFilters = new QFilter(ENGINETYPE, "=", "1")
                .and(new QFilter(CLASSNAME, "in", scriptPaths))
                .toArray();

        String selectProperties = "id, classname";
        Map<Object, DynamicObject> pluginscripts = BusinessDataServiceHelper.loadFromCache(
                IDE_PLUGINSCRIPT, selectProperties, qFilters);
        return pluginscripts.values().stream()
                .map(x -> x.getString(CLASSNAME))
                .collect(Collectors.toSet());
    }


    static {
        // 默认无需推送源码的isv
        FIX_NO_SRC_ISV = ISVService.getStandardIsvs().toArray(new String[0]);
        // Runs once at class load, so the standard ISV list is fixed for the life of the class,
        // while the tenant property named here is read again on every isExistSrcByISV call.
        KINGSCRIPT_PUSH_NOSRC = "kingscript.push.nosrc";
    }

    /**
     * 判断是否需要推送源码
     *
     * @return boolean
     */
    public static boolean isExistSrcByISV() {
        // Returns false when the current ISV is a standard ISV or is listed in the tenant's
        // comma-separated property. For example, with property "isvA,isvB" and current ISV "isvB",
        // the result is false. StringUtils.split drops empty tokens but does not trim them, so "
        // isvB" would not match "isvB".
        String isv = ISVService.getISVInfo().getId();
        List<String> splitISVKeys = new ArrayList<>(Arrays.asList(FIX_NO_SRC_ISV));
        // 按当前租户读取配置
        String noSrcISV = SystemPropertyUtils.getProptyByTenant(KINGSCRIPT_PUSH_NOSRC, RequestContext.get().getTenantId());
        if (StringUtils.isNotBlank(noSrcISV)) {
            splitISVKeys.addAll(Arrays.asList(StringUtils.split(noSrcISV, ",")));
        }
        // 无需推送源码的isv
        if (splitISVKeys.contains(isv)) {
            return false;
        }

        // 其余isv需要推送源码
        return true;
    }


    /**
     * 插入脚本列表
     *
     * @param scriptsByAppid 相应应用标识上的脚本列表
     * @return {@link Map }<{@link String }, {@link Object }>
     */
    @Deprecated
    public Map<String, Object> insert(Map<String, Map<String, String>> scriptsByAppid) {
        // Delegates with throwCompileExcept set to false, so engine failures become a compile
        // message instead of an exception.
        Map<String, Object> extraParam = new HashMap<>(1);
        extraParam.put(THROW_COMPILE_EXCEPT, false);
        return insert(scriptsByAppid, extraParam);
    }

    /**
     * 插入脚本列表
     *
     * @param scriptsByAppid 相应应用标识上的脚本列表
     * @param extraParam     编译脚本需要的编译参数：throwCompileExcept 是否抛出编译异常
     * @return {@link Map }<{@link String }, {@link Object }>
     */
    public Map<String, Object> insert(Map<String, Map<String, String>> scriptsByAppid,
                                      Map<String, Object> extraParam) {
        // 返回处理结果
        Map<String, Object> result = new HashMap<>(10);
        // Result codes: 0 means success; 1 means a compile failure (the scripts are saved unless
        // an import was blocked); 2 means a path conflict or a lock timeout.
        result.put(STATUS_CODE, 0);
        if (MapUtils.isEmpty(scriptsByAppid)) {
            // 不存在任何脚本，返回成功
            return result;
        }

        // Builds new records for every app; apps with an empty script map contribute nothing.
        List<DynamicObject> datas = new LinkedList<>();
        for (Map.Entry<String, Map<String, String>> entry : scriptsByAppid.entrySet()) {
            if (MapUtils.isEmpty(entry.getValue())) {
                continue;
            }

            // 获取需要插入的脚本数据数据
            List<DynamicObject> datasByAppid = collectionNewData(entry.getKey(), entry.getValue(), extraParam);
            datas.addAll(datasByAppid);
        }

        // The existence check uses the class path alone. A record with the same path in any app or
        // engine type rejects the whole batch with code 2, and nothing is saved.
        List<String> classPaths = datas.stream()
                .map(x -> x.getString(CLASSNAME))
                .collect(Collectors.toList());

        QFilter qFilter = new QFilter(CLASSNAME, "in", classPaths);
        boolean exists = QueryServiceHelper.exists(IDE_PLUGINSCRIPT, qFilter.toArray());

        // 数据库中存在相同脚本路径的数据，不处理
        if (exists) {
            result.put(STATUS_CODE, 2);
            result.put(EXCEPTION_MSG, ResManager.loadKDString(
                    "已存在具有相同脚本路径的数据。", "ScriptDBHelper_2", BOS_KINGSCRIPT_CONSOLE, new Object[0]));
            return result;
        }

        // 编译脚本
        // true表示抛出编译异常,false表示吞掉异常
        boolean throwCompileExcept = extraParam.get(THROW_COMPILE_EXCEPT) != null &&
                (boolean) extraParam.get(THROW_COMPILE_EXCEPT);

        String extInterface = extraParam.get("__ExtInterface__") != null ?
                (String) extraParam.get("__ExtInterface__") : "";

        // Compiles before locking. compileScript writes the script type, version, interface and
        // encrypted target onto the objects in datas, so the later save stores its output.
        Tuple<Boolean, String> compileResult = compileScript(datas, throwCompileExcept, extInterface);
        Boolean compileSuccess = compileResult.getKey();
        String compileException = compileResult.getValue();
        // A blocked import returns code 1 with the prefix stripped and saves nothing. Other
        // compile failures fall through and are saved.
        if (!compileSuccess && compileException.startsWith(BLOCKED_PREFIX)) {
            // Blocked script import will block insert
            result.put(STATUS_CODE, 1);
            result.put(EXCEPTION_MSG, compileException.substring(BLOCKED_PREFIX.length()));
            return result;
        }

        String isv = ISVService.getISVInfo().getId();
        if (checkAppIsvMismatch(datas, isv, extraParam, result)) {
            return result;
        }

        // Locks are taken one path at a time under the name "vscode_insert_" plus the path. If any
        // tryLock fails, code 2 is returned and the finally block releases the locks already held.
        List<DLock> locks = new ArrayList<>(classPaths.size());
        Object[] successObj;
        try {
            for (String path: classPaths) {
                DLock lock = DLock.create("vscode_insert_" + path);
                if (lock.tryLock(101000L)) {
                    locks.add(lock);
                } else {
                    result.put(STATUS_CODE, 2);
                    result.put(EXCEPTION_MSG, "Require locks timeout, try later please.");
                    return result;
                }
            }
            // lock 内再次判断 exist，防止已存在脚本覆盖
            exists = QueryServiceHelper.exists(IDE_PLUGINSCRIPT, qFilter.toArray());
            if (exists) {
                result.put(STATUS_CODE, 2);
                result.put(EXCEPTION_MSG, ResManager.loadKDString(
                        "已存在具有相同脚本路径的数据。", "ScriptDBHelper_2", BOS_KINGSCRIPT_CONSOLE, new Object[0]));
                return result;
            }
            // The objects returned by the save are reported as a list under successObj.
            successObj = SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
        } finally {
            // Runs on every exit from the try, including the early returns and exceptions, so no
            // lock is left held.
            locks.forEach(DLock::unlock);
        }
        result.put(SUCCESS_OBJ, Arrays.asList(successObj));

        // 编译失败时返回编译异常信息，code为1
        if (!compileSuccess) {
            result.put(STATUS_CODE, 1);
            result.put(EXCEPTION_MSG, compileException);
        }

        return result;
    }

    private boolean checkAppIsvMismatch(List<DynamicObject> datas, String isv, Map<String, Object> extraParam,
                                        Map<String, Object> result) {
        return false;
    }

    /**
     * Used only by update to turn modify dates into version numbers. SimpleDateFormat keeps
     * mutable state, so calls to update on one instance must not overlap across threads.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /***
     * 更新脚本列表
     *
     * @param scriptsByAppid 相应应用标识上的脚本列表
     * @return {@link Map }<{@link String }, {@link Object }>
     */
    @Deprecated
    public Map<String, Object> update(Map<String, Map<String, String>> scriptsByAppid) {
        // Delegates with throwCompileExcept set to false, like the one-argument insert.
        Map<String, Object> extraParam = new HashMap<>(1);
        extraParam.put(THROW_COMPILE_EXCEPT, false);
        return update(scriptsByAppid, extraParam);
    }

    /***
     * 更新脚本列表
     *
     * @param scriptsByAppid 相应应用标识上的脚本列表
     * @param extraParam     编译脚本需要的编译参数：throwCompileExcept 是否抛出编译异常
     * @return {@link Map }<{@link String }, {@link Object }>
     */
    public Map<String, Object> update(Map<String, Map<String, String>> scriptsByAppid,
                                      Map<String, Object> extraParam) {
        // 返回处理结果
        Map<String, Object> result = new HashMap<>(10);
        // Only paths that already exist for the given app are updated. Paths with no record are
        // ignored, neither inserted nor reported.
        result.put(STATUS_CODE, 0);
        if (MapUtils.isEmpty(scriptsByAppid)) {
            // 不存在任何脚本，返回成功
            return result;
        }

        List<Map<String, DynamicObject>> datasByPathList = new LinkedList<>();
        List<DynamicObject> datas = new LinkedList<>();
        for (Map.Entry<String, Map<String, String>> entry : scriptsByAppid.entrySet()) {
            if (MapUtils.isEmpty(entry.getValue())) {
                continue;
            }

            // 获取相应应用标识上需要更新的脚本数据数据
            Map<String, DynamicObject> datasByPath = loadSimpleScriptByPaths(entry.getKey(),
                    new ArrayList<>(entry.getValue().keySet()));

            datasByPathList.add(datasByPath);

            // 更新脚本内容
            for (Map.Entry<String, DynamicObject> dataEntry : datasByPath.entrySet()) {
                String scriptPath = dataEntry.getKey();
                DynamicObject data = dataEntry.getValue();
                // The returned key is the stored class path that matched the "in" filter, so it
                // finds the submitted source for that path.
                String scriptContext = entry.getValue().get(scriptPath);
                data.set(TXT_SCRIPTCONTENT_TAG, scriptContext);
                data.set(TXT_SCRIPTCONTENT, " ");
                data.set(ENGINETYPE, "1");
                data.set(MODIFIER, Long.valueOf(RequestContext.get().getUserId()));
                // Modify time is set to now, cut to whole seconds by the DATEFM round trip.
                data.set(MODIFYDATE,
                        Timestamp.valueOf(new SimpleDateFormat(DATEFM).format(new Date())));

                // Records with a blank ISV are given the current ISV; a non-blank ISV is kept.
                String isv = data.getString(ISV);
                if (StringUtils.isBlank(isv)) {
                    isv = ISVService.getISVInfo().getId();
                    data.set(ISV, isv);
                }

                // 编辑器客户端使用传入的属性
                String clientType = (String) extraParam.get(CLIENT_TYPE);
                // For the editor client, every script in the call gets the same name, description
                // and number from extraParam. Two paths updated together would end up with
                // identical values.
                if (StringUtils.isNotBlank(clientType) && EDITOR.equals(clientType)) {
                    data.set(TXT_SCRIPTNAME, extraParam.get(SCRIPT_NAME));
                    data.set(DESCRIPTION, extraParam.get(DESCRIPTION));
                    data.set(TXT_SCRIPTNUMBER, extraParam.get(SCRIPTNUMBER));
                }

                datas.add(data);
            }
        }

        // Parsed the same way as in insert: a missing flag means false.
        boolean throwCompileExcept = extraParam.get(THROW_COMPILE_EXCEPT) != null &&
                (boolean) extraParam.get(THROW_COMPILE_EXCEPT);
        String extInterface = extraParam.get("__ExtInterface__") != null ?
                (String) extraParam.get("__ExtInterface__") : "";

        // 编译脚本
        Tuple<Boolean, String> compileResult = compileScript(datas, throwCompileExcept, extInterface);
        Boolean compileSuccess = compileResult.getKey();
        String compileException = compileResult.getValue();
        // A blocked import stops the update before anything is saved.
        if (!compileSuccess && compileException.startsWith(BLOCKED_PREFIX)) {
            // Blocked script import will block update
            result.put(STATUS_CODE, 1);
            result.put(EXCEPTION_MSG, compileException.substring(BLOCKED_PREFIX.length()));
            return result;
        }
        String isv = ISVService.getISVInfo().getId();
        if (checkAppIsvMismatch(datas, isv, extraParam, result)) {
            return result;
        }
        // Saved without locks or a fresh existence check, unlike insert.
        SaveServiceHelper.update(datas.toArray(new DynamicObject[0]));
        // successObj holds the updated objects themselves rather than the save's return value.
        result.put(SUCCESS_OBJ, datas);

        // 编译失败时返回编译异常信息，code为1
        if (!compileSuccess) {
            result.put(STATUS_CODE, 1);
            result.put(EXCEPTION_MSG, compileException);
        }


        // 更新每个脚本的版本
        for (Map<String, DynamicObject> datasByPath : datasByPathList) {
            for (Map.Entry<String, DynamicObject> dataEntry : datasByPath.entrySet()) {
                String scriptPath = dataEntry.getKey();
                DynamicObject data = dataEntry.getValue();

                // 获取修改时间
                Date modifyDate = data.getDate(MODIFYDATE);
                long version = System.currentTimeMillis();
                if (modifyDate != null) {
                    try {
                        version = dateFormat.parse(dateFormat.format(modifyDate)).getTime();
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                }

                // 设置脚本版本
                ScriptVersionManager.setVersion(scriptPath, String.valueOf(version), null);
            }
        }

        return result;
    }

    /**
     * 删除脚本列表
     *
     * @param scriptsByAppid 相应应用标识上的脚本列表
     */
    public void delete(Map<String, List<String>> scriptsByAppid) {
        // Primary keys of the existing records are collected per app and deleted in one call.
        // Versions are then cleared for every requested path, including paths that had no record.
        if (MapUtils.isEmpty(scriptsByAppid)) {
            return;
        }
        List<Object> pkIds = new LinkedList<>();
        List<String> scriptPaths = new ArrayList<>(10);
        for (Map.Entry<String, List<String>> entry : scriptsByAppid.entrySet()) {
            if (CollectionUtils.isEmpty(entry.getValue())) {
                continue;
            }

            // 获取需要删除的脚本数据数据
            scriptPaths.addAll(entry.getValue());
            Map<String, DynamicObject> datasByPath = loadSimpleScriptByPaths(entry.getKey(), entry.getValue());
            for (DynamicObject data : datasByPath.values()) {
                pkIds.add(data.getPkValue());
            }
        }
        // Deletes by entity type and primary key, so only records found under the given app ids
        // are removed.
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(IDE_PLUGINSCRIPT),
                pkIds.toArray(new Object[0]));

        // 清除每个脚本的版本
        for (String scriptPath : scriptPaths) {
            ScriptVersionManager.clearVersion(scriptPath, null);
        }
    }

    /**
     * 获取新增脚本数据数据。
     *
     * @param appPkId 应用主键
     * @param scripts 应用下脚本列表
     * @return {@link List }<{@link DynamicObject }>
     */
    private List<DynamicObject> collectionNewData(String appPkId, Map<String, String> scripts,
                                                  Map<String, Object> extraParam) {
        // Builds one new record per path entry of the app; nothing is saved here.
        List<DynamicObject> datas = new ArrayList<>(scripts.size());
        for (Map.Entry<String, String> entry : scripts.entrySet()) {
            DynamicObject data = buildNewData(appPkId, entry.getKey(), entry.getValue(), extraParam);
            datas.add(data);
        }

        return datas;
    }

    /**
     * 编译脚本
     * Boolean：是否编译成功，true:成功，false:失败
     * String：编译失败时为失败信息，被拦截的导入以 [BLOCKED] 开头
     *
     *
     * @param datas             数据
     * @param throwCompileExcept 是否抛出编译异常
     * @return {@link Tuple }<{@link Boolean }, {@link String }>
     */
    private Tuple<Boolean, String> compileScript(List<DynamicObject> datas, boolean throwCompileExcept, String extInterface) {

        // The key stays false unless every compiled script passes. Only records with a non-blank
        // path and non-blank source are compiled; the others are left unchanged.
        Tuple<Boolean, String> result = new Tuple<>(false, "");

        // 存储需要编译的 ts 脚本源码
        Map<String, String> tsSourceMap = new HashMap<>(10);

        // 按脚本路径保存数据，编译结果写回对应的数据
        Map<String, DynamicObject> saveDynObjDict = new HashMap<>(10);
        for (DynamicObject data : datas) {
            String scriptContext = data.getString(TXT_SCRIPTCONTENT_TAG);
            String scriptPath = data.getString(CLASSNAME);

            if (StringUtils.isNotBlank(scriptPath)
                    && StringUtils.isNotBlank(scriptContext)) {
                tsSourceMap.put(scriptPath, scriptContext);
                saveDynObjDict.put(scriptPath, data);
            }
        }
        // With nothing to compile, the result is (false, "No source find to compile."). That
        // message has no blocked prefix, so insert and update still save and report code 1.
        if (tsSourceMap.isEmpty()) {
            result.setValue("No source find to compile.");
            return result;
        }

        Map<String, CompileResult> compileResultMap = new HashMap<>(10);
        // The engine is closed by try-with-resources after compiling. A null engine gives "compile
        // error". Any Throwable is rethrown after an info log when throwCompileExcept is true;
        // otherwise it becomes "compile error".
        try (KingScriptEngine engine = ProjectInitializerManager.getEngine(false)) {
            if (engine != null) {
                compileResultMap = CompileTool.compile(engine, tsSourceMap);
            } else {
                result.setValue("compile error");
                return result;
            }
        } catch (Throwable e) {
            if (throwCompileExcept) {
                logger.info(e.toString());
                throw e;
            } else {
                result.setValue("compile error");
                return result;
            }
        }

        // The first script found with a blacklisted import returns a prefixed message naming its
        // path and the matched imports. Objects handled earlier in this loop keep the fields
        // already written.
        for (Map.Entry<String, CompileResult> entry : compileResultMap.entrySet()) {
            String scriptPath = entry.getKey();
            CompileResult compileResult = entry.getValue();
            Map<String, String> matched = ImportDeclaration.findBlackListed(compileResult.getImportDeclarations(),
                    CompileTool.blackList);
            if (!matched.isEmpty()) {
                String errorMsg = "Script " + scriptPath + " is not allowed to import: " + matched;
                result.setValue(BLOCKED_PREFIX + errorMsg);
                return result;
            }
            Map<String, Object> exports = compileResult.getExports();
            DynamicObject scriptObj = saveDynObjDict.get(scriptPath);
            // The type is derived from the script's exports and replaces whatever the record held.
            // The version is read from the database once per script.
            String scriptType = KingScriptType.getScriptType(exports);
            scriptObj.set(CBOX_SCRIPT_TYPE, scriptType);
            scriptObj.set("version", getBosVersion());
            scriptObj.getString("interface");
            // interface is reset to blank and filled only for type "6" scripts that export "ext",
            // using the value of its __ExtInterface__ member or blank if that member is absent.
            scriptObj.set("interface", "");
            if ("6".equals(scriptType)) {
                if (exports.containsKey("ext")) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> members = (Map<String, Object>) exports.get("ext");
                    String interfaceType = (members.get("__ExtInterface__") == null) ? "" : members.get("__ExtInterface__").toString();
                    scriptObj.set("interface", interfaceType);
                }
            }

            String compiledScript = compileResult.getTarget();
            if (StringUtils.isNotBlank(compiledScript)) {
                // The compiled target is stored encrypted under the key name "default". A blank
                // target leaves the stored compile field as it was.
                String encryptedScript = CryptoUtil.encrypt("default", compiledScript);
                scriptObj.set(TXT_SCRIPTCOMPILE_TAG, encryptedScript);
            }
            // The source map is stored unencrypted, and only when non-blank.
            if (StringUtils.isNotBlank(compileResult.getSourceMapping())) {
                scriptObj.set(TXT_SCRIPTSRCMAP_TAG, compileResult.getSourceMapping());
            }
        }

        // Reached only when no blocked import was found in any compiled script.
        result.setKey(true);

        return result;
    }

    /**
     * Reads the version column for a fixed product number from the meta route. With several rows,
     * the last row read wins; with none, the result is null. A failed query is logged and yields
     * "".
     */
    private String getBosVersion() {
        String bosVersion = "";
        String sql = "select fversion from t_bas_industry_version where fproductnumber = 'cosmic_bos';";
        try {
            bosVersion = DB.query(DBRoute.meta, sql, resultSet -> {
                try {
                    String version = null;
                    while (resultSet.next()) {
                        version = resultSet.getString("fversion");
                    }
                    return version;
                } catch (Throwable e) {
                    // Rethrows the SQL or other throwable unwrapped from inside the lambda. The
                    // outer catch then logs any Exception, while Errors propagate.
                    throw sneakyThrow(e);
                }
            });
        } catch (Exception e) {
            logger.info("查询发布版本信息异常...", e);
        }
        return bosVersion;
    }

    /**
     * 根据ts脚本代码内容构建数据模型，以便脚本存入数据库
     *
     * @param appId 应用id
     * @param scriptPath 脚本路径
     * @param scriptContext ts脚本代码内容
     * @return {@link DynamicObject }
     */
    private DynamicObject buildNewData(String appId, String scriptPath, String scriptContext,
                                       Map<String, Object> extraParam) {
    	// Fills defaults first, applies the editor overrides next, and then always sets app id,
    	// path and source, so extraParam cannot change those three fields.
    	DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(IDE_PLUGINSCRIPT);

        // 默认值：名称、编号取脚本文件名，模块取脚本路径中的模块部分
        dynamicObject.set(ENGINETYPE, "1");
        // Each new record gets a fresh short UUID as its id before saving.
        dynamicObject.set(ID, Uuid8.generateShortUuid());
        dynamicObject.set(TXT_SCRIPTNAME, extractScriptName(scriptPath));
        dynamicObject.set(TXT_SCRIPTNUMBER, extractScriptName(scriptPath));
        dynamicObject.set(DESCRIPTION, "");
        dynamicObject.set(SCRIPTMODULE, extractScriptModule(scriptPath));
        // Type "6" is only a default: compileScript replaces it with the type derived from the
        // exports whenever the script compiles.
        dynamicObject.set(CBOX_SCRIPT_TYPE, "6");
        dynamicObject.set(KEY_BIZUNITID, "");

        // 编辑器客户端使用传入的属性
        String clientType = (String) extraParam.get(CLIENT_TYPE);
        // For the editor client, name, description, number, module, type and business unit come
        // from extraParam and are the same for every script in the batch.
        if (StringUtils.isNotBlank(clientType) && EDITOR.equals(clientType)) {
            dynamicObject.set(TXT_SCRIPTNAME, extraParam.get(SCRIPT_NAME));
            dynamicObject.set(DESCRIPTION, extraParam.get(DESCRIPTION));
            dynamicObject.set(TXT_SCRIPTNUMBER, extraParam.get(SCRIPTNUMBER));
            dynamicObject.set(SCRIPTMODULE, extraParam.get(SCRIPTMODULE));
            dynamicObject.set(CBOX_SCRIPT_TYPE, extraParam.get(SCRIPT_TYPE));
            dynamicObject.set(KEY_BIZUNITID, extraParam.get(KEY_BIZUNITID));
        }

        dynamicObject.set(KEY_BIZAPPID, appId);
        dynamicObject.set(CLASSNAME, scriptPath);
        dynamicObject.set(TXT_SCRIPTCONTENT_TAG, scriptContext);
        dynamicObject.set(TXT_SCRIPTCONTENT, " ");

        // 创建者、创建日期、修改者、修改时间
        dynamicObject.set(CREATER, Long.valueOf(RequestContext.get().getUserId()));
        dynamicObject.set(CREATEDATE,
                Timestamp.valueOf(new SimpleDateFormat(DATEFM).format(new Date())));
        dynamicObject.set(MODIFIER, Long.valueOf(RequestContext.get().getUserId()));
        dynamicObject.set(MODIFYDATE,
                Timestamp.valueOf(new SimpleDateFormat(DATEFM).format(new Date())));

        // A new record whose ISV is blank is given the current ISV.
        String isv = dynamicObject.getString(ISV);
        if (StringUtils.isBlank(isv)) {
            isv = ISVService.getISVInfo().getId();
            dynamicObject.set(ISV, isv);
        }

        return dynamicObject;
    }

    /**
     * 获取脚本名称
     *
     * @param scriptPath 脚本路径
     * @return {@link String }
     */
    private static String extractScriptName(String scriptPath) {
        // 查找路径中最后一个斜杠的位置
        int lastSlashIndex = scriptPath.lastIndexOf('/');

        // A path without '/' is returned whole, extension included, so "x.ts" stays "x.ts", while
        // "src/x.ts" gives "x". deleteScriptByScriptName depends on the same rule.
        if (lastSlashIndex == -1) {
            // 没有找到斜杠，可能是一个没有路径的文件名
            return scriptPath;
        }

        // 提取斜杠后的部分作为文件名
        String scriptName = scriptPath.substring(lastSlashIndex + 1);

        // 查找文件扩展名的位置
        int dotIndex = scriptName.lastIndexOf('.');

        // Only the last extension is removed: "a/b.c.ts" gives "b.c". A leading dot is kept, so
        // "a/.env" stays ".env".
        if (dotIndex > 0) {
            // 如果找到了扩展名（且不是文件名的开头），去掉扩展名部分
            return scriptName.substring(0, dotIndex);
        }

        // 没有找到扩展名，或者点号是文件名的第一个字符（可能是一个隐藏文件），直接返回文件名
        return scriptName;
    }

    /**
     * 获取模块名称
     *
     * @param scriptPath 脚本路径
     * @return {@link String }
     */
    private String extractScriptModule(String scriptPath) {
        // 查找路径中最后一个斜杠的位置
        int lastSlashIndex = scriptPath.lastIndexOf('/');

        // Only directories that start with "@" and have at least two slashes yield a module.
        // "@s/app/dir/x.ts" gives directory "@s/app/dir" and module "@s/app", while "@s/app/x.ts"
        // and "lib/x.ts" give "".
        if (lastSlashIndex == -1) {
            // 没有找到斜杠，可能是一个没有路径的文件名
            return "";
        }

        // 提取最后一个斜杠前的部分
        String scriptModule = scriptPath.substring(0, lastSlashIndex);

        // 以@开头的路径，从@到第二个/处的内容
        if (scriptModule.startsWith("@")) {
            // If the directory has no slash, index is -1 and the second search starts at 0, which
            // finds nothing as well, so "" is returned.
            int index = scriptModule.indexOf("/");
            int secondSlashIndex = scriptModule.indexOf('/', index + 1);
            if (secondSlashIndex != -1) {
                // 提取第二个/之前的内容
                return scriptModule.substring(0, secondSlashIndex);
            }
        }

        // 没有找到模块路径，返回空
        return "";
    }

    /**
     * Instance entry point for the static existence lookup: it returns the input paths that
     * already exist as engine-type "1" records.
     */
    public Set<String> collectExistPaths(List<String> scriptPaths) {
        Set<String> existsScriptPaths = loadExistScriptPaths(scriptPaths);
        return existsScriptPaths;
    }

    // 在不声明受检异常的 lambda 中原样抛出异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the checked throwable is thrown as it is. The declared
        // RuntimeException return type lets callers write "throw sneakyThrow(e)"; the method never
        // returns.
        throw (T) thrown;
    }

}
