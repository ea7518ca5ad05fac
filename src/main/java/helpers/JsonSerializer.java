/*
 * Static Gson helpers: fromJson reads a JSON object into a HashMap with string keys and values,
 * and toJson writes any object as JSON text.
 */
package helpers;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.HashMap;

/**
 * Turns a map of strings into JSON text and back.
 */
public class JsonSerializer {

    public static Object fromJson(String json) {
        // The anonymous TypeToken subclass keeps the generic type, so Gson builds a
        // HashMap<String, String> rather than a raw map.
        return new Gson().fromJson(json, new TypeToken<HashMap<String, String>>() { }.getType());
    }

    public static String toJson(Object value) throws IOException {
        return new Gson().toJson(value);
    }
}
