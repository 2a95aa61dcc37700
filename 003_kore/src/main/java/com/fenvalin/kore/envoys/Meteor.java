package com.fenvalin.kore.envoys;

import com.fenvalin.kore.NMS;
import com.fenvalin.kore.feature.EnvoyFeature;

import lombok.Getter;

import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.entity.FallingBlock;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * A meteor: the block of its crate falls from the sky onto its target, where the crate is then placed.
 */
public class Meteor {
    //Gravity on a falling block, in blocks per tick per tick.
    private static final double GRAVITY = 0.04;

    //Where the meteor starts and where it lands.
    private final Location from;
    private final Location to;

    private final Plugin plugin;
    private final EnvoyFeature feature;

    //The crate this meteor brings.
    @Getter private final EnvoyCrate toSpawn;

    //The player whose flare called this meteor, or null.
    @Getter private final Player owner;

    //If the meteor falls through blocks on its way.
    private boolean noClip;

    //If the meteor's messages go only to its owner.
    @Getter private boolean silent;

    private FallingBlock fallingBlock;
    private BukkitTask task;
    private boolean finished;

    public Meteor(Location from, Location to, Plugin plugin, EnvoyFeature feature, EnvoyCrate toSpawn, Player owner) {
        this.from = from;
        this.to = to;
        this.plugin = plugin;
        this.feature = feature;
        this.toSpawn = toSpawn;
        this.owner = owner;
    }

    public void setNoClip(boolean noClip) {
        this.noClip = noClip;
    }

    /**
     * Makes the meteor's messages go only to its owner.
     */
    public void setSilent() {
        this.silent = true;
    }

    /**
     * Starts the meteor's fall: it is aimed so that it comes down on its target.
     */
    public void start() {
        from.getChunk().load();
        fallingBlock = NMS.getTheNMS().getMagicEntities().spawnFallingBlockLandCallback(from,
                NMS.getTheNMS().getBlock(toSpawn.getCrateInfo().getCrateMaterial().parseMaterial()).getBlockData(), landed -> finish());
        NMS.getTheNMS().getMagicEntities().setNoClip(fallingBlock, noClip);

        //Ticks to fall the height: height = gravity * t * t / 2.
        double ticks = Math.max(1, Math.sqrt(2 * Math.max(0, from.getY() - to.getY()) / GRAVITY));
        fallingBlock.setVelocity(to.toVector().subtract(from.toVector()).multiply(1 / ticks).setY(0));

        task = new BukkitRunnable() {
            @Override
            public void run() {
                //Gone without landing (e.g. unloaded): bring the crate anyway.
                if (fallingBlock.isDead()) {
                    finish();
                    return;
                }

                Location at = fallingBlock.getLocation();
                at.getWorld().playEffect(at, Effect.MOBSPAWNER_FLAMES, 0);

                //A meteor that falls through blocks lands on its target's height.
                if (at.getY() <= to.getY())
                    finish();
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    /**
     * Stops the meteor where it is, without bringing its crate.
     */
    public void deactivate() {
        finished = true;
        if (task != null)
            task.cancel();
        if (fallingBlock != null)
            fallingBlock.remove();
    }

    /**
     * The meteor came down: its crate is placed at the target.
     */
    private void finish() {
        if (task != null)
            task.cancel();
        if (finished)
            return;
        finished = true;
        fallingBlock.remove();
        feature.finish(this, to.clone());
    }
}
