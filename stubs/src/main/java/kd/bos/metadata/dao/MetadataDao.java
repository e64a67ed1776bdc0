// Stand-in for the host platform: reads form designs (t_meta_formdesign) and master apps.
package kd.bos.metadata.dao;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;

/**
 * t_meta_formdesign (fid, fnumber, fdata): fdata is this stand-in's plain text of a form, one entry a line:
 * {@code item:<key>:<name>:<kind>} (kind entry|field|other, in form order) and
 * {@code plugin:<scriptPath>:<scriptType>} (a script plug-in bound to the form). Other lines are ignored.
 */
public class MetadataDao {

    /** The app, or the app it extends (masterid); null for an unknown id. */
    public static AppInfo getMasterAppInfo(String appId) {
        AppInfo app = EntityMetadataCache.getAppInfo(appId);
        if (app == null || app.getMasterId() == null || app.getMasterId().isBlank()) {
            return app;
        }
        AppInfo master = EntityMetadataCache.getAppInfo(app.getMasterId());
        return master != null ? master : app;
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return DB.query(DBRoute.meta, "select fid from t_meta_formdesign where fnumber = ?", new Object[]{number},
                rs -> rs.next() ? rs.getString("fid") : null);
    }

    /** The form design with this id, or null. */
    public static FormMetadata readMeta(String id, MetaCategory category) {
        String data = DB.query(DBRoute.meta, "select fdata from t_meta_formdesign where fid = ?", new Object[]{id},
                rs -> rs.next() ? rs.getString("fdata") : null);
        if (data == null) {
            return null;
        }
        FormMetadata form = new FormMetadata();
        for (String line : data.split("\\R")) {
            line = line.trim();
            int first = line.indexOf(':', 5);
            int last = line.lastIndexOf(':');
            if (!line.startsWith("item:") || first < 0 || last <= first) {
                continue;
            }
            String kind = line.substring(last + 1);
            ControlAp<?> item = "entry".equals(kind) ? new EntryAp() : "field".equals(kind) ? new FieldAp() : new ControlAp<>();
            item.setKey(line.substring(5, first));
            item.setName(line.substring(first + 1, last));
            form.getItems().add(item);
        }
        return form;
    }
}
