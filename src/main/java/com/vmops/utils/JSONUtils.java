package com.vmops.utils;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import net.sf.json.JSON;
import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

public final class JSONUtils {

    private JSONUtils() {
    }

    /**
     * A new instance of the Map class filled from a JSON object, or of the Collection class filled
     * from a JSON array; IOException if the text is neither, or not the kind the class holds.
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJSONString(String json, Class<T> type) throws IOException {
        JSON parsed;
        T result;
        try {
            parsed = JSONSerializer.toJSON(json);
            // The class needs an accessible no-argument constructor; an interface or abstract
            // class fails here with IllegalArgumentException, not IOException.
            result = type.newInstance();
        } catch (JSONException e) {
            throw new IOException("Not JSON: " + json, e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot make a " + type.getName(), e);
        }
        // A JSON object into a Collection class, or an array into a Map class, is rejected below.
        if (result instanceof Map && parsed instanceof JSONObject) {
            ((Map<Object, Object>) result).putAll((JSONObject) parsed);
        } else if (result instanceof Collection && parsed instanceof JSONArray) {
            ((Collection<Object>) result).addAll((JSONArray) parsed);
        } else {
            throw new IOException("The JSON text does not make a " + type.getName() + ": " + json);
        }
        return result;
    }
}
