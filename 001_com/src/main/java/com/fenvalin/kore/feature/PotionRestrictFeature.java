/*
 * Cancels potion effects that players without the admin permission are about to receive, when a
 * configured rule matches. onEnable reads each entry under feature.potions into a BlockedPotion,
 * skipping it with a warning if its type name is unknown. onPotionEvent then checks the incoming
 * effect against every rule.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.util.XPotion;
import com.fenvalin.nms.event.KorePotionEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.entity.PotionSplashEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;

public class PotionRestrictFeature extends Feature {
    private List<BlockedPotion> blockedPotions;

    /**
     * Construct a new PotionRestrictFeature.
     *  @param plugin        The plugin that the feature is registered under.
     * @param name          The name of the feature.
     * @param description   The description of the feature.
     * @param basePermDesc  The permission description for the feature 'kore.feature.X'
     * @param adminPermDesc The admin permission description for the feature.
     */
    public PotionRestrictFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc) {
        super(plugin, name, description, basePermDesc, adminPermDesc);
        setDataFolder();
    }

    @Override
    public void onDisable() {
    }

    @Override
    public void onEnable() {
        blockedPotions = new ArrayList<>();
        for (String str : getConfig().getConfigurationSection("feature.potions").getKeys(false)) {
            ConfigurationSection section = getConfig().getConfigurationSection("feature.potions." + str);
            BlockedPotion.BlockedPotionBuilder builder = BlockedPotion.builder();

            Optional<XPotion> type = XPotion.matchXPotion(section.getString("type"));

            if(!type.isPresent()) {
                getPlugin().getLogger().warning(String.format("Potion type %s doesn't exist", section.getString("type")));
                continue;
            }

            builder.potion(type.get());
            // When no amplifier is configured, -1 is stored, which blocks every level of that
            // potion.
            builder.amplifier(section.getInt("amplifier", -1));
            builder.message(section.getString("message"));
            blockedPotions.add(builder.build());
        }
    }

    @EventHandler
    public void onPotionSplash(PotionSplashEvent event){
    }

    @EventHandler
    public void onPotionEvent(KorePotionEvent event) {
        // Effects being removed (no new effect), effects on non-players and effects on admins pass
        // through untouched.
        if (event.getNewEffect() == null || !(event.getEntity() instanceof Player) || hasAdminPermission(event.getEntity()))
            return;

        PotionEffect newEffect = event.getNewEffect();
        XPotion effectType =  XPotion.matchXPotion(newEffect.getType());
        for (BlockedPotion blockedPotion : blockedPotions) {
            // The loop keeps going after a match, so each matching rule that has a message sends
            // it.
            if(effectType != blockedPotion.getPotion())
                continue;

            // A negative amplifier blocks every level; otherwise only that level and above are blocked.
            if(blockedPotion.getAmplifier() >= 0 && newEffect.getAmplifier() < blockedPotion.getAmplifier())
                continue;

            event.setCancelled(true);
            if(blockedPotion.getMessage() != null)
                msg(event.getEntity(), blockedPotion.getMessage());
        }
    }

    /**
     * One rule: a potion type, a minimum amplifier that defaults to -1 (meaning any level), and an
     * optional message that is sent only when it is non-null.
     */
    @Builder
    @Getter
    @AllArgsConstructor
    public static class BlockedPotion {
        private final XPotion potion;
        @Builder.Default
        private int amplifier = -1;
        @Builder.Default
        private String message = null;
    }
}
