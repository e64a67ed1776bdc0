/*
 * Deploys a KingScript multilingual package. The first file's bytes are taken as plain UTF-8 text,
 * with no decryption step, and passed to MetaDeploy.deployScriptI18N for the app group named on
 * that file. Unlike the script deployer, it registers no version. Any exception is reported
 * through the result's success flag, error text and stack-trace log instead of being thrown.
 */
package kd.bos.kingscript.deploy;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;

import kd.bos.metadata.deploy.DeployParameter;
import kd.bos.metadata.deploy.MetaDeploy;
import kd.bos.service.metadata.IMetadataDeployService;
import kd.bos.service.metadata.MetadataDeployFile;
import kd.bos.service.metadata.MetadataDeployResult;

public class KingScriptI18NDeployServiceImpl implements IMetadataDeployService {

	private static final String CLASSNAME = "classname";

	private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	@Override
	public MetadataDeployResult deploy(List<MetadataDeployFile> fileList) {
		MetadataDeployResult deployResult = new MetadataDeployResult();
		// Empty input returns the result untouched; files after the first are never read.
		if (fileList.size() > 0) {
			try {
				MetadataDeployFile deployFile = fileList.get(0);
				// These bytes are used as they arrive, matching publishXML, which writes .ksin
				// content unencrypted.
				byte[] contentBytes = deployFile.getContentBytes();
				String content = new String(contentBytes, StandardCharsets.UTF_8);
				DeployParameter param = new DeployParameter();
				param.setAppGroup(deployFile.getAppGroup());
				MetaDeploy metaDeploy = new MetaDeploy(param);
				metaDeploy.deployScriptI18N(content);
			} catch (Exception e) {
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
