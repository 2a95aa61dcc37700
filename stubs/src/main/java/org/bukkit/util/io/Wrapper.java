// Stand-in for the Bukkit API (org.bukkit.util.io.Wrapper): a configuration-serializable object as the map of its values.
package org.bukkit.util.io;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

/** The map holds the object's values and, under "==", the name of its class. */
final class Wrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    final LinkedHashMap<String, Object> map;

    private Wrapper(LinkedHashMap<String, Object> map) {
        this.map = map;
    }

    static Wrapper newWrapper(ConfigurationSerializable obj) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        map.put("==", obj.getClass().getName());
        map.putAll(obj.serialize());
        return new Wrapper(map);
    }

    /** The object again, made by its class's static deserialize(Map). */
    Object unwrap() throws ReflectiveOperationException {
        Class<?> type = Class.forName((String) map.get("=="));
        return type.getMethod("deserialize", Map.class).invoke(null, map);
    }
}
