/*
 * Handles commands pushed from a VS Code client by dispatching on the action name to upload or
 * download script files, describe a form's controls, check whether a script can be debugged, and
 * store multilingual text files. doActionWithPage is the single entry point. Most handlers read
 * their input from the "fileinfo" map inside the push content's property map, under keys such as
 * path, content (a hash of the file) and rawContent (the file body). Uploads hand scripts to
 * ScriptService either as new scripts or as updates to existing ones. Downloads compare hashes
 * through ScriptService and then load the stored body through ScriptDBHelper; the handlers share
 * no mutable state.
 */
package kd.bos.kingscript.vscode;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.kingscript.KingScriptLangCacheService;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.isv.ISVService;
import kd.bos.kingscript.openapi.development.ScriptService;
import kd.bos.kingscript.openapi.development.helper.ScriptDBHelper;
import kd.bos.kingscript.vscode.download.CompareResult;
import kd.bos.kingscript.vscode.download.FileInfo;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.EnvTypeHelper;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.sdk.kingscript.exception.ScriptException;

public class TsUtil implements IvsCodeListener {
	/**
	 * Resource group for every localized message returned by the handlers.
	 */
	private static final String BOS_KINGSCRIPT_CONSOLE = "bos-kingscript-console";
	/**
	 * ISV id written to multilingual records when the current ISV id is blank.
	 */
	private static final String KINGDEE = "kingdee";

	@Override
	public CustomApiResult<String> doActionWithPage(PushContent pushContent) {
        // Commands run only when neither production check reports production; otherwise code 102
        // is returned and no handler is dispatched.
        if (!EnvTypeHelper.isProductEnv() && EnvTypeHelper.EnvType.Product != EnvTypeHelper.getCurrentEnvType()) {
			switch (pushContent.getAction()) {
				case "uploadOneTs": {
                    Map<String, Object> propValue = pushContent.getPropValue();
                    Map<String, String> fileInfoMap = (Map<String, String>) propValue.get("fileinfo");
                    String appId = fileInfoMap.get("appId");
                    // A fileinfo map without appId goes to the path-based upload, which takes the
                    // application number from the path; with appId the application's cloud and
                    // number come from the metadata cache.
                    if(appId==null){
                        return uploadOneTsOld(pushContent);
                    }else{
                        return uploadOneTs(pushContent);
                    }
				}
				case "downloadOneTs": {
					return downloadOneTs(pushContent);
				}
				case "getmetadata": {
					return getMetdata(pushContent);
				}
				case "isPluginDebuggable": {
					return isPluginDebuggable(pushContent);
				}
				case "uploadMulFile": {
					return uploadMulFile(pushContent);
				}
				// Unknown actions fail with code 999 and echo the action name back.
				default:
					return CustomApiResult.fail("999", "invalid action:" + pushContent.getAction());
			}
        }else{
            return CustomApiResult.fail("102",ResManager.loadKDString("当前环境是生产环境，不允许执行命令。", "ProjectGuidPlugin_14", BOS_KINGSCRIPT_CONSOLE));
        }
	}

	/**
	 * 判断当前文件是否支持调试.
	 *
	 * @param pushContent 约定pushContent为fileInfo
	 */
	private CustomApiResult<String> isPluginDebuggable(PushContent pushContent) {
		Map<String, Object> propValue = pushContent.getPropValue();
		if (propValue == null || propValue.isEmpty()) {
			return CustomApiResult.fail("003", "propValue can't be null");
		}
		Map<String, String> fileInfoMap = (Map<String, String>) propValue.get("fileinfo");
		if (fileInfoMap == null || fileInfoMap.isEmpty()) {
			return CustomApiResult.fail("004", "fileInfoMap can't be null");
		}
		String fileRawContent = fileInfoMap.get("rawContent");
		if (fileRawContent == null) {
			return CustomApiResult.fail("005", "fileRawContent can't be null");
		}
		// Maps each base class name to its localized display name; a script that extends any of
		// these classes is reported as not debuggable.
		Map<String, String> map = new HashMap<>(16);
		map.put("AbstractTask", ResManager.getKDString("TsUtil_04", BOS_KINGSCRIPT_CONSOLE, new Object[0]));
		map.put("WorkflowPlugin", ResManager.getKDString("TsUtil_05", BOS_KINGSCRIPT_CONSOLE, new Object[0]));
		for (Map.Entry<String, String> plugin : map.entrySet()) {
			String pluginClass = plugin.getKey();
			String pluginName = plugin.getValue();
			// The first alternative matches an import block that renames the plugin class with "as
			// Alias" and, later in the text, a class that extends that same alias through the
			// backreference; the second matches a direct "class X extends AbstractTask {" style
			// declaration.
			String regex = "import\\s*\\{.*?" + pluginClass + ".*?as\\s+(\\w+)?\\s*\\}[\\S\\s]*?class\\s+(\\w+)\\s+extends\\s+(\\1)\\s*\\{|class\\s+(\\w+)\\s+extends\\s+" + pluginClass + "\\s*\\{";
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(fileRawContent);
			// The first matching plugin returns failure 006 with its display name; when a script
			// matches both, HashMap iteration order decides which name is reported.
			if (matcher.find()) {
				return CustomApiResult.fail("006", ResManager.getKDString("TsUtil_03", BOS_KINGSCRIPT_CONSOLE, pluginName));
			}
		}
		return CustomApiResult.success("OK");
	}

	private CustomApiResult<String> getMetdata(PushContent pushContent) {
		String className = (String) pushContent.getPropValue().get("classname");
		if (StringUtils.isBlank(className)) {
			return CustomApiResult.fail("1001", "classname can't be null");
		}
		// 根据classname查询formNumber
		String formId = DB.query(DBRoute.meta, "select fnumber  from t_meta_formdesign tmd\n"
				+ "where tmd.fdata like ? ", new Object[]{"%" + className + "%"}, rs -> {
			// Only the first row is read, so when several form designs contain the class name one
			// of them is picked and the rest are ignored; no row yields an empty string.
			if (rs.next()) {
				return rs.getString("fnumber");
			}
			return "";
		});
		// The client-supplied formid is used only when the class name lookup found nothing.
		if (StringUtils.isBlank(formId)) {
			formId = (String) pushContent.getPropValue().get("formid");
		}
		Map<String, Object> mapResult = new HashMap<>(16);
		mapResult.put("formid", formId);
		if (StringUtils.isNotBlank(formId)) {
			String id = MetadataDao.getIdByNumber(formId, MetaCategory.Form);
			FormMetadata formMetadata = (FormMetadata) MetadataDao.readMeta(id, MetaCategory.Form);
			List<Map<String, String>> list = new ArrayList<>(16);
			for (ControlAp<?> item : formMetadata.getItems()) {
				Map<String, String> map = new HashMap<>(16);
				map.put("key", item.getKey());
				map.put("name", item.getName().toString());
				// Entry controls are reported as grid, field controls as entity, and every other
				// control as form.
				map.put("type", item instanceof EntryAp ? "grid" : (item instanceof FieldAp ? "entity" : "form"));
				list.add(map);
			}
			mapResult.put("items", list);
		}
		// The JSON always carries formid, possibly blank, while items appears only when a form id
		// was available.
		return CustomApiResult.success(SerializationUtils.toJsonString(mapResult));
	}

	public static CustomApiResult<String> uploadOneTs(PushContent pushContent) {
		Map<String, Object> propValue = pushContent.getPropValue();
		Map<String, String> fileInfoMap = (Map<String, String>) propValue.get("fileinfo");
		String path = fileInfoMap.get("path");
		String hash = fileInfoMap.get("content");
		String fileContent = fileInfoMap.get("rawContent");
		String appId=fileInfoMap.get("appId");
		AppInfo appInfo = EntityMetadataCache.getAppInfo(appId);
		String cloudNum=appInfo.getCloudNum();
		String number=appInfo.getNumber();
		// A blank path skips all work and still returns OK.
		if (StringUtils.isNotBlank(path)) {
			path = path.replace("\\", "/");
			String[] dirs = path.split("/");
			String fileName=dirs[dirs.length-1];
			int idx = -1;
			String product="";
			// The loop keeps the last "src" segment that has a following segment, so for
			// "ws/src/a/src/prod/demo.ts" the product is "prod"; a path without such a segment
			// fails with code 1001.
			for (int i = 0; i<dirs.length; i++) {
				if ("src".equals(dirs[i])&&i+1<dirs.length) {
					idx = i+1;
				}
			}
			if (idx == -1) {
				return CustomApiResult.fail("1001", "error path:" + path);
			} else {
				product=dirs[idx];
			}
			StringBuilder filePath=new StringBuilder();
			ScriptService scriptService = (ScriptService) ServiceFactory.getService("ScriptService");
			Map<String, Map<String, String>> scriptsMap = new HashMap<>(8);
			Map<String, String> scripts = new HashMap<>(8);
			// The script number is the text before the first dot, except that names ending in
			// ".test.ts" keep everything before ".ts", so "demo.test.ts" gives "demo.test" rather
			// than "demo".
			String scriptNumber = fileName.split("\\.")[0];
			if(fileName.endsWith(".test.ts")){
				scriptNumber=fileName.substring(0,fileName.indexOf(".ts"));
			}
			// Looks up an already registered script with this number inside the same application
			// to decide between creating and updating.
			QFilter filter = new QFilter("txt_scriptnumber", QCP.equals, scriptNumber).and("bizappid", QCP.equals, appId);
			DynamicObject queryOne = QueryServiceHelper.queryOne("ide_pluginscript", "classname", filter.toArray());
			if(queryOne==null){
				// A new script is keyed by product/cloud number/app number/file name, e.g.
				// "prod/<cloud>/<app>/demo.ts", and passed as the first push argument.
				filePath.append(product).append("/").append(cloudNum).append("/").append(number).append("/").append(fileName);
				scripts.put(filePath.toString(), fileContent);
				scriptsMap.put(appId, scripts);
				scriptService.doPushScripts(scriptsMap, null, null);
			}else{
				// An existing script is keyed by its stored class name and passed as the second
				// push argument, which the push call receives as updates.
				scripts.put(queryOne.getString("classname"), fileContent);
				scriptsMap.put(appId, scripts);
				scriptService.doPushScripts(null,scriptsMap, null);
			}
		}

		return CustomApiResult.success("OK");
	}
	public static CustomApiResult<String> uploadOneTsOld(PushContent pushContent) {
		Map<String, Object> propValue = pushContent.getPropValue();
		Map<String, String> fileInfoMap = (Map<String, String>) propValue.get("fileinfo");
		String path = fileInfoMap.get("path");
		String hash = fileInfoMap.get("content");
		String fileContent = fileInfoMap.get("rawContent");
		if (StringUtils.isNotBlank(path)) {
			path = path.replace("\\", "/");
			String[] dirs = path.split("/");
			int idx = -1;
			// idx becomes a character offset: the position where the segment after the last
			// qualifying "src" starts in the path, so the suffix starts there.
			for (int i = 0; i <dirs.length; i++) {
				if ("src".equals(dirs[i])&&i+1<dirs.length) {
					idx = String.join("/", Arrays.copyOf(dirs, i + 1)).length() + 1;
				}
			}
			if (idx == -1) {
				return CustomApiResult.fail("1001", "error path:" + path);
			}
			// For "ws/src/prod/cloud/app/demo.ts" the suffix is "prod/cloud/app/demo.ts" and the
			// app number is "app", the third suffix segment; a shorter suffix leaves it empty.
			String subfixFilePath = path.substring(idx);

			String[] filePath=subfixFilePath.split("/");
			String appNumber="";
			if(filePath.length>2){
				appNumber=filePath[2];
			}


			List<String> scriptList = new ArrayList<>();
			scriptList.add(subfixFilePath);
			ScriptService scriptService = (ScriptService) ServiceFactory.getService("ScriptService");
			// The returned data maps each requested path to its stored hash; an empty map means
			// the script is not stored yet.
			CustomApiResult<Map<String, String>> apiResult = scriptService.compareScripts(1, "", scriptList);
			// When the comparison call reports failure nothing is pushed, yet OK is still
			// returned.
			if (apiResult.isStatus()) {
                String appId = scriptService.convertAppId(appNumber);
				Map<String, String> data = apiResult.getData();
				Map<String, Map<String, String>> scriptsMap = new HashMap<>();
				Map<String, String> scripts = new HashMap<>();
				scripts.put(subfixFilePath, fileContent);
                scriptsMap.put(appId, scripts);

                // The session is optional; when present, the action is recorded as an addition or
                // a modification before the push.
                Object session = propValue.get("session");
                try {
                    // An unknown script is pushed as new through the first argument.
                    if (data.isEmpty()) {
                        if (session != null) {
                            VsCodeUtil.recordUserAction((String)session, scripts, null, null);
                        }
                        scriptService.doPushScripts(scriptsMap, null, null);
                    } else {
                        String hashInDb = data.get(subfixFilePath);
                        // A changed hash triggers an update push; an identical hash skips the push
                        // entirely.
                        if (!hash.equals(hashInDb)) {
                            if (session != null) {
                                VsCodeUtil.recordUserAction((String)session, null, scripts, null);
                            }
                            scriptService.doPushScripts(null, scriptsMap, null);
                        }
                    }
                } catch (ScriptException e) {
                    // Compilation errors raised by the push become code 002 carrying the exception
                    // message.
                    return CustomApiResult.fail("002", String.format(ResManager.loadKDString("编译失败：%s", "TsUtil_02", BOS_KINGSCRIPT_CONSOLE), e.getMessage()));

                }
			}
		}
		return CustomApiResult.success("OK");
	}

	public static CustomApiResult<String> uploadMulFile(PushContent pushContent) {
		Map<String, Object> propValue = pushContent.getPropValue();
		Map<String, String> fileInfoMap = (Map<String, String>) propValue.get("fileinfo");
		String path = fileInfoMap.get("path");
		String fileContent = fileInfoMap.get("rawContent");
		if (StringUtils.isNotBlank(path)) {
			path = path.replace("\\", "/");
			String[] dirs = path.split("/");
			String fileName=dirs[dirs.length-1];
			// The file name must have exactly three dot-separated parts, e.g. "myapp.demo.json"
			// gives app number "myapp" and class name "myapp.demo".
			String[] fileInfos = fileName.split("\\.");
			if (fileInfos.length != 3)
				return CustomApiResult.fail("-1", ResManager.loadKDString("文件名不符合规范。", "TsUtil_06", BOS_KINGSCRIPT_CONSOLE));
			String appNumber = fileInfos[0];
			String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
			String fclassname = fileInfos[0] + "." + fileInfos[1];
			Gson gson=new Gson();
			// The body is parsed as a flat JSON object from text key to translated text.
			Map<String, String> jsonObj=gson.fromJson(fileContent, Map.class);
			String currentIsv = ISVService.getISVInfo().getId();
			//isv默认为kingdee
			if(StringUtils.isBlank(currentIsv)) {
				currentIsv = KINGDEE;
			}

			//对上传文件先进行原文备份
			DynamicObject ori_upload = BusinessDataServiceHelper.newDynamicObject("bos_vscode_multilingual_o");
			ori_upload.set("classname",fclassname);
			ori_upload.set("bizapp",appId);
			ori_upload.set("multilingualdata_tag",fileContent);
			ori_upload.set("isv",currentIsv);

			// Both tables are filtered by class name and ISV only, so rows from another
			// application with the same class name and ISV are also replaced.
			QFilter[] qFilters = new QFilter("classname", QCP.equals, fclassname).and(new QFilter("isv", QCP.equals, currentIsv)).toArray();
			DynamicObject[] ori_SqlDatas = BusinessDataServiceHelper.load("bos_vscode_multilingual_o", "id", qFilters);
			// Ids of earlier backups for this class and ISV, deleted inside the transaction before
			// the new backup is saved.
			Object[] ori_DeleteIds = Arrays.stream(ori_SqlDatas).map(data -> data.get("id")).filter(Objects::nonNull).toArray();
			List<DynamicObject> datas = new ArrayList<>(5);
			for (Map.Entry<String, String> entry:jsonObj.entrySet()){
				DynamicObject obj= BusinessDataServiceHelper.newDynamicObject("bos_vscode_multilingual");
				obj.set("classname",fclassname);
				obj.set("bizappid",appId);
				obj.set("multilingual_key",entry.getKey());
				obj.set("multilingual_value",entry.getValue());
				obj.set("isv",currentIsv);
				datas.add(obj);
			}
			// Existing rows for this class and ISV are deleted and replaced by one row per JSON
			// key, so keys absent from the new file disappear.
			DynamicObject[] sqlDatas = BusinessDataServiceHelper.load("bos_vscode_multilingual", "id", qFilters);
			Object[] deleteIds = Arrays.stream(sqlDatas).map(data -> data.get("id")).filter(Objects::nonNull).toArray();
			MainEntityType entityType = EntityMetadataCache.getDataEntityType("bos_vscode_multilingual");
			MainEntityType ori_EntityType = EntityMetadataCache.getDataEntityType("bos_vscode_multilingual_o");

			// 本地应用未配置和共享文件存储在同一张表， 同一个isv下 直接删除，保证只有一个文件中的内容
			try (TXHandle h = TX.requiresNew()) {
				// Any failure in the deletes, saves or cache puts marks the new transaction for
				// rollback and rethrows, so the caller gets an exception instead of a result.
				try {
					BusinessDataWriter.delete(entityType, deleteIds);
					BusinessDataWriter.save(entityType, datas.toArray());
					BusinessDataWriter.delete(ori_EntityType, ori_DeleteIds);
					BusinessDataWriter.save(ori_EntityType,new DynamicObject[]{ori_upload});
					for (DynamicObject dynamicObject : datas) {
						String className = dynamicObject.getString("classname");
						String langKey = dynamicObject.getString("multilingual_key");
						String cacheValue = dynamicObject.getString("multilingual_value");
						// Cache key is the class name, an underscore and the text key, e.g.
						// "myapp.demo_title".
						KingScriptLangCacheService.getInstance().put(className +"_"+langKey, cacheValue);
					}
				} catch (Throwable e) {
					h.markRollback();
					throw e;
				}
			}
		}
		return CustomApiResult.success("OK");
	}
	public static CustomApiResult<String> downloadOneTs(PushContent pushContent) {
		Map<String, Object> propValue = pushContent.getPropValue();
		Map<String, String> fileInfoMap = (Map<String, String>) propValue.get("fileinfo");
		FileInfo fileInfo = convertDownloadFileInfo(fileInfoMap);
		// compareFile sets a compare result only when both the stored hash and the client hash
		// exist, so a missing result is reported as file not found with code 001.
		compareFile(fileInfo);
		if (fileInfo.getCompareResult() != null) {
			// The stored body is returned whether the file was judged modified or unmodified.
			String fileRawContnet = getFileRawContnet(fileInfo);
			return CustomApiResult.success(fileRawContnet);
		}
		return CustomApiResult.fail("001", ResManager.loadKDString("数据库中未找到当前的文件，下载失败。", "TsUtil_01", BOS_KINGSCRIPT_CONSOLE));
	}
	private static FileInfo convertDownloadFileInfo(Map<String, String> fileData) {
		FileInfo fileInfo = new FileInfo();
		fileInfo.setFilePath(fileData.get("path"));
		// content holds the client's hash of the file, not its body; getFileRawContnet loads the
		// body separately.
		fileInfo.setContent(fileData.get("content"));
		return fileInfo;
	}

	private static void compareFile(FileInfo fileInfo) {
		ScriptService scriptService = (ScriptService) ServiceFactory.getService("ScriptService");
		String filePath = fileInfo.getFilePath();
		List<String> scriptPath = new ArrayList<>();
		scriptPath.add(filePath);
		CustomApiResult<Map<String, String>> customApiResult = scriptService.compareScripts(1, "", scriptPath);
		if (customApiResult.isStatus()) {
			Map<String, String> data = customApiResult.getData();
			String cloudFileContent = data.get(filePath);
			String localFileContent = fileInfo.getContent();
			// When either hash is missing the compare result stays unset, which downloadOneTs
			// treats as not found.
			if (cloudFileContent != null && localFileContent != null) {
				if (localFileContent.equals(cloudFileContent)) {
					fileInfo.setCompareResult(CompareResult.UNMODIFIED);
				} else {
					fileInfo.setCompareResult(CompareResult.MODIFIED);
				}
			}
		}
	}

	private static String getFileRawContnet(FileInfo fileInfo) {
		String filePath = fileInfo.getFilePath();
		List<String> filePaths = new ArrayList<>();
		filePaths.add(filePath);
		// Loads stored bodies keyed by script path; the result is looked up with the same path
		// string that was requested.
		Map<String, String> map = ScriptDBHelper.loadScriptByScriptPaths(filePaths);
		return map.get(filePath);
	}

}
