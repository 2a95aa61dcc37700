// Stand-in for the HolographicDisplays plugin: holograms kept in memory; /holograms prints each one with its lines.
package com.gmail.filoghost.holographicdisplays;

import com.gmail.filoghost.holographicdisplays.api.Hologram;
import com.gmail.filoghost.holographicdisplays.api.line.TextLine;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public class HolographicDisplays extends JavaPlugin {
    /**
     * Holograms are only kept in this list and never shown in the world, unlike
     * HolographicDisplays, which shows each line to players as floating text.
     */
    private final List<TextHologram> holograms = new CopyOnWriteArrayList<>();

    /** Makes a hologram of the plugin at the location. */
    public Hologram createHologram(Plugin owner, Location location) {
        TextHologram hologram = new TextHologram(owner, location.clone());
        holograms.add(hologram);
        return hologram;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (holograms.isEmpty())
            sender.sendMessage("There are no holograms.");
        for (TextHologram hologram : holograms) {
            Location at = hologram.location;
            sender.sendMessage(hologram.owner.getName() + " hologram at " + at.getWorld().getName() + " " + at.getX() + " " + at.getY() + " " + at.getZ()
                    + ": " + hologram.lines.stream().map(TextLine::getText).collect(Collectors.joining(" | ")));
        }
        return true;
    }

    /** A hologram of text lines, top line first. */
    private class TextHologram implements Hologram {
        private final Plugin owner;
        private final List<TextLine> lines = new ArrayList<>();
        private Location location;
        private boolean deleted;

        TextHologram(Plugin owner, Location location) {
            this.owner = owner;
            this.location = location;
        }

        @Override
        public TextLine appendTextLine(String text) {
            TextLine line = () -> text;
            lines.add(line);
            return line;
        }

        @Override
        public int size() {
            return lines.size();
        }

        @Override
        public void removeLine(int index) {
            lines.remove(index);
        }

        @Override
        public void clearLines() {
            lines.clear();
        }

        @Override
        public void teleport(Location location) {
            this.location = location.clone();
        }

        @Override
        public void delete() {
            deleted = true;
            holograms.remove(this);
        }

        @Override
        public boolean isDeleted() {
            return deleted;
        }
    }
}
