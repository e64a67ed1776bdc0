// Stand-in for the host platform: loads stored rows by id, as rows, view rows or i18n instances.
package kd.bos.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.kingscript.ScriptI18nInstance;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ViewEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {
    private static final String I18N_ENTITY = "bos_vscode_multilingual_o";

    /** Rows of the entity matching the filters, keyed by the text of their id. */
    public static Map<String, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<String, DynamicObject> result = new LinkedHashMap<>();
        BusinessDataServiceHelper.loadFromCache(entity, filters).forEach((k, v) -> result.put(String.valueOf(k), v));
        return result;
    }

    /** Rows with these ids, keyed by the id as stored. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] ids, MainEntityType type) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject row : rows(type.getName(), ids)) {
            result.put(row.getPkValue(), row);
        }
        return result;
    }

    /** Rows with these ids; for a view type each row holds the view's names. */
    public static DynamicObject[] load(String[] ids, MainEntityType type, boolean loadReferences) {
        List<DynamicObject> rows = rows(type.getName(), ids);
        if (!(type instanceof ViewEntityType view)) {
            return rows.toArray(new DynamicObject[0]);
        }
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : rows) {
            DynamicObject shown = new DynamicObject(view);
            view.getFields().forEach((name, field) -> {
                if (row.containsProperty(field)) {
                    shown.set(name, row.get(field));
                }
            });
            result.add(shown);
        }
        return result.toArray(new DynamicObject[0]);
    }

    /** Rows with these ids; rows of the i18n entity come as ScriptI18nInstance. */
    public static Object[] load(Object[] ids, IDataEntityType type) {
        List<DynamicObject> rows = rows(type.getName(), ids);
        if (!I18N_ENTITY.equals(type.getName())) {
            return rows.toArray();
        }
        return rows.stream().map(r -> new ScriptI18nInstance(r.getValues())).toArray();
    }

    private static List<DynamicObject> rows(String entity, Object[] ids) {
        if (ids == null || ids.length == 0) {
            return new ArrayList<>();
        }
        QFilter[] filters = new QFilter("id", "in", Arrays.asList(ids)).toArray();
        return new ArrayList<>(BusinessDataServiceHelper.loadFromCache(entity, filters).values());
    }
}
