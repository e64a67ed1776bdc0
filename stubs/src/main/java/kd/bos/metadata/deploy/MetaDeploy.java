// Stand-in for the host platform: saves the records of a deploy file, replacing rows with the same id.
package kd.bos.metadata.deploy;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ViewEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MetaDeploy {
    public MetaDeploy(DeployParameter parameter) {
    }

    /** Script records (view names) saved into the script entity under the stored field names. */
    public void deployScriptForKsc(String content) throws IOException {
        ViewEntityType view = DeployText.scriptView();
        save(view.getName(), DeployText.read(content), view.getFields());
    }

    /** Multilingual file records saved into bos_vscode_multilingual_o. */
    public void deployScriptI18N(String content) {
        save("bos_vscode_multilingual_o", DeployText.read(content), Map.of());
    }

    private static void save(String entity, List<Map<String, Object>> records, Map<String, String> fields) {
        DynamicObject[] rows = new DynamicObject[records.size()];
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
            records.get(i).forEach((name, value) -> row.set(fields.getOrDefault(name, name), value));
            rows[i] = row;
        }
        SaveServiceHelper.save(rows);
    }
}
