package com.fenvalin.kore.object;

import de.tr7zw.kore.nbtapi.NBTEntity;

import net.royawesome.jlibnoise.MathHelper;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * A cEgg (Creeper spawn egg). These eggs are shot from the player's eye location.
 * They only last for a certain amount of ticks before they explode. They can be
 * powered or not and the velocity they were given matters.
 */
public class ThrowableCegg {
	private Item item;
	private int fuse;
	private Vector lastVector;
	private boolean powered;

	/**
	 * Creates a new shot cegg.
	 *
	 * @param shooter  The player shooting the egg.
	 * @param velocity The velocity multiplier the egg is given.
	 * @param fuse     The amount of ticks before the egg detonates.
	 * @param powered  Whether the spawned creeper is powered.
	 */
	public ThrowableCegg(Player shooter, double velocity, int fuse, boolean powered) {
		this.item = shooter.getWorld().dropItem(shooter.getEyeLocation(), new ItemStack(Material.MONSTER_EGG, 1, (short) 50));
		this.item.setVelocity(shooter.getEyeLocation().getDirection().multiply(velocity));
		this.item.getEntityId();
		this.lastVector = this.item.getVelocity();
		this.powered = powered;
		this.fuse = fuse;
	}

	/**
	 * @return the item this egg is attached to.
	 */
	public Item getItem() {
		return item;
	}

	/**
	 * Detonate the cegg in the location it is.
	 */
	public void detonate() {
		if (this.item.isValid()) this.item.remove();

		Creeper fake = this.item.getWorld().spawn(this.item.getLocation(), Creeper.class);
		if (!fake.isValid()) return;

		fake.setPowered(this.powered);
		NBTEntity nbtEntity = new NBTEntity(fake);
		nbtEntity.setInteger("Fuse", 0);
	}

	/**
	 * @return Whether a cobweb was hit or the item is no longer valid
	 */
	private boolean trace() {
		if (!this.item.isValid()) return true;

		double px = Math.min(this.item.getVelocity().getX() + this.item.getLocation().getX(), this.item.getLocation().getX());
		double py = Math.min(this.item.getVelocity().getY() + this.item.getLocation().getY(), this.item.getLocation().getY());
		double pz = Math.min(this.item.getVelocity().getZ() + this.item.getLocation().getZ(), this.item.getLocation().getZ());
		double lx = Math.max(this.item.getVelocity().getX() + this.item.getLocation().getX(), this.item.getLocation().getX());
		double ly = Math.max(this.item.getVelocity().getY() + this.item.getLocation().getY(), this.item.getLocation().getY());
		double lz = Math.max(this.item.getVelocity().getZ() + this.item.getLocation().getZ(), this.item.getLocation().getZ());

		for (int x = MathHelper.floor(px); x <= lx; ++x) {
			for (int y = MathHelper.floor(py); y <= ly; ++y) {
				for (int z = MathHelper.floor(pz); z <= lz; ++z) {
					Block b = this.item.getWorld().getBlockAt(x, y, z);
					if (b.getType() == Material.WEB) {
						this.item.remove();
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Does one tick of logic for this throwable.
	 *
	 * @return If the cEgg is done (detonated or removed).
	 */
	public boolean doTick() {
		if (trace()) return true;

		if (--this.fuse <= 0) {
			detonate();
			return true;
		}

		Vector vector = this.item.getVelocity();

		double dx = Math.abs(Math.abs(lastVector.getX()) - Math.abs(vector.getX()));
		double dy = Math.abs(Math.abs(lastVector.getY()) - Math.abs(vector.getY()));
		double dz = Math.abs(Math.abs(lastVector.getZ()) - Math.abs(vector.getZ()));

		if (dx <= .35 && dy <= .35 && dz <= .35) {
			lastVector = new Vector(vector.getX(), vector.getY(), vector.getZ());
			return false;
		}

		detonate();
		return true;
	}
}
