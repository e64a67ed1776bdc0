// Stand-in for the host platform: an entity type that shows a stored entity under other field names.
package kd.bos.entity;

import java.util.Map;

public class ViewEntityType extends MainEntityType {
    private final Map<String, String> fields;

    /** entity: the stored entity; fields: view name -> stored field name, in view order. */
    public ViewEntityType(String entity, Map<String, String> fields) {
        super(entity);
        this.fields = fields;
    }

    public Map<String, String> getFields() {
        return fields;
    }
}
