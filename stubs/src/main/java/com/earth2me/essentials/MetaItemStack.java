// Stand-in for Essentials (com.earth2me.essentials.MetaItemStack): only the members FactionsKore calls.
package com.earth2me.essentials;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.earth2me.essentials.items.transform.PluginItemTransformer;

/**
 * Item meta given in Essentials' item commands; plugins add their own meta keys as transformers.
 */
public class MetaItemStack {
    private static final Map<String, PluginItemTransformer> transformers = new ConcurrentHashMap<>();

    public static void registerItemTransformer(String key, PluginItemTransformer transformer) {
        transformers.put(key, transformer);
    }
}
