/*
 * Deploys a KingScript package received as a list of files. The first file's bytes are decrypted
 * with MetaCryptoUtil, decoded as UTF-8 and handed to MetaDeploy for the app group named on the
 * file. The same text is then parsed as a DeployScript, and the class name of its first script
 * record is registered with ScriptVersionManager. The version is a millisecond value taken from
 * the record's modify date or, without one, from the clock. Any exception in these steps is
 * reported through the returned result rather than thrown.
 */
package kd.bos.kingscript.deploy;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.metadata.deploy.DeployParameter;
import kd.bos.metadata.deploy.DeployScript;
import kd.bos.metadata.deploy.MetaDeploy;
import kd.bos.service.metadata.IMetadataDeployService;
import kd.bos.service.metadata.MetadataDeployFile;
import kd.bos.service.metadata.MetadataDeployResult;
import kd.sdk.kingscript.lib.crypto.meta.MetaCryptoUtil;
import kd.sdk.kingscript.lib.version.ScriptVersionManager;

public class KingScriptDeployServiceImpl implements IMetadataDeployService {

	private static final String CLASSNAME = "classname";

	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	@Override
	public MetadataDeployResult deploy(List<MetadataDeployFile> fileList) {
		MetadataDeployResult deployResult = new MetadataDeployResult();
		// An empty list returns the new result without deploying; only the first file is read and
		// any later entries are ignored.
		if (fileList.size() > 0) {
			try {
				MetadataDeployFile deployFile = fileList.get(0);
				byte[] decrypt = MetaCryptoUtil.decrypt(deployFile.getContentBytes());
				String decryptContent = new String(decrypt, StandardCharsets.UTF_8);
				DeployParameter param = new DeployParameter();
				param.setAppGroup(deployFile.getAppGroup());
				MetaDeploy metaDeploy = new MetaDeploy(param);
				// Deployment comes before version registration, so if deployScriptForKsc throws,
				// setVersion is never reached.
				metaDeploy.deployScriptForKsc(decryptContent);
				// 解析元数据，设置版本管理
				DeployScript deployNew = DeployScript.create(decryptContent);
				List<DynamicObject> designDatas = deployNew.getScripts();
				if (!designDatas.isEmpty()) {
					DynamicObject obj = designDatas.get(0);
					String className = obj.getString(CLASSNAME);
					// A record without a class name is deployed but gets no version entry.
					if (StringUtils.isNotBlank(className)) {
						Date modifyDate = obj.getDate("modifydate");
						// Fallback when the record has no modify date, so every such deploy still
						// registers a fresh version.
						long version = System.currentTimeMillis();
						if (modifyDate != null) {
							// 统一时间精度到毫秒
							version = dateFormat.parse(dateFormat.format(modifyDate)).getTime();
						}
						ScriptVersionManager.setVersion(className, String.valueOf(version), null);
					}
				}
			} catch (Exception e) {
				// Failures from decrypting, deploying, parsing or date handling all land here: the
				// message goes to errorInfo and the full stack trace to the log.
				deployResult.setSuccess(false);
				deployResult.setErrorInfo(e.getMessage());
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				deployResult.setLog(sw.toString());
			}
		}
		return deployResult;
	}
}
