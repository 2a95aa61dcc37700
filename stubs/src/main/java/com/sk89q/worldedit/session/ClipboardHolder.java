// Stand-in for WorldEdit (com.sk89q.worldedit.session.ClipboardHolder): a clipboard with the transform to paste it with.
package com.sk89q.worldedit.session;

import com.sk89q.worldedit.EditSession;
import com.sk89q.worldedit.extent.clipboard.Clipboard;
import com.sk89q.worldedit.function.operation.Operation;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldedit.math.transform.AffineTransform;

import java.util.Map;

import org.bukkit.Material;

public class ClipboardHolder {
    private final Clipboard clipboard;
    private AffineTransform transform = new AffineTransform();

    public ClipboardHolder(Clipboard clipboard) {
        this.clipboard = clipboard;
    }

    public void setTransform(AffineTransform transform) {
        this.transform = transform;
    }

    public PasteBuilder createPaste(EditSession editSession) {
        return new PasteBuilder(editSession);
    }

    /** Builds the paste: each block goes to the paste point plus its transformed offset from the origin. */
    public final class PasteBuilder {
        private final EditSession editSession;
        private BlockVector3 to = BlockVector3.at(0, 0, 0);
        private boolean ignoreAirBlocks;

        private PasteBuilder(EditSession editSession) {
            this.editSession = editSession;
        }

        public PasteBuilder to(BlockVector3 to) {
            this.to = to;
            return this;
        }

        public PasteBuilder ignoreAirBlocks(boolean ignoreAirBlocks) {
            this.ignoreAirBlocks = ignoreAirBlocks;
            return this;
        }

        public Operation build() {
            return () -> {
                for (Map.Entry<BlockVector3, Material> block : clipboard.getBlocks().entrySet()) {
                    // Only Material.AIR is skipped here, while WorldEdit's ignoreAirBlocks also
                    // skips cave air and void air.
                    if (ignoreAirBlocks && block.getValue() == Material.AIR)
                        continue;
                    BlockVector3 offset = transform.apply(block.getKey().subtract(clipboard.getOrigin()).toVector3()).toBlockPoint();
                    editSession.setBlock(to.add(offset), block.getValue());
                }
            };
        }
    }
}
