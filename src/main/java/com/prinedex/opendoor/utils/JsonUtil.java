/*
 * Turns JSON text into an instance of the given class with a new Gson each call, matching keys to
 * field names.
 */
package com.prinedex.opendoor.utils;

import com.google.gson.Gson;

public class JsonUtil {

    public static <T> T parseJsonToBean(String json, Class<T> cls) {
        return new Gson().fromJson(json, cls);
    }
}
