// Stand-in for WorldEdit (com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats): the one schematic format of the stand-in.
package com.sk89q.worldedit.extent.clipboard.io;

import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.math.BlockVector3;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Material;

/**
 * The stand-in reads schematics (.schem, .schematic) written as text: one block a line, "x y z MATERIAL", at x, y, z
 * from the schematic's origin (the point pasted at the paste location); blank lines and lines starting with # are skipped.
 */
public final class ClipboardFormats {
    private static final ClipboardFormat TEXT = inputStream -> new ClipboardReader() {
        private final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));

        @Override
        public Clipboard read() throws IOException {
            Map<BlockVector3, Material> blocks = new LinkedHashMap<>();
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#"))
                    continue;
                String[] parts = line.split("\\s+");
                Material type = parts.length == 4 ? Material.matchMaterial(parts[3]) : null;
                if (type == null)
                    throw new IOException("Not a block line (x y z MATERIAL): " + line);
                try {
                    blocks.put(BlockVector3.at(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])), type);
                } catch (NumberFormatException e) {
                    throw new IOException("Not a block line (x y z MATERIAL): " + line);
                }
            }
            if (blocks.isEmpty())
                throw new IOException("The schematic has no blocks");
            return new Clipboard(blocks, BlockVector3.at(0, 0, 0));
        }

        @Override
        public void close() throws IOException {
            reader.close();
        }
    };

    private ClipboardFormats() {
    }

    /** The format of a schematic file by its name, or null if it is no schematic. */
    public static ClipboardFormat findByFile(File file) {
        String name = file.getName().toLowerCase(java.util.Locale.ROOT);
        // Picks the format by the file's extension alone, unlike WorldEdit, whose findByFile asks
        // each format whether the file's contents match.
        return name.endsWith(".schem") || name.endsWith(".schematic") ? TEXT : null;
    }
}
