/*
 * Exposes two OpenAPI publish endpoints for KingScript development. publishXML loads script
 * records by app or by path, plus multilingual records when a .json path is given, and turns each
 * into a DeployFile. It encrypts .ksc content and writes the files into a temporary folder tree
 * under the user home. It then zips that tree under a lock, stores the zip in the temp file cache
 * and returns the URL encrypted by EncreptSessionUtils. publishDynpluginXML exports matching
 * dynamic plugin templates and their bindings through CustomMetaDeploy and returns their encrypted
 * URLs.
 */
package kd.bos.kingscript.openapi.development;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.kingscript.ScriptI18nInstance;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dts.lock.Lock;
import kd.bos.dts.lock.LockFactory;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.kingscript.openapi.development.helper.ScriptDBHelper;
import kd.bos.kingscript.openapi.development.util.ZipDirectory;
import kd.bos.metadata.deploy.CustomMetaDeploy;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployScript;
import kd.bos.metadata.deploy.DeployScriptBinder;
import kd.bos.metadata.deploy.DeployScriptI18N;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.dynplugin.DynamicPluginBindDesignMeta;
import kd.bos.metadata.dynplugin.DynamicPluginBindDesignMeta_Lang;
import kd.bos.metadata.dynplugin.DynamicPluginDesignMeta;
import kd.bos.metadata.dynplugin.DynamicPluginDesignMeta_Lang;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.sdk.kingscript.lib.crypto.meta.MetaCryptoUtil;
import kd.sdk.kingscript.log.Logs;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

@ApiController(value = "kingscript-publish", desc = "kingscript脚本-发布")
public class PublishService {

    private static final Logger logger = Logs.getLogger();
    private static final String UPPER_CASE_NUMBER = "Number";
    private static final String TXT_SCRIPTCONTENT_TAG = "txt_scriptcontext_tag";

    /**
     * <p>获取XML并压缩文件</p>
     *
     * @param type    0 代表按应用，传递的是应用标识<br/>
     *                1 代表按脚本，传递的是脚本路径列表<br/>
     * @param appId   应用标识<br/>
     * @param scripts 脚本路径<br/>
     */
    @ApiPostMapping(value = "kingscript/dev/publish/xml")
    public CustomApiResult<String> publishXML(@ApiParam(value = "类型:0-按应用 1-按脚本", required = true) int type, @ApiParam("应用标识") String appId, @ApiParam("脚本路径") List<String> scripts) throws IOException {
        //主脚本
        List<String> scriptIds = new ArrayList<>();
        //多语言文件
        List<String> multilangualfileIds = new ArrayList<>();
        //按应用
        if (type == 0) {
            // Type 0: appId is an app number, converted to the app's primary key before its
            // primary scripts are loaded; multilingual files are not collected in this mode.
            scriptIds = ScriptDBHelper.loadPrimaryScriptByBizAppId(convertPkIdByApp(appId));
        }
        //按脚本
        if (type == 1) {
            // Type 1: scripts are paths, and multilingual ids are loaded only if at least one path
            // ends in .json. Any other type leaves both lists empty and hits the failure below.
            scriptIds = ScriptDBHelper.loadPrimaryScriptByPaths(scripts);
            if (existMulLangualFile(scripts)) {
                multilangualfileIds = ScriptDBHelper.loadPrimarymMulLangByPaths(scripts);
            }
        }
        if (CollectionUtils.isEmpty(scriptIds) && CollectionUtils.isEmpty(multilangualfileIds)) {
            return CustomApiResult.fail("-1", "No scripts or LangFiles found !");
        }
        List<DeployFile> deployFileList = new ArrayList<>(10);
        //主脚本
        DynamicObject[] objects = BusinessDataReader.load(scriptIds.toArray(new String[0]), EntityMetadataCache.getDataEntityType(DeployScriptBinder.class.getResource("/SystemEntity/ScriptEntity.xml")), false);
        // Standard ISVs and those the current tenant's kingscript.push.nosrc names export no source.
        boolean noSrc = !ScriptDBHelper.isExistSrcByISV();
        for (DynamicObject o : objects) {
            // For a no-source ISV the context field is cleared before serialization, so the
            // exported file carries the script's metadata without its body.
            if (noSrc) {
                o.set("context", "");
            }
            DeployScript deploy = new DeployScript();
            String enginetype = o.getString("enginetype");
            // An enginetype of "1" gives .ksc and any other value, null included, gives .ks; only
            // .ksc files pass the filter further down.
            String suffix = "1".equals(enginetype) ? ".ksc" : ".ks";
            deploy.getScripts().add(o);
            // The file name is the lower-cased Number, e.g. Number MyScript with enginetype 1
            // becomes myscript.ksc.
            deployFileList.add(deploy.toDeployFile(o.getString(UPPER_CASE_NUMBER).toLowerCase() + suffix));
        }
        //多语言文件
        IDataEntityType multilingualType = OrmUtils.getDataEntityType(ScriptI18nInstance.class);
        Object[] multilingualObjects = BusinessDataReader.load(multilangualfileIds.toArray(), multilingualType);
        if (multilingualObjects.length > 0) {
            for (Object o : multilingualObjects) {
                ScriptI18nInstance obj = (ScriptI18nInstance) o;
                DeployScriptI18N deploy = new DeployScriptI18N();
                String suffix = ".ksin";
                deploy.getScripts().add(obj);
                String fileName = obj.getClassname();
                //去掉classname中的后缀
                int dotIndex = fileName.lastIndexOf('.');
                // Only the last extension is stripped, e.g. Foo.Bar.json becomes foo.bar.ksin; a
                // name without a dot, or whose only dot is at index 0, is kept whole.
                if (dotIndex > 0) {
                    fileName = fileName.substring(0, dotIndex);
                }
                deployFileList.add(deploy.toDeployFile(fileName.toLowerCase() + suffix));
            }
        }

        // Its keys record the names already taken, so getUniqueFileName can rename clashes.
        Map<String, String> tempMap = new HashMap<>();
        // file path
        Map<String, byte[]> filePathXmls = new HashMap<>();
        deployFileList.forEach(deployFile -> {
            String fileName = deployFile.getFileName();
            // 查询文件名字，避免脚本文件名相同的情况
            String uniqueFileName = getUniqueFileName(tempMap, fileName);

            String fileContent = deployFile.getFileContent();
            // Entries with blank content, or names ending in neither .ksc nor .ksin, are skipped,
            // so .ks scripts never reach the zip. Because tempMap is only filled after this check,
            // a skipped file does not reserve its name.
            if (!StringUtils.isNotBlank(fileContent) ||
                    !(StringUtils.endsWith(fileName, ".ksc") || StringUtils.endsWith(fileName, ".ksin"))) {
                return;
            }
            byte[] fileBytes = null;
            // .ksc content is encrypted, matching the decrypt step KingScriptDeployServiceImpl
            // applies on deploy; .ksin stays plain UTF-8, as KingScriptI18NDeployServiceImpl reads
            // it.
            if (StringUtils.endsWith(fileName, ".ksc")) {
                fileBytes = MetaCryptoUtil.encrypt(fileContent.getBytes(StandardCharsets.UTF_8));
            } else {
                fileBytes = fileContent.getBytes(StandardCharsets.UTF_8);
            }
            tempMap.put(uniqueFileName, fileContent);
            filePathXmls.put(uniqueFileName, fileBytes);
        });
        // appId is passed on as the app number. The helper returns an empty string when it is
        // blank, names no app, or the lock is not obtained, and that is reported as a failure.
        String zipUrl = createZipAndUpload(filePathXmls, appId);
        if (StringUtils.isBlank(zipUrl)) {
            return CustomApiResult.fail("-1", "No package created !");
        }
        zipUrl = EncreptSessionUtils.encryptSession(zipUrl);
        return CustomApiResult.success(zipUrl);
    }


    /**
     * True as soon as one path ends in .json; an empty list gives false.
     */
    public static boolean existMulLangualFile(List<String> list) {
        for (String file : list) {
            if (file.endsWith(".json")) {
                return true;
            }
        }
        return false;
    }

    /**
     * <p>获取唯一的文件名称</p>
     */
    private String getUniqueFileName(Map<String, String> filePathXmls, String originFileName) {
        // Inserts "(n)" before the last extension until the name is free. The suffix is applied to
        // the already-changed name: with a.ksc and a(1).ksc taken, a.ksc becomes a(1).ksc and then
        // a(1)(2).ksc. Every name needs a dot, which all names built in publishXML have.
        int index = 1;
        String fileName = originFileName;
        while (filePathXmls.containsKey(fileName)) {
            int dotIndex = fileName.lastIndexOf('.');
            String name = fileName.substring(0, dotIndex);
            String extension = fileName.substring(dotIndex);
            fileName = name + "(" + index + ")" + extension;
            index++;
        }
        return fileName;
    }

    //插件模板
    @ApiPostMapping(value = "kingscript/dev/publish/dynplugxml")
    public CustomApiResult<List<String>> publishDynpluginXML(@ApiParam("脚本路径") List<String> scripts) {
        List<String> fileUrls = new ArrayList<>(2);
        // 查询插件模版
        DynamicObject[] dynamicPlugins = BusinessDataServiceHelper.load("bos_dynplugin", "number", new QFilter("number", "in", scripts).toArray());
        if (dynamicPlugins != null && dynamicPlugins.length > 0) {
            // 处理插件模版
            List<String> dynamicPluginIds = Arrays.stream(dynamicPlugins).map(x -> x.getPkValue().toString()).collect(Collectors.toList());
            CustomMetaDeploy dynamicPluginMetaDeploy = createDynPluginFileUtil();
            Map<String, Object> dynamicPluginExportResult = new HashMap<>(4);
            // Exports the templates together with their language data and yields the file URL; the
            // result map is filled by the call and not read here.
            String dynamicPluginFileUrl = dynamicPluginMetaDeploy.exportUrlFile(dynamicPluginIds.toArray(new String[]{}), dynamicPluginExportResult);
            fileUrls.add(dynamicPluginFileUrl);

            // 查询绑定的插件
            DynamicObject[] dynamicPluginBinds = BusinessDataServiceHelper.load("bos_dynpluginbind", "objecttype",
                    new QFilter("dynplugin", "in", dynamicPluginIds.stream().map(Long::parseLong).collect(Collectors.toList())).toArray());

            // Bindings are exported only when templates were found and at least one binding
            // exists. The list therefore holds zero, one or two URLs, in the order template then
            // binding.
            if (dynamicPluginBinds != null && dynamicPluginBinds.length > 0) {
                // 处理绑定的插件
                List<String> dynamicPluginBindIds = Arrays.stream(dynamicPluginBinds).map(x -> x.getPkValue().toString()).collect(Collectors.toList());
                CustomMetaDeploy dynamicPluginBindMetaDeploy = createDynPluginBindFileUtil();
                Map<String, Object> dynamicPluginBindExportResult = new HashMap<>(4);
                String dynamicPluginBindFileUrl = dynamicPluginBindMetaDeploy.exportUrlFile(dynamicPluginBindIds.toArray(new String[]{}), dynamicPluginBindExportResult);
                fileUrls.add(dynamicPluginBindFileUrl);
            }

        }
        // Each URL is encrypted with EncreptSessionUtils before returning, as publishXML does for
        // its zip URL.
        fileUrls = fileUrls.stream().map(EncreptSessionUtils::encryptSession).collect(Collectors.toList());
        return CustomApiResult.success(fileUrls);
    }

    protected CustomMetaDeploy createDynPluginFileUtil() {
        CustomMetaDeploy fileUtil = null;
        IDataEntityType designMetaType = OrmUtils.getDataEntityType(DynamicPluginDesignMeta.class);
        IDataEntityType designMetaTypeLang = OrmUtils.getDataEntityType(DynamicPluginDesignMeta_Lang.class);
        // A new deployer is built on each call, pairing the plugin design type with its language
        // type under the dynplug tag.
        fileUtil = new CustomMetaDeploy(designMetaType, designMetaTypeLang, "dynplug");
        return fileUtil;
    }

    protected CustomMetaDeploy createDynPluginBindFileUtil() {
        CustomMetaDeploy fileUtil = null;
        IDataEntityType designMetaType = OrmUtils.getDataEntityType(DynamicPluginBindDesignMeta.class);
        IDataEntityType designMetaTypeLang = OrmUtils.getDataEntityType(DynamicPluginBindDesignMeta_Lang.class);
        // Same as the template deployer but for binding metadata, under the dynplugbind tag.
        fileUtil = new CustomMetaDeploy(designMetaType, designMetaTypeLang, "dynplugbind");
        return fileUtil;
    }

    private String convertPkIdByApp(String appId) {
        return AppReader.getAppIdByNumber(appId);
    }

    //filePath:fileContext
    private String createZipAndUpload(Map<String, byte[]> xmls, String appNumber) throws IOException {
        String zipUrl = "";
        File dataModelFolder = null;
        File zipFile = null;
        // A named lock keeps callers from using the shared datamodel folder at the same time. If
        // the lock is not obtained, nothing is written and the empty URL is returned;
        // try-with-resources releases the lock on every exit.
        try (Lock lock = LockFactory.create("kingscript-publishsql-uploadzip")) {
            boolean isLock = lock.lock();
            if (isLock) {
                //创建临时目录
                dataModelFolder = createSaveDir("datamodel");
                //获取云数据模型
                if (StringUtils.isBlank(appNumber)) {
                    logger.error("appNumber is empty " + appNumber);
                    return zipUrl;
                }
                AppInfo appInfo = AppMetadataCache.getAppInfoByNumber(appNumber);
                if (appInfo == null) {
                    logger.error("app is not found " + appNumber);
                    return zipUrl;
                }
                String cloudNumber = appInfo.getCloudNum();
                //创建云模型级别目录结构
                File appFolder = createSaveDir("datamodel" + File.separator + cloudNumber + File.separator +
                        "1.5" + File.separator + "main" + File.separator +
                        appNumber + File.separator + "metadata");
                // Map keys become flat file names inside metadata; the unique naming in publishXML
                // keeps entries from overwriting one another.
                for (Map.Entry<String, byte[]> entry : xmls.entrySet()) {
                    String scriptPath = entry.getKey();
                    byte[] scriptContent = entry.getValue();
                    flushToLocal(scriptPath, new ByteArrayInputStream(scriptContent), appFolder);
                }
                // 打包
                zipFile = ZipDirectory.gen(dataModelFolder, "datamodel.zip");
                // 上传
                try (InputStream zipStream = new FileInputStream(zipFile)) {
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
                    LocalDateTime now = LocalDateTime.now();
                    String fileName = "datamodel_" + now.format(formatter) + ".zip";
                    // The zip is stored under a timestamped name such as
                    // datamodel_20240101120000.zip, with 5000 passed as given, and its URL becomes
                    // the result.
                    zipUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, zipStream, 5000);
                } catch (FileNotFoundException e) {
                    // A missing zip file is only logged, which leaves zipUrl empty.
                    logger.error("PublishService.createZipAndUpload-" + zipFile, e);
                }
            }
        } finally {
            // 删除临时文件
            if (dataModelFolder != null) {
                // Cleanup runs on every exit path, including early returns and exceptions; a
                // failed zip delete is only logged.
                FileUtils.deleteDirectory(dataModelFolder);
            }
            if (zipFile != null && zipFile.exists()) {
                if (!zipFile.delete()) {
                    logger.error("Delete datamodel.zip fail.");
                }
            }
        }
        return zipUrl;
    }

    private static File createSaveDir(String dirName) {
        String property = System.getProperty("user.home");
        final String FILEPATH = kd.bos.util.FileUtils.cleanString(property + File.separator + dirName);
        final File saveDir = new File(FILEPATH);
        boolean mkdirsSuccess = true;
        if (!saveDir.exists()) {
            mkdirsSuccess = saveDir.mkdirs();
        }
        // An existing directory is reused; only a failed mkdirs raises KDBizException naming the
        // path.
        if (!mkdirsSuccess) {
            throw new KDBizException(
                    new ErrorCode("",
                            "Failed to create server temporary folder. Please check the server path permissions: "
                                    + FILEPATH),
                    new Object[0]);
        }
        return saveDir;
    }

    private static String flushToLocal(String fileName, InputStream in, File saveDir) {
        File file = new File(saveDir, fileName);
        try (OutputStream fos = new FileOutputStream(file)) {
            BufferedInputStream fis = new BufferedInputStream(in);
            byte[] buffer = new byte[8192];
            int len = 0;
            while ((len = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            // IOExceptions are wrapped in KDException, while other runtime exceptions are logged
            // with the file name and rethrown unchanged.
            throw new KDException(e,
                    new ErrorCode("-1", "Exception occurred while writing XML to the metadata folder"), new Object[0]);
        } catch (Exception e) {
            logger.error("PublishService.flushToLocal-" + fileName, e);
            throw e;
        }
    }
}
