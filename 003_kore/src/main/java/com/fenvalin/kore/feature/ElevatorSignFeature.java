/*
 * Turns signs into elevators. A sign written with "[Elevator]" on its first line and up or down on
 * its second is marked in blue and normalized by createElevator. Right-clicking such a sign moves
 * the player to the next standable spot above or below it. Both signUp and signDown receive every
 * interact event, and each returns early unless the second line names its own direction, so one
 * click is handled by at most one of them. Each scans block by block from the sign, using willWork
 * to tell solid ground from passable space. Messages, sound and the use-permission rule come from
 * the feature config.
 */
package com.fenvalin.kore.feature;

import com.fenvalin.kore.util.XSound;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.SignChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.plugin.Plugin;

/**
 * Feature that allows signs to make an elevator effect
 */
public class ElevatorSignFeature extends Feature
{
    /**
     * Creates a new feature with the given name, description, base permission description, and admin permission description.
     * @param name  name of the feature.
     * @param description   description of the feature.
     * @param basePermDesc  base permission description.
     * @param adminPermDesc admin permission description.
     */
    public ElevatorSignFeature(Plugin plugin, String name, String description, String basePermDesc, String adminPermDesc)
    {
        super(plugin, name, description, basePermDesc, adminPermDesc);
    }

    /**
     * No setup or teardown is done here; all behavior lives in the event handlers below.
     */
    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @EventHandler
    public void signUp(PlayerInteractEvent event){
        Player player = event.getPlayer();
        Block clickedBlock = event.getClickedBlock();
        Action action = event.getAction();
        // The action is tested before the clicked block is used, since only block clicks carry
        // one; the sign state is cast only after the material name shows a sign.
        if (action.equals(Action.RIGHT_CLICK_BLOCK)) {
            if (clickedBlock.getType().toString().contains("SIGN")) {
                Sign sign = (Sign) clickedBlock.getState();
                String[] lines = sign.getLines();
                // Only signs finalized by createElevator match, because it writes the blue title;
                // a plain typed title is ignored.
                if (lines[0].equals(ChatColor.BLUE + "[Elevator]")) {
                    if (!lines[1].equals("Up"))
                        return;
                    // The use permission is enforced only when the config asks for it; otherwise
                    // anyone can ride.
                    if (getConfig().getBoolean("feature.require-perm-for-use") && !hasPermission(player)) {
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&',getConfig().getString("feature.message.no-permission")));
                        return;
                    }
                    // The third line sets how many valid floors to pass and is read only when
                    // floors are enabled; a count of zero or less runs no loop and moves nobody.
                    int floor = 1;
                    try {
                        if (getConfig().getBoolean("feature.allow-floors"))
                            floor = Integer.parseInt(lines[2]);
                    } catch (NumberFormatException ex) {
                        // Not a number: keep a single floor
                    }
                    Block block = null;
                    Location signLiv = sign.getLocation();
                    // Center on the block
                    signLiv.setZ(signLiv.getZ() + 0.5);
                    signLiv.setX(signLiv.getX() + 0.5);
                    boolean breaker = false;
                    // The search budget is shared by all floors
                    int j = 0;
                    // A floor is a solid block with two passable blocks above it. Each pass moves
                    // signLiv up one block, and each miss costs one step of the shared 300-step
                    // budget. The scan also stops at height 255. Example: sign at Y 64, air from
                    // 65 to 69, solid at 70, air at 71 and 72, one floor. Blocks 65 to 69 use five
                    // steps, 70 is solid, 71 and 72 are clear, so the player lands at Y 71,
                    // centered.
                    for (int i = 0; i < floor; i++) {
                        if (breaker) break;
                        while (j < 300) {
                            if (signLiv.getY() >= 255) break;
                            // reserve refers to the same Location object as signLiv, so
                            // reserve.getY() reads the current height rather than a saved one.
                            Location reserve = signLiv;
                            signLiv.setY(signLiv.getY() + 1);
                            block = signLiv.getBlock();
                            if (!willWork(block)) {
                                j++;
                                continue;
                            }
                            signLiv.setY(signLiv.getY() + 1);
                            block = signLiv.getBlock();
                            if (willWork(block)) {
                                // Headroom is blocked: stepping back one block lets the next pass
                                // rise onto this solid block and test the two above it.
                                signLiv.setY(reserve.getY() - 1);
                                j++;
                                continue;
                            }
                            signLiv.setY(reserve.getY());
                            // Checks the second block above the floor for headroom.
                            signLiv.setY(signLiv.getY() + 1);
                            block = signLiv.getBlock();
                            if (willWork(block)) {
                                signLiv.setY(reserve.getY() - 1);
                                j++;
                                continue;
                            }
                            // For an intermediate floor the scan continues upward from here
                            // without spending budget; i is advanced here because the for loop's
                            // own increment runs only after the inner loop exits.
                            if (!(i + 1 == floor)){
                               // Floor passed: go on to the next one
                               i++;
                               continue;
                            }
                            // Steps down from the second clear block to the first, so the player
                            // stands on the found floor and keeps their current view direction.
                            signLiv.setY(signLiv.getY() - 1);
                            signLiv.setYaw(player.getLocation().getYaw());
                            signLiv.setPitch(player.getLocation().getPitch());
                            player.teleport(signLiv);
                            // Sound and use message are both optional; without a configured use
                            // message nothing is sent.
                            if (getConfig().getBoolean("feature.use-sound")){
                                player.playSound(player.getLocation(), XSound.BLOCK_PISTON_CONTRACT.parseSound(), 5, 50);
                            }
                            if(getConfig().getString("feature.message.use") != null)
                                player.sendMessage(ChatColor.translateAlternateColorCodes('&',getConfig().getString("feature.message.use")));
                            // breaker also stops the outer floor loop, since break here leaves
                            // only the inner loop.
                            breaker = true;
                            break;
                        }
                    }
                }
            }
        }
    }

    @EventHandler
    public void signDown(PlayerInteractEvent event){
        Player player = event.getPlayer();
        Block clickedBlock = event.getClickedBlock();
        Action action = event.getAction();
        if (action.equals(Action.RIGHT_CLICK_BLOCK)) {
            if (clickedBlock.getType().toString().contains("SIGN")) {
                Sign sign = (Sign) clickedBlock.getState();
                String[] lines = sign.getLines();
                if (lines[0].equals(ChatColor.BLUE + "[Elevator]")) {
                    if (!lines[1].equals("Down"))
                        return;
                    if (getConfig().getBoolean("feature.require-perm-for-use") && !hasPermission(player)) {
                        player.sendMessage(ChatColor.translateAlternateColorCodes('&',getConfig().getString("feature.message.no-permission")));
                        return;
                    }
                    int floor = 1;
                    try {
                        if (getConfig().getBoolean("feature.allow-floors"))
                            floor = Integer.parseInt(lines[2]);
                    } catch (NumberFormatException ex) {
                        // Not a number: keep a single floor
                    }

                    Block block = null;
                    Location signLiv = sign.getLocation();
                    // Center on the block
                    signLiv.setZ(signLiv.getZ() + 0.5);
                    signLiv.setX(signLiv.getX() + 0.5);
                    boolean breaker = false;
                    // The search budget is shared by all floors
                    int j = 0;
                    // Down looks for a solid block with two passable blocks beneath it, then drops
                    // from below those until it meets a solid block and lands on top of it. Misses
                    // cost one step of a shared 500-step budget, and the scan stops at height 1.
                    // Example: sign at Y 65, solid at 64, air at 63, 62, 61 and 60, solid at 59.
                    // The player lands at Y 60.
                    for (int i = 0; i < floor; i++) {
                        if (breaker) break;
                        for (; j < 500; j++) {
                            if (signLiv.getY() <= 1) break;
                            // Tested here as well because a teleport breaks only the innermost
                            // loop; this loop's increment runs first, then this test ends the
                            // search.
                            if (breaker) break;
                            Location reserve = signLiv;
                            signLiv.setY(signLiv.getY() - 1);
                            block = signLiv.getBlock();
                            if (!willWork(block)) continue;
                            signLiv.setY(signLiv.getY() - 1);
                            block = signLiv.getBlock();
                            if (willWork(block)) {
                                // The gap is too short: step back up one block so the next pass
                                // tests downward from this solid block.
                                signLiv.setY(reserve.getY() + 1);
                                continue;
                            }
                            reserve.setY(signLiv.getY());
                            signLiv.setY(signLiv.getY() - 1);
                            block = signLiv.getBlock();
                            if (willWork(block)) {
                                signLiv.setY(reserve.getY() + 1);
                                continue;
                            }
                            reserve.setY(signLiv.getY());
                            signLiv.setY(signLiv.getY() - 1);

                            // Falls through at most 256 blocks. A solid block ends the fall; for
                            // an intermediate floor, the outer scan resumes downward from that
                            // block, and i is advanced here.
                            for (int l = 0; l < 256; l++) {
                                block = signLiv.getBlock();
                                if (willWork(block)) {
                                    if (!(i + 1 == floor)) {
                                        // Floor passed: go on to the next one
                                        i++;
                                        break;
                                    }
                                    // Lands one block above the solid block found.
                                    signLiv.setY(signLiv.getY() + 1);
                                    signLiv.setYaw(player.getLocation().getYaw());
                                    signLiv.setPitch(player.getLocation().getPitch());
                                    player.teleport(signLiv);
                                    if (getConfig().getBoolean("feature.use-sound")){
                                        player.playSound(player.getLocation(), XSound.BLOCK_PISTON_CONTRACT.parseSound(), 5, 50);
                                    }
                                    if(getConfig().getString("feature.message.use") != null)
                                         player.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("feature.message.use")));
                                    breaker = true;
                                    break;
                                }
                                signLiv.setY(signLiv.getY() - 1);
                            }
                        }
                    }
                }
            }
        }
    }

    @EventHandler
    public void createElevator(SignChangeEvent event){
        Player player = event.getPlayer();

        // Only the exact titles [Elevator] or [elevator] start an elevator; other capitalizations
        // are ignored.
        if (!event.getLine(0).equals("[Elevator]") && !event.getLine(0).equals("[elevator]")) return;
        if (event.getLine(1) == null) {
            player.sendMessage("" + ChatColor.RED + "Provide a direction for the elevator! up/down");
            event.setLine(1, ChatColor.RED + "up/down");
            return;
        }

        // Any other second line leaves the sign as typed, and its uncolored title never matches
        // the interact handlers.
        if (!event.getLine(1).equalsIgnoreCase("up") && !event.getLine(1).equalsIgnoreCase("down")){
            return;
        }
        // The title is colored before the permission check. An unpermitted sign still shows the
        // blue title but gets ERROR as its direction, which neither handler accepts.
        event.setLine(0,ChatColor.BLUE + "[Elevator]");
        if (!hasPermission(player)) {
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("feature.message.no-perm-make")));
            event.setLine(1, ChatColor.RED + "ERROR");
            return;
        }

        if(getConfig().getString("feature.message.create") != null)
            player.sendMessage(ChatColor.translateAlternateColorCodes('&', getConfig().getString("feature.message.create")));

        // Normalizing to Up or Down lets signUp and signDown match the second line, since they
        // compare it case-sensitively.
        switch (event.getLine(1).toLowerCase()) {
            case "up":
                event.setLine(1, "Up");
                break;
            case "down":
                event.setLine(1, "Down");
                break;
            }
        }

    /**
     * @param block The block to check if it can be used for elevation
     * @return Whether or not the block is <b>not</b> air, <b>not</b> a sign, banner or torch, and <b>is</b> solid.
     */
    public boolean willWork(Block block){
        // Signs, torches and banners count as passable whatever isSolid says, matched by material
        // name so every variant is caught; any other solid material serves as a floor or ceiling.
        if (!block.getType().toString().contains("SIGN") && !block.getType().toString().contains("TORCH")
            && !block.getType().toString().contains("BANNER")){
            if (block.getType().isSolid()) {
                return true;
            }
        }
        return false;
    }
}
