// Stand-in for the Bukkit API (org.bukkit.FireworkEffect): only the members FactionsKore calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The burst of a firework: its colours.
 */
public final class FireworkEffect {
    private final List<Color> colors;

    private FireworkEffect(List<Color> colors) {
        this.colors = Collections.unmodifiableList(colors);
    }

    public static Builder builder() {
        return new Builder();
    }

    public List<Color> getColors() {
        return colors;
    }

    public static final class Builder {
        private final List<Color> colors = new ArrayList<>();

        public Builder withColor(Color... colors) {
            this.colors.addAll(Arrays.asList(colors));
            return this;
        }

        public FireworkEffect build() {
            if (colors.isEmpty())
                throw new IllegalStateException("Firework effect must have at least one color");
            return new FireworkEffect(new ArrayList<>(colors));
        }
    }
}
