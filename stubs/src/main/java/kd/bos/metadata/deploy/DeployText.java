// Stand-in for the host platform: the text form of deploy records, and the script view.
package kd.bos.metadata.deploy;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ViewEntityType;

/**
 * JSON array of records, each {"name": {"type": t, "value": v}} with t one of string, long, int, bool,
 * date (milliseconds) or null. A referenced object is written as its id; other values as their text.
 */
final class DeployText {

    static ViewEntityType scriptView() throws IOException {
        return (ViewEntityType) EntityMetadataCache.getDataEntityType(
                DeployScriptBinder.class.getResource("/SystemEntity/ScriptEntity.xml"));
    }

    static String write(List<Map<String, Object>> records) {
        JsonArray array = new JsonArray();
        for (Map<String, Object> record : records) {
            JsonObject row = new JsonObject();
            record.forEach((name, value) -> row.add(name, typed(value)));
            array.add(row);
        }
        return array.toString();
    }

    static List<Map<String, Object>> read(String text) {
        List<Map<String, Object>> records = new ArrayList<>();
        for (JsonElement row : JsonParser.parseString(text).getAsJsonArray()) {
            Map<String, Object> record = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : row.getAsJsonObject().entrySet()) {
                JsonObject t = e.getValue().getAsJsonObject();
                JsonElement v = t.get("value");
                record.put(e.getKey(), switch (t.get("type").getAsString()) {
                    case "null" -> null;
                    case "string" -> v.getAsString();
                    case "long" -> v.getAsLong();
                    case "int" -> v.getAsInt();
                    case "bool" -> v.getAsBoolean();
                    case "date" -> new Timestamp(v.getAsLong());
                    default -> throw new IllegalArgumentException("unknown value type in " + e.getKey());
                });
            }
            records.add(record);
        }
        return records;
    }

    private static JsonObject typed(Object value) {
        if (value instanceof DynamicObject ref) {
            value = ref.getPkValue();
        }
        JsonObject t = new JsonObject();
        if (value == null) {
            t.addProperty("type", "null");
        } else if (value instanceof Long l) {
            t.addProperty("type", "long");
            t.addProperty("value", l);
        } else if (value instanceof Integer i) {
            t.addProperty("type", "int");
            t.addProperty("value", i);
        } else if (value instanceof Boolean b) {
            t.addProperty("type", "bool");
            t.addProperty("value", b);
        } else if (value instanceof Date d) {
            t.addProperty("type", "date");
            t.addProperty("value", d.getTime());
        } else {
            t.addProperty("type", "string");
            t.addProperty("value", value.toString());
        }
        return t;
    }
}
