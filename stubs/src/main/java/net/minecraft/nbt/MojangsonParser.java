// Stand-in for Minecraft's SNBT parser (net.minecraft.nbt.MojangsonParser): reads the flat compounds NBTTagCompound writes.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class MojangsonParser {
    private MojangsonParser() {
    }

    /** Parses {Key:1L,Other:2.5d}. */
    public static NBTTagCompound a(String text) throws CommandSyntaxException {
        String trimmed = text == null ? "" : text.trim();
        if (!trimmed.startsWith("{") || !trimmed.endsWith("}"))
            throw new CommandSyntaxException("Expected a compound: " + text);
        NBTTagCompound tag = new NBTTagCompound();
        String body = trimmed.substring(1, trimmed.length() - 1).trim();
        if (body.isEmpty())
            return tag;
        // Splitting on every comma reads only flat numeric entries; the real parser also reads
        // strings, lists and nested compounds.
        for (String entry : body.split(",")) {
            int colon = entry.indexOf(':');
            if (colon <= 0)
                throw new CommandSyntaxException("Expected key:value in " + entry);
            String key = entry.substring(0, colon).trim();
            String value = entry.substring(colon + 1).trim();
            try {
                if (value.endsWith("L") || value.endsWith("l"))
                    tag.a(key, Long.parseLong(value.substring(0, value.length() - 1)));
                else
                    tag.a(key, Double.parseDouble(value.endsWith("d") || value.endsWith("D") ? value.substring(0, value.length() - 1) : value));
            } catch (NumberFormatException e) {
                throw new CommandSyntaxException("Not a number: " + value);
            }
        }
        return tag;
    }
}
