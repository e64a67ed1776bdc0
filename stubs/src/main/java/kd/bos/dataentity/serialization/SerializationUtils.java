// Stand-in for the host platform: JSON (de)serialization on fields, with Gson.
package kd.bos.dataentity.serialization;

import java.util.List;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

public class SerializationUtils {
    // Dates keep their milliseconds and zone through the round trip.
    private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").create();

    public static String toJsonString(Object obj) {
        return GSON.toJson(obj);
    }

    /** Null for null or blank text. */
    public static <T> T fromJsonString(String json, Class<T> type) {
        return json == null || json.isBlank() ? null : GSON.fromJson(json, type);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<T> type) {
        return json == null || json.isBlank() ? null
                : (List<T>) GSON.fromJson(json, TypeToken.getParameterized(List.class, type).getType());
    }
}
