package com.fenvalin.kore.featureobjs.customenchants.ess;

import com.earth2me.essentials.items.transform.PluginItemTransformer;
import com.fenvalin.kore.feature.CustomEnchantFeature;
import com.fenvalin.kore.featureobjs.customenchants.Enchant;

/**
 * Lets Essentials give items with custom enchants: the item meta "kore_ce:(enchant):(level)" applies the enchant.
 */
public class KoreCEApplier {
    private final CustomEnchantFeature feature;

    public KoreCEApplier(CustomEnchantFeature feature) {
        this.feature = feature;
    }

    /**
     * @return the transformer that applies "(enchant):(level)" (level 1 if left out) to an item
     */
    public PluginItemTransformer getTransformer() {
        return (data, itemStack) -> {
            String[] parts = data.split(":");
            Enchant enchant = feature.getEnchant(parts[0]);
            if (enchant == null)
                throw new IllegalArgumentException("There is no custom enchant " + parts[0]);

            feature.applyEnchantToItem(itemStack, enchant, parts.length > 1 ? Integer.parseInt(parts[1]) : 1, true);
            return itemStack;
        };
    }
}
