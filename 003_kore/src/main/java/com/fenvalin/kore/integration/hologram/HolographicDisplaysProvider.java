/*
 * Adapts HolographicDisplays holograms to Kore's Hologram interface: createHologram registers a
 * new hologram under the Kore plugin at the given location and wraps it. The wrapper keeps its own
 * list of line texts alongside the plugin's hologram. setLine and addLine edit a copy of that list
 * and then setLines redraws every line. removeLine and clearLines change the list and the hologram
 * together, so their indexes stay aligned.
 */
package com.fenvalin.kore.integration.hologram;

import com.fenvalin.kore.FactionsKore;
import com.gmail.filoghost.holographicdisplays.api.HologramsAPI;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;

/**
 * Makes holograms through the HolographicDisplays plugin.
 */
public class HolographicDisplaysProvider implements HologramProvider {

    @Override
    public Hologram createHologram(Location loc) {
        return new HolographicDisplaysHologram(HologramsAPI.createHologram(FactionsKore.get(), loc));
    }

    /**
     * A HolographicDisplays hologram. It keeps the text of its lines, so that a line can be
     * changed or put between others by showing all of them again.
     */
    private static class HolographicDisplaysHologram implements Hologram {
        private final com.gmail.filoghost.holographicdisplays.api.Hologram hologram;
        /**
         * Mirrors the hologram's text lines in order; setLine and addLine use it to rebuild the
         * whole hologram.
         */
        private final List<String> lines = new ArrayList<>();

        HolographicDisplaysHologram(com.gmail.filoghost.holographicdisplays.api.Hologram hologram) {
            this.hologram = hologram;
        }

        @Override
        public void setLine(int index, String text) {
            // A copy is edited, because setLines calls clearLines, which empties this list; an
            // index outside the list throws before the hologram changes.
            List<String> changed = new ArrayList<>(lines);
            changed.set(index, text);
            setLines(changed);
        }

        @Override
        public void removeLine(int index) {
            // Removing at the same index in both keeps the cached text aligned with the shown
            // lines.
            lines.remove(index);
            hologram.removeLine(index);
        }

        @Override
        public void clearLines() {
            lines.clear();
            hologram.clearLines();
        }

        @Override
        public void delete() {
            hologram.delete();
        }

        @Override
        public boolean isDeleted() {
            return hologram.isDeleted();
        }

        @Override
        public void addLine(int index, String text) {
            List<String> changed = new ArrayList<>(lines);
            changed.add(index, text);
            setLines(changed);
        }

        @Override
        public void teleport(Location loc) {
            hologram.teleport(loc);
        }

        @Override
        public void setLines(List<String> lines) {
            // Clears first, then appends each line, so with lines "a","b" and addLine(1,"x") the
            // hologram shows "a","x","b".
            clearLines();
            for (String line : lines) {
                this.lines.add(line);
                hologram.appendTextLine(line);
            }
        }

        @Override
        public int length() {
            return hologram.size();
        }
    }
}
