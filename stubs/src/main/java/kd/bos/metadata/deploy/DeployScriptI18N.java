// Stand-in for the host platform: multilingual file records to a deploy file.
package kd.bos.metadata.deploy;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.kingscript.ScriptI18nInstance;

public class DeployScriptI18N {
    private final List<ScriptI18nInstance> scripts = new ArrayList<>();

    public List<ScriptI18nInstance> getScripts() {
        return scripts;
    }

    public DeployFile toDeployFile(String fileName) {
        return new DeployFile(fileName, DeployText.write(scripts.stream().map(ScriptI18nInstance::getValues).toList()));
    }
}
