// Stand-in for the host platform: script records (script view names) to and from a deploy file.
package kd.bos.metadata.deploy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ViewEntityType;

public class DeployScript {
    private final List<DynamicObject> scripts = new ArrayList<>();

    /** Reads the records of a deploy file's content. */
    public static DeployScript create(String text) throws IOException {
        ViewEntityType view = DeployText.scriptView();
        DeployScript deploy = new DeployScript();
        for (var record : DeployText.read(text)) {
            DynamicObject o = new DynamicObject(view);
            record.forEach(o::set);
            deploy.scripts.add(o);
        }
        return deploy;
    }

    public List<DynamicObject> getScripts() {
        return scripts;
    }

    public DeployFile toDeployFile(String fileName) {
        return new DeployFile(fileName, DeployText.write(scripts.stream().map(DynamicObject::getValues).toList()));
    }
}
