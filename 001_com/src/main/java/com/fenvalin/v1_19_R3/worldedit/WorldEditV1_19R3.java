/*
 * Loads schematic files through WorldEdit clipboard formats, either to measure their transformed
 * bounds or to paste them into a Bukkit world. Both methods replace a null transform with the
 * identity and run it through WorldEditHook.fixTransform before use. Both pick the format from the
 * file and close the reader with try-with-resources. Failures are reported differently:
 * getSchematicDimensions throws on a missing file, unknown format or read error, while
 * pasteSchematic returns quietly or prints the stack trace.
 */
package com.fenvalin.v1_19_R3.worldedit;

import com.fenvalin.nms.worldedit.WorldEditHook;
import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.WorldEdit;
import com.sk89q.worldedit.WorldEditException;
import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormat;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardFormats;
import com.sk89q.worldedit.extent.clipboard.io.ClipboardReader;
import com.sk89q.worldedit.function.operation.Operation;
import com.sk89q.worldedit.function.operation.Operations;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.Vector3;
import com.sk89q.worldedit.math.transform.AffineTransform;
import com.sk89q.worldedit.session.ClipboardHolder;
import com.sk89q.worldedit.world.World;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Location;
import org.bukkit.util.Vector;

public class WorldEditV1_19R3 implements WorldEditHook {
    /** The global WorldEdit singleton */
    private final WorldEdit worldEdit;

    public WorldEditV1_19R3() {
        worldEdit = WorldEdit.getInstance();
    }

    @Override
    public Vector[] getSchematicDimensions(Path path, AffineTransform transform) {
        // A missing file fails with a RuntimeException naming only the file name.
        if (!Files.exists(path))
            throw new RuntimeException(String.format("File %s does not exist", path.getFileName()));

        if (transform == null)
            transform = new AffineTransform();

        transform = WorldEditHook.fixTransform(transform);

        ClipboardFormat format = ClipboardFormats.findByFile(path.toFile());
        if (format != null) {
            try (ClipboardReader clipboardReader = format.getReader(new FileInputStream(path.toFile()))) {
                Clipboard clipboard = clipboardReader.read();

                ClipboardHolder holder = new ClipboardHolder(clipboard);
                holder.setTransform(transform);

                // Offset from the clipboard origin to the region's minimum corner, so the bounds
                // come out relative to where a paste would anchor. Example: origin (10,64,10), min
                // (8,64,8), max (12,70,12) give (-2,0,-2) here; position2 is then (4,6,4) plus
                // (-2,0,-2), i.e. (2,6,2).
                BlockVector3 translationVector = clipboard.getRegion().getMinimumPoint().subtract(clipboard.getOrigin());
                Vector3 position1 = transform.apply(translationVector.toVector3());
                Vector3 position2 = transform.apply(clipboard.getRegion().getMaximumPoint().subtract(clipboard.getRegion().getMinimumPoint()).add(translationVector).toVector3());

                Vector vec1 = new Vector(position1.getX(), position1.getY(), position1.getZ());
                Vector vec2 = new Vector(position2.getX(), position2.getY(), position2.getZ());

                // Returns [lower, upper] as chosen by WorldEditHook.min and max, because after a
                // rotation position1 need not be the smaller corner on every axis.
                return new Vector[] {
                        WorldEditHook.min(vec1, vec2),
                        WorldEditHook.max(vec1, vec2)
                };
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        // Reached when findByFile recognises no format for the file.
        throw new RuntimeException("Unrecognized clipboard format: " + path.getFileName());
    }

    @Override
    public void pasteSchematic(Location location, Path path, boolean fixOffset, AffineTransform transform) {
        // Unlike getSchematicDimensions, a missing file returns silently here.
        if (!Files.exists(path))
            return;

        if (transform == null)
            transform = new AffineTransform();

        transform = WorldEditHook.fixTransform(transform);

        ClipboardFormat format = ClipboardFormats.findByFile(path.toFile());
        // getBlockX/Y/Z floor the location, so fractional coordinates snap to the containing
        // block.
        BlockVector3 to = BlockVector3.at(location.getBlockX(), location.getBlockY(), location.getBlockZ());
        if (format != null) {
            try (ClipboardReader clipboardReader = format.getReader(new FileInputStream(path.toFile()))) {
                World world;
                // The NullPointerException is not an IOException, so it escapes this method after
                // the reader is closed.
                if (location.getWorld() == null)
                    throw new NullPointerException("Failed to paste schematic due to world being null");
                else
                    world = BukkitAdapter.adapt(location.getWorld());

                EditSession editSession = WorldEdit.getInstance().newEditSessionBuilder()
                        .world(world)
                        .build();

                Clipboard clipboard = clipboardReader.read();

                //Create a clipboard holder for the clipboard.
                ClipboardHolder holder = new ClipboardHolder(clipboard);
                // Dimensions are taken from the untransformed clipboard. With fixOffset, a width
                // of 11 shifts by -5, because integer division truncates.
                BlockVector3 dimensions = clipboard.getDimensions();

                // Centers the schematic horizontally on the paste location.
                if (fixOffset)
                    transform = transform.translate(-dimensions.getX() / 2, 0, -dimensions.getZ() / 2);

                // Set after the optional centering so that the paste uses the adjusted transform.
                holder.setTransform(transform);

                //Build the operation to paste the schematic.
                Operation operation = holder
                        .createPaste(editSession)
                        .to(to)
                        .ignoreAirBlocks(true)
                        .build();

                // The paste skips air blocks in the clipboard, so blocks already at those spots
                // are kept.
                try {
                    //Complete the operation.
                    Operations.complete(operation);
                    // Closing the edit session flushes its queued block changes to the world.
                    editSession.close();
                } catch (WorldEditException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                // Read errors are only printed, and the method then returns normally.
                e.printStackTrace();
            }
        }
    }
}
