// Stand-in for the host platform: the data model of a page, typed by its form definition.
package kd.bos.form;

import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class PageModel implements IDataModel {
    private static final String BASEDATA = "basedata:";
    private final FormView.Def def;
    private final DynamicObject data;
    private boolean dataChanged;

    // Takes a new object or a loaded row; defined fields get their kind, entries become live row lists.
    PageModel(FormView.Def def, DynamicObject data) {
        this.def = def;
        this.data = data;
        def.fields.forEach((name, kind) -> data.set(name, typed(kind, data.get(name))));
        def.entries.forEach((key, fields) -> {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            if (data.get(key) instanceof Collection<?> stored) {
                stored.forEach(o -> rows.add(newRow(key, ((DynamicObject) o).getValues())));
            }
            data.set(key, rows);
        });
    }

    private DynamicObject newRow(String entryKey, Map<String, Object> values) {
        DynamicObject row = new DynamicObject(new MainEntityType(entryKey));
        row.getValues().putAll(values);
        def.entries.get(entryKey).forEach((name, kind) -> row.set(name, typed(kind, row.get(name))));
        return row;
    }

    private static Object typed(String kind, Object v) {
        if (kind.equals("text")) {
            return v == null ? "" : v.toString();
        }
        if (kind.equals("checkbox")) {
            return v == null ? Boolean.FALSE : v instanceof Boolean ? v : Boolean.valueOf(v.toString());
        }
        if (kind.startsWith(BASEDATA)) {
            return v instanceof DynamicObject d ? d.getPkValue() : v;
        }
        if (kind.equals("any")) {
            return v;
        }
        throw new IllegalArgumentException("unknown field kind " + kind);
    }

    // A basedata field gives the referenced row from the store; other fields their value.
    private static Object read(String kind, Object v) {
        if (!kind.startsWith(BASEDATA)) {
            return v;
        }
        if (v == null || v.toString().isBlank()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(kind.substring(BASEDATA.length()), new QFilter("id", "=", v).toArray());
    }

    private String kind(String name) {
        String kind = def.fields.get(name);
        if (kind == null) {
            throw new IllegalArgumentException("no header field " + name + " in the form definition");
        }
        return kind;
    }

    private String entryOf(String name) {
        return def.entries.entrySet().stream().filter(e -> e.getValue().containsKey(name)).map(Map.Entry::getKey)
                .findFirst().orElseThrow(() -> new IllegalArgumentException("no entry field " + name));
    }

    /**
     * Only stores the converted value. No propertyChanged reaches plug-ins, whereas the platform
     * raises it for a value set by code outside beginInit/endInit.
     */
    @Override
    public void setValue(String name, Object value) {
        data.set(name, typed(kind(name), value));
    }

    @Override
    public Object getValue(String name) {
        return read(kind(name), data.get(name));
    }

    @Override
    public void setValue(String name, Object value, int row) {
        String entry = entryOf(name);
        getEntryEntity(entry).get(row).set(name, typed(def.entries.get(entry).get(name), value));
    }

    @Override
    public Object getValue(String name, int row) {
        String entry = entryOf(name);
        return read(def.entries.get(entry).get(name), getEntryEntity(entry).get(row).get(name));
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        for (int i = 0; i < count; i++) {
            rows.add(newRow(entryKey, Map.of()));
        }
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        if (!def.entries.containsKey(entryKey)) {
            throw new IllegalArgumentException("no entry " + entryKey + " in the form definition");
        }
        return (DynamicObjectCollection) data.get(entryKey);
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    boolean isDataChanged() {
        return dataChanged;
    }

    // Nothing to hold back: values set by code raise no change events here.
    @Override
    public void beginInit() {
    }

    @Override
    public void endInit() {
    }
}
