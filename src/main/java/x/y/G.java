/*
 * Converts between JSON text and string-keyed maps with one shared Gson. Numbers read into untyped
 * positions come back as Long when they are whole and as Double otherwise, and characters such as
 * < and & are written unescaped.
 */
package x.y;

import java.lang.reflect.Type;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;

/**
 * JSON objects to and from maps, through the Gson that the server ships.
 */
final class G {
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).disableHtmlEscaping().create();
    private static final Type MAP = new TypeToken<Map<String, Object>>() { }.getType();

    private G() {
    }

    static Map<String, Object> object(String json) {
        return GSON.fromJson(json, MAP);
    }

    static String stringify(Map<String, Object> value) {
        return GSON.toJson(value, MAP);
    }
}
