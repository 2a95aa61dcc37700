// Stand-in for SkullCreator (com.deanveloper.skullcreator.SkullCreator): only the members FactionsKore calls.
package com.deanveloper.skullcreator;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_19_R3.inventory.CraftMetaItem;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Player heads with a skin: the skin is kept in the item's tags as Minecraft keeps it
 * (SkullOwner: Id and Properties.textures[].Value, a base64 texture description).
 */
public class SkullCreator {
    /** A head with the skin at a texture URL. */
    public static ItemStack itemFromUrl(String url) {
        String json = "{\"textures\":{\"SKIN\":{\"url\":\"" + url + "\"}}}";
        return itemFromBase64(Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
    }

    /** The head of a player, by name. */
    @SuppressWarnings("deprecation")
    public static ItemStack itemFromName(String name) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) item.getItemMeta();
        meta.setOwner(name);
        item.setItemMeta(meta);
        return item;
    }

    /** A head with the skin of a base64 texture description. */
    public static ItemStack itemFromBase64(String base64) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        CraftMetaItem meta = (CraftMetaItem) item.getItemMeta();

        Map<String, Object> texture = new LinkedHashMap<>();
        texture.put("Value", base64);
        List<Object> textures = new ArrayList<>();
        textures.add(texture);
        Map<String, Object> properties = new LinkedHashMap<>();
        properties.put("textures", textures);
        Map<String, Object> owner = new LinkedHashMap<>();
        owner.put("Id", UUID.nameUUIDFromBytes(base64.getBytes(StandardCharsets.UTF_8)).toString());
        owner.put("Properties", properties);

        meta.getNbt().put("SkullOwner", owner);
        item.setItemMeta(meta);
        return item;
    }
}
