/*
 * Turns client-supplied app and file lists into nested maps keyed by cloud number, then app
 * number, then relative path, and compares those maps with cloud scripts. generateCloudAppMap
 * builds the set of known apps that filterFileByPath or filterFileByApp use to keep files.
 * compareAndUploadScript or compareAndDownloadScript then tags each TsFile as add, update,
 * unchange or delete, and filterUnchangedFiles drops the entries that need no action.
 * uploadScript, uploadScriptMetadata and getToBeModifiFiles call the cloud services directly. A
 * static disable flag is shared by the configuration listener and uploadScriptMetadata.
 */
package kd.bos.kingscript.openapi.development.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.kingscript.openapi.development.PublishService;
import kd.bos.kingscript.openapi.development.ScriptService;
import kd.bos.kingscript.vscode.AppInfo;
import kd.bos.kingscript.vscode.TsFile;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.service.ServiceFactory;
import kd.bos.util.ConfigurationUtil;
import kd.sdk.kingscript.exception.ScriptException;
import kd.sdk.kingscript.log.Logs;

import org.slf4j.Logger;

public class VSPluginHelper {
    private static final Logger logger = Logs.getLogger();
    private static final String  DCS_AUTO_GIT ="kingscript.dcs.autogit";
    /**
     * Boolean.getBoolean is true only when the JVM system property of that name is the text
     * "true", in any case; an absent property gives false. Configuration changes and
     * uploadScriptMetadata both overwrite this value later.
     */
    private static boolean disable = Boolean.getBoolean(DCS_AUTO_GIT);
    private static PublishService publishService = new PublishService();
    /**
     * Looked up once, when the class loads, and used by uploadScript and getToBeModifiFiles; the
     * two compare methods fetch their own instance on each call instead.
     */
    private static ScriptService scriptService=(ScriptService) ServiceFactory.getService("ScriptService");

    static {
        // Registers a listener so a later change to the configuration key replaces the startup
        // value without a restart.
        ConfigurationUtil.observeChange(DCS_AUTO_GIT, (key, newValue) -> {
            loadConfig(newValue);
        });
    }

    /**
     * Any exception from converting the value is swallowed and leaves the old flag in place.
     * Otherwise parseBoolean gives true only for "true" in any case, so every other text turns the
     * flag off.
     */
    private static void loadConfig(Object value) {
        Boolean _disable = null;
        try{
            _disable = Boolean.parseBoolean(value.toString());
        }catch(Exception e){
            //pass.
        }
        if(_disable != null){
            disable = _disable;
        }
    }

    /**
     * Anything that is not a List gives an immutable empty map, so callers must not add to the
     * result in that case. Each element is expected to hold cloudnumber, number and name string
     * entries.
     */
    public static Map<String, Map<String, AppInfo>> generateCloudAppMap(Object appObjects){
        if(!(appObjects instanceof List)){
            return Collections.emptyMap();
        }
        List<Map<String, String>> applist = (List<Map<String, String>>)appObjects;
        Map<String, Map<String, AppInfo>> cloudappMap = new HashMap<>();
        for (Map<String, String> app : applist) {
            String cloudNumber = app.get("cloudnumber");
            if (StringUtils.isBlank(cloudNumber)) {
                continue;
            }
            // The cloud entry is created before number is checked. A cloud whose rows all lack a
            // number therefore still appears, holding an empty map, and filterFileByPath skips
            // such empty clouds.
            Map<String, AppInfo> cloudApps = cloudappMap.computeIfAbsent(cloudNumber, k -> new HashMap<>());
            String number = app.get("number");
            if (StringUtils.isBlank(number)) {
                continue;
            }
            AppInfo appInfo = cloudApps.get(number);
            // When the same cloud and number appear twice, the first row's name is kept and later
            // rows are ignored.
            if(appInfo == null){
                appInfo = new AppInfo();
                appInfo.setCloudnumber(cloudNumber);
                appInfo.setNumber(number);
                appInfo.setName(app.get("name"));
                cloudApps.put(number, appInfo);
            }
        }
        return cloudappMap;
    }

    /**
     * 依据path拆分为map
     * @param cloudAppMap: cloudnumber-appnumber map
     * @param fileObject： 将路径和文件内容传到这里
     * @return
     */
    public static Map<String,Map<String, Map<String, TsFile>>> filterFileByPath(Map<String, Map<String, AppInfo>> cloudAppMap, Object fileObject){
        // Each element must carry a fileName entry; the whole map is passed to the TsFile
        // constructor as well.
        if(!(fileObject instanceof List)){
            return Collections.emptyMap();
        }
        List<Map<String, String>> filesMap = (List<Map<String, String>>)fileObject;

        Map<String,Map<String, Map<String, TsFile>>> cloudAppFileMap = new HashMap<>();

        for(Map<String, String> file : filesMap){
            String fileName = file.get("fileName");
            // Backslashes are turned into slashes first, so Windows and Unix paths split the same
            // way.
            String newFileName = fileName.replace("\\", "/");
            String[] dirs = newFileName.split("/");
            int index = -1;
            // The loop does not break, so when "src" appears more than once the segment after the
            // last "src" sets index. index is where that segment starts in the path.
            for (int i = 0; i < dirs.length; i++) {
                if ("src".equals(dirs[i])) {
                    if (i + 1 < dirs.length) {
                        index = String.join("/", Arrays.copyOf(dirs, i + 1)).length() + 1;
                    }
                }
            }
            if(index == -1){
                continue;
            }
            // Example: "proj/src/root/c1/a1/x.ts" gives the suffix "root/c1/a1/x.ts", which splits
            // into four parts. The cloud is "c1" and the app is "a1"; the first segment after src
            // is never checked.
            String subfixFilePath = newFileName.substring(index);
            String[] filePath = subfixFilePath.split("/");
            // Two parts or fewer cannot name both a cloud and an app, so such files are dropped
            // without notice.
            if(filePath.length > 2){
                String cloudNumber = filePath[1];
                Map<String, AppInfo> cloud = cloudAppMap.get(cloudNumber);
                if(cloud == null || cloud.isEmpty()){
                    continue;
                }
                String appNumber = filePath[2];
                AppInfo app = cloud.get(appNumber);
                if(app == null){
                    continue;
                }
                Map<String, Map<String, TsFile>> appFileMap = cloudAppFileMap.computeIfAbsent(cloudNumber, k->new HashMap<>());
                Map<String, TsFile> fileMap = appFileMap.computeIfAbsent(appNumber, k->new HashMap<>());
                // The relative suffix, not the full local path, is the key. compareAndUploadScript
                // matches it against the cloud's script paths, and the first file seen for a
                // suffix wins.
                TsFile fileInfo = fileMap.get(subfixFilePath);
                if(fileInfo == null){
                    fileInfo = new TsFile(file);
                    fileMap.put(subfixFilePath, fileInfo);
                }
            }
        }
        return cloudAppFileMap;
    }

    /**
     * 依据path拆分为map
     * @param cloudAppMap: cloudnumber-appnumber map
     * @param fileObject： 将路径和文件内容传到这里
     * @return
     */
    public static Map<String,Map<String, Map<String, TsFile>>> filterFileByApp(Map<String, Map<String, AppInfo>> cloudAppMap, Object fileObject){
        // Its body is the same as filterFileByPath: files are kept only when their path after src
        // names a known cloud and app, and they are keyed by that relative suffix.
        if(!(fileObject instanceof List)){
            return Collections.emptyMap();
        }
        List<Map<String, String>> filesMap = (List<Map<String, String>>)fileObject;

        Map<String,Map<String, Map<String, TsFile>>> cloudAppFileMap = new HashMap<>();

        for(Map<String, String> file : filesMap){
            String fileName = file.get("fileName");
            String newFileName = fileName.replace("\\", "/");
            String[] dirs = newFileName.split("/");
            int index = -1;
            for (int i = 0; i < dirs.length; i++) {
                if ("src".equals(dirs[i])) {
                    if (i + 1 < dirs.length) {
                        index = String.join("/", Arrays.copyOf(dirs, i + 1)).length() + 1;
                    }
                }
            }
            if(index == -1){
                continue;
            }
            // Example: "C:\\w\\src\\r\\c2\\a2\\y.ts" becomes "r/c2/a2/y.ts", so the file is filed
            // under cloud "c2" and app "a2" if both are known.
            String subfixFilePath = newFileName.substring(index);
            String[] filePath = subfixFilePath.split("/");
            if(filePath.length > 2){
                String cloudNumber = filePath[1];
                Map<String, AppInfo> cloud = cloudAppMap.get(cloudNumber);
                if(cloud == null || cloud.isEmpty()){
                    continue;
                }
                String appNumber = filePath[2];
                AppInfo app = cloud.get(appNumber);
                if(app == null){
                    continue;
                }
                Map<String, Map<String, TsFile>> appFileMap = cloudAppFileMap.computeIfAbsent(cloudNumber, k->new HashMap<>());
                Map<String, TsFile> fileMap = appFileMap.computeIfAbsent(appNumber, k->new HashMap<>());
                TsFile fileInfo = fileMap.get(subfixFilePath);
                if(fileInfo == null){
                    fileInfo = new TsFile(file);
                    fileMap.put(subfixFilePath, fileInfo);
                }
            }
        }
        return cloudAppFileMap;
    }

    /**
     * 依据云环境的ScriptService.compareScripts接口进行脚本结果比较
     * @param filtedFilesMap
     */
    public static void compareAndUploadScript(Map<String,Map<String, Map<String, TsFile>>> filtedFilesMap) {
        // The map is changed in place: TsFile types are set, delete entries are added and failed
        // apps are removed. No scripts are sent; this method only labels them.
        ScriptService scriptService = (ScriptService) ServiceFactory.getService("ScriptService");
        for(Map<String, Map<String, TsFile>> singCloudMap : filtedFilesMap.values()){
            Iterator<Map.Entry<String, Map<String, TsFile>>> appIterator = singCloudMap.entrySet().iterator();
            while(appIterator.hasNext()){
                Map.Entry<String, Map<String, TsFile>> entry = appIterator.next();
                String appNumber = entry.getKey();
                Map<String, TsFile> fileInOneApp = entry.getValue();
                // The data is read as a map from cloud script path to content. Its keys must use
                // the same relative form as the local keys for the comparison to match.
                CustomApiResult<Map<String, String>> apiResult = scriptService.compareScripts(0, appNumber, new ArrayList<>());
                if(apiResult.isStatus()) {
                    Map<String, String> data = apiResult.getData();
                    // 在本地文件中遍历，看看有无修改，修改并添加
                    for(Map.Entry<String, TsFile> singleFile : fileInOneApp.entrySet()){
                        String fileName = singleFile.getKey();
                        TsFile tsFile = singleFile.getValue();
                        if(!data.containsKey(fileName)){
                            tsFile.setType("add");
                        } else {
                            String content = tsFile.getContent();
                            // The cloud content is the receiver of equals, so a null cloud value
                            // would throw, while a null local content simply counts as update.
                            if(!data.get(fileName).equals(content)){
                                tsFile.setType("update");
                            } else {
                                tsFile.setType("unchange");
                            }
                        }
                    }
                    // 在云端文件中遍历，看看有无删除
                    Set<String> allFileNamesInCurrentApp = fileInOneApp.keySet();
                    for(String tsFileName : data.keySet()){
                        if(!allFileNamesInCurrentApp.contains(tsFileName)){
                            // These placeholder entries carry only a name and type. They let a
                            // later step remove cloud scripts that have no local file.
                            TsFile tsFile = new TsFile(tsFileName, "delete");
                            fileInOneApp.put(tsFileName, tsFile);
                        }
                    }
                } else {
                    //错误处理
                    appIterator.remove();
                }
            }
        }
    }

    /**
     * 依据云环境的ScriptService.compareScripts接口进行脚本结果比较
     * @param filtedFilesMap
     */
    public static void compareAndDownloadScript(Map<String,Map<String, Map<String, TsFile>>> filtedFilesMap) {
        // This mirrors compareAndUploadScript with the roles reversed. A local-only file becomes
        // delete and a cloud-only script becomes add, from the local copy's point of view.
        ScriptService scriptService = (ScriptService) ServiceFactory.getService("ScriptService");
        for(Map<String, Map<String, TsFile>> singCloudMap : filtedFilesMap.values()){
            Iterator<Map.Entry<String, Map<String, TsFile>>> appIterator = singCloudMap.entrySet().iterator();
            while(appIterator.hasNext()){
                Map.Entry<String, Map<String, TsFile>> entry = appIterator.next();
                String appNumber = entry.getKey();
                Map<String, TsFile> fileInOneApp = entry.getValue();
                CustomApiResult<Map<String, String>> apiResult = scriptService.compareScripts(0, appNumber, new ArrayList<>());
                if(apiResult.isStatus()) {
                    Map<String, String> data = apiResult.getData();
                    // 在本地文件中遍历，看看有无修改或删除
                    for(Map.Entry<String, TsFile> singleFile : fileInOneApp.entrySet()){
                        String fileName = singleFile.getKey();
                        TsFile tsFile = singleFile.getValue();
                        // Example: local key "r/c1/a1/x.ts" that the cloud lacks is marked delete,
                        // and with action other than "upload" filterThirdLevel later drops it.
                        if(!data.containsKey(fileName)){
                            tsFile.setType("delete");
                        } else {
                            String content = tsFile.getContent();
                            if(!data.get(fileName).equals(content)){
                                tsFile.setType("update");
                            } else {
                                tsFile.setType("unchange");
                            }
                        }
                    }
                    // 在云端文件中遍历，看看有无新增
                    Set<String> allFileNamesInCurrentApp = fileInOneApp.keySet();
                    for(String tsFileName : data.keySet()){
                        if(!allFileNamesInCurrentApp.contains(tsFileName)){
                            // Entries built here have only a name and type; their content must
                            // come from elsewhere, for example getToBeModifiFiles.
                            TsFile tsFile = new TsFile(tsFileName, "add");
                            fileInOneApp.put(tsFileName, tsFile);
                        }
                    }
                } else {
                    //错误处理
                    appIterator.remove();
                }
            }
        }
    }

    /**
     * Each element needs appNumber, filePath, content and type. Scripts are grouped by the app id
     * that AppReader returns, and the returned count is the number of grouped scripts sent.
     */
    public static int uploadScript(List<Map<String, String>> changedScripts){
        int successNumber = 0;
        //直接调Service接口, 将code直接发到云上
        //1、整理数据，appId映射到新增的文件，更新的文件和删除的文件上
        Map<String,Map<String,Object>> allAppFiles = new HashMap<>();
        for(Map<String, String> changedScript : changedScripts){
            String appnumber = changedScript.get("appNumber");
            String appId = convertAppId(appnumber);
            String filePath = changedScript.get("filePath");
            String fileContent = changedScript.get("content");
            Map<String, Object> singleAppFiles ;
            // Every app gets all three buckets, even when its rows have no recognised type, so the
            // push below always gets non-null collections.
            if(!allAppFiles.containsKey(appId)){
                singleAppFiles = new HashMap<>();
                singleAppFiles.put("addScripts", new HashMap<String,String>());
                singleAppFiles.put("updateScripts", new HashMap<String,String>());
                singleAppFiles.put("deleteScripts", new ArrayList<String>());
                allAppFiles.put(appId, singleAppFiles);
            } else {
                singleAppFiles = allAppFiles.get(appId);
            }

            Map<String,String> addScriptMap = (Map<String,String>) singleAppFiles.get("addScripts");
            Map<String,String> updateScriptList = (Map<String,String>)singleAppFiles.get("updateScripts");
            List<String> deleteScriptList = (List<String>)singleAppFiles.get("deleteScripts");
            String type = changedScript.get("type");
            if(type != null){
                switch (type) {
                    case "script-add":
                        // A repeated path of the same type keeps the last content, so the count
                        // covers distinct paths per bucket and not input rows.
                        addScriptMap.put(filePath, fileContent);
                        break;
                    case "script-delete":
                        deleteScriptList.add(filePath);
                        break;
                    case "script-update":
                        updateScriptList.put(filePath, fileContent);
                        break;
                    default:
                        break;
                }
            }
        }

        //2、按应用推送脚本
        for(Map.Entry<String, Map<String, Object>> entry : allAppFiles.entrySet()){
            // The app id from convertAppId, the key used in all three maps passed to doPushScripts.
            String appId = entry.getKey();
            Map<String, Object> value = entry.getValue();
            Map<String, String> addScripts = (Map<String, String>)value.get("addScripts");
            Map<String, String> updateScripts = (Map<String, String>)value.get("updateScripts");
            List<String> deleteScripts = (List<String>)entry.getValue().get("deleteScripts");
            Map<String, Map<String, String>> addScriptsMap = new HashMap<>();
            addScriptsMap.put(appId,addScripts);
            Map<String, Map<String, String>> updateScriptsMap = new HashMap<>();
            updateScriptsMap.put(appId,updateScripts);
            Map<String, List<String>> deleteScriptsMap = new HashMap<>();
            deleteScriptsMap.put(appId,deleteScripts);
            try {
                // One push is made per app. On a ScriptException this app's scripts are not
                // counted.
                scriptService.doPushScripts(addScriptsMap, updateScriptsMap, deleteScriptsMap);
            } catch (ScriptException e) {
                continue;
            }
            // Example: two adds, one update and one delete for an app add 4 to the total.
            successNumber += addScripts.size() + updateScripts.size() + deleteScripts.size();
        }
        return successNumber;
    }

    private static String convertAppId(String appNumber) {
        return AppReader.getAppIdByNumber(appNumber);
    }

    /**
     * Each app's script list is published through publishXML with mode 1. A failure adds
     * "errorCode - message" to the error list and goes on to the next app.
     */
    public static Map<String, Object> uploadScriptMetadata(Map<String, List<String>> scripts) throws IOException {
        Map<String, Object> result = new HashMap<>(2);
        for(Map.Entry<String, List<String>> entry : scripts.entrySet()){
            String appNumber = entry.getKey();
            List<String> appScripts = entry.getValue();
            CustomApiResult<String> apiResult = publishService.publishXML(1, appNumber, appScripts);
            if(!apiResult.isStatus()){
                Object errors = result.computeIfAbsent("error", s->new ArrayList<>());
                if(errors instanceof List){
                    ((List<String>)errors).add(apiResult.getErrorCode() + " - " + apiResult.getMessage());
                }
                continue;
            }
            // Each successful app adds its list.
            ((List<String>) result.computeIfAbsent("uploadts", s->new ArrayList<String>())).addAll(appScripts);
            Object datas = result.computeIfAbsent("data", s->new ArrayList<>());
            if(datas instanceof List){
                ((List<String>)datas).add(apiResult.getData());
            }
        }
        // With a request context and a non-empty tenant code, the tenant-specific system property
        // "<tenant>_kingscript.dcs.autogit" gives this call's flag; a missing one keeps the shared flag.
        boolean autoGit = disable;
        RequestContext ctx = RequestContext.get();
        if(ctx != null){
            String tenantCode = ctx.getTenantCode();
            if(tenantCode != null && !tenantCode.isEmpty()){
                StringBuilder sb = new StringBuilder(tenantCode).append("_").append(DCS_AUTO_GIT);
                autoGit = Boolean.parseBoolean(System.getProperty(sb.toString(), String.valueOf(disable)));
            }
        }
        // The result always has autoGit; error, uploadts and data appear only when some app failed
        // or succeeded.
        result.put("autoGit", autoGit);
        return result;
    }

    /**
     * 依据传入文件名，去云查找自己相关脚本内容
     * @param scripts
     * @return
     */
    public static List<Map<String, String>> getToBeModifiFiles(Map<String, List<String>> scripts){
        // Callers pass bare file names grouped by app number. Each name is matched against the
        // cloud script paths by the text after the last slash.
        List<Map<String, String>> toBeModifieFiles = new ArrayList<>();
        for(Map.Entry<String, List<String>> entry : scripts.entrySet()){
            String appnumber = entry.getKey();
            List<String> fileNames = entry.getValue();
            CustomApiResult<Map<String, String>> apiResult = scriptService.searchScripts(appnumber);
            if(apiResult.isStatus()){
                Map<String, String> data = apiResult.getData();
                Map<String, String> fileNameIndex = new HashMap<>(data.size());
                // When two cloud paths end in the same file name, the one reached later in data's
                // iteration order replaces the earlier one in the index.
                Iterator<String> iterator = data.keySet().iterator();
                String cloudFilePath, fileName;
                while(iterator.hasNext()){
                    cloudFilePath = iterator.next();
                    // A path with no slash gives lastIndexOf -1, so the whole path is used as the
                    // name.
                    fileName = cloudFilePath.substring(cloudFilePath.lastIndexOf('/') + 1);
                    fileNameIndex.put(fileName, cloudFilePath);
                }

                for(String fileName1 : fileNames){
                    String filePath = fileNameIndex.get(fileName1);
                    Map<String, String> fileData = new HashMap<>();
                    // Names with no cloud match, or whose content is null, are skipped. Results
                    // carry the full cloud path and content, not the name given.
                    if(data.get(filePath) != null){
                        fileData.put("filePath", filePath);
                        fileData.put("content", data.get(filePath));
                        toBeModifieFiles.add(fileData);
                    }
                }
            } else {
                // A failed search for one app is only logged, and the other apps are still
                // processed.
                logger.info("获取脚本信息失败");
            }
        }
        return toBeModifieFiles;
    }

    public static Map<String, Map<String, Map<String, TsFile>>> filterUnchangedFiles(Map<String, Map<String, Map<String, TsFile>>> originalMap, String action) {
        // New maps are built at every level, and the input is left as it is. Apps that lose all
        // their files stay in the result as empty maps, and Collectors.toMap throws on a null
        // TsFile value.
        return originalMap.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> filterSecondLevel(entry.getValue(), action)
                ));
    }

    // 过滤第二层Map
    private static Map<String, Map<String, TsFile>> filterSecondLevel(Map<String, Map<String, TsFile>> secondLevelMap, String action) {
        return secondLevelMap.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> filterThirdLevel(entry.getValue(), action)
                ));
    }

    // 过滤第三层Map
    private static Map<String, TsFile> filterThirdLevel(Map<String, TsFile> thirdLevelMap, String action) {
        // For "upload" only unchanged files are dropped, so cloud deletions go through. For any
        // other action, including null, delete entries are dropped as well, which keeps local-only
        // files during download.
        if ("upload".equals(action)) {
            return thirdLevelMap.entrySet().stream()
                    .filter(e -> !"unchange".equals(e.getValue().getType()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        } else {
            return thirdLevelMap.entrySet().stream()
                    .filter(e -> !"unchange".equals(e.getValue().getType()) && !"delete".equals(e.getValue().getType()))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }
    }
}
