/*
 * Maps JSON text to an instance of the given class through Gson.
 */
package json;

import com.google.gson.Gson;

public class JsonParser {

    public <T> T parse(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }
}
