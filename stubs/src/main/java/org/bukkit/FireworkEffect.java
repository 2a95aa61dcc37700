// Stand-in for the Bukkit API (org.bukkit.FireworkEffect): only the members FactionsKore calls.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The burst of a firework; a stand-in firework shows no colours, so they are only checked.
 */
public final class FireworkEffect {
    private FireworkEffect() {
    }

    public static Builder builder() {
        return new Builder();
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
            return new FireworkEffect();
        }
    }
}
