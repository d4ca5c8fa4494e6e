/*
 * Stand-in for the Tauri runtime's argument mapper (the runtime is not served by any registry):
 * map turns a command's JSON arguments into an @InvokeArg class through Jackson. Fields the class
 * does not have are ignored; malformed arguments fail with Jackson's message.
 */
package app.tauri.plugin;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class ArgMapper {
    private static final ObjectMapper JSON =
            new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    public <T> T map(Class<T> cls, JSObject args) {
        try {
            return JSON.readValue(args.toString(), cls);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e.getOriginalMessage(), e);
        }
    }
}
