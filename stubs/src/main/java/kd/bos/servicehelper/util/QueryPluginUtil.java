// Stand-in for the host platform: finds the forms that bind a script plug-in.
package kd.bos.servicehelper.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class QueryPluginUtil {

    /** Numbers of the forms whose design has a line plugin:<scriptPath>:<scriptType> (fdata format: MetadataDao). */
    public Set<String> queryScriptPluginLinkForms(String scriptPath, String scriptType) {
        String prefix = "plugin:" + scriptPath + ":";
        return DB.query(DBRoute.meta, "select fnumber, fdata from t_meta_formdesign where fdata like ? order by fnumber",
                new Object[]{"%" + prefix + "%"}, rs -> {
                    Set<String> numbers = new LinkedHashSet<>();
                    while (rs.next()) {
                        for (String line : rs.getString("fdata").split("\\R")) {
                            line = line.trim();
                            if (line.startsWith(prefix) && (scriptType == null || line.equals(prefix + scriptType))) {
                                numbers.add(rs.getString("fnumber"));
                            }
                        }
                    }
                    return numbers;
                });
    }
}
