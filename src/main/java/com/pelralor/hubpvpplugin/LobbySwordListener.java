/*
 * The handlers listen for join, respawn, quit, damage, death, slot change, right-click and drop
 * events. Join, and any respawn without a pending snapshot, reset the player to an empty inventory
 * with the sword in slot 1. Right-clicking the sword starts a once-per-second countdown that ends
 * in activate, which snapshots the inventory and equips PvP armor, or in deactivate, which
 * restores the snapshot. Player damage is cancelled unless both players are active. A death in PvP
 * mode keeps the items, queues the snapshot for respawn and clears all PvP state.
 */
package com.pelralor.hubpvpplugin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Handles the lobby sword, the countdowns for entering and leaving PvP mode, and damage and death
 * rules. The countdown task IDs kept here are also registered with HubPvPPlugin, which cancels
 * them when it is disabled.
 */
public class LobbySwordListener implements Listener {

    private final HubPvPPlugin plugin;
    /**
     * Each countdown has a scheduler task ID and a count of seconds left per player; start and
     * cancel always set or remove the two together.
     */
    private final Map<UUID, Integer> activationTasks = new HashMap<>();
    private final Map<UUID, Integer> deactivationTasks = new HashMap<>();
    private final Map<UUID, Integer> activationCountdowns = new HashMap<>();
    private final Map<UUID, Integer> deactivationCountdowns = new HashMap<>();

    public LobbySwordListener(HubPvPPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        giveLobbySetup(event.getPlayer());
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        Player player = event.getPlayer();
        // A player who died in PvP mode gets the pre-PvP inventory back instead of the lobby
        // setup.
        InventorySnapshot restoreSnapshot = plugin.consumeRestoreOnRespawn(player);
        if (restoreSnapshot != null) {
            plugin.clearActivationTask(player);
            plugin.clearDeactivationTask(player);
            cancelActivation(player);
            cancelDeactivation(player);
            restoreSnapshot.apply(player);
            return;
        }
        // Runs one tick later, after the respawn itself has been handled.
        Bukkit.getScheduler().runTaskLater(plugin, () -> giveLobbySetup(player), 1L);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        cancelActivation(player);
        cancelDeactivation(player);
        plugin.clearActivationTask(player);
        plugin.clearDeactivationTask(player);
        plugin.removeActivated(player);
        // Discards any pending respawn snapshot, so a player who dies in PvP mode and quits before
        // respawning comes back to the lobby setup.
        plugin.consumeRestoreOnRespawn(player);
    }

    /**
     * HIGHEST priority, with ignoreCancelled set to false, makes this run after lower-priority
     * listeners and see events they cancelled, so it can uncancel them.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }

        if (!(event.getDamager() instanceof Player attacker)) {
            return;
        }

        boolean deluxeHubInstalled = Bukkit.getPluginManager().getPlugin("DeluxeHub") != null;
        boolean bothEnabled = plugin.isActivated(victim) && plugin.isActivated(attacker);
        // When DeluxeHub is installed and both players are active, the event is explicitly
        // uncancelled to override a cancellation by DeluxeHub.
        if (deluxeHubInstalled && bothEnabled) {
            event.setCancelled(false);
            return;
        }

        // Cancels whenever either side is inactive; for example, an active attacker hitting an
        // inactive victim deals no damage. When both are active and DeluxeHub is absent, the event
        // is left as it is.
        if (!plugin.isActivated(victim) || !plugin.isActivated(attacker)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();
        Player killer = player.getKiller();

        // The kill reward is given only when the killer and the victim were both in PvP mode.
        if (killer != null && plugin.isActivated(killer) && plugin.isActivated(player)) {
            killer.setHealth(killer.getMaxHealth());
            killer.setFoodLevel(20);
            killer.setSaturation(20.0f);
            sendActionBar(killer, plugin.getMessage("action-bar.kill.heal", "&aFull heal from PvP kill!"));
        }

        if (plugin.isActivated(player)) {
            // Keeping the inventory and clearing the drops stops the PvP kit from dropping; on
            // respawn the queued snapshot replaces it.
            event.setKeepInventory(true);
            event.getDrops().clear();
            InventorySnapshot snapshot = plugin.getActivated(player);
            if (snapshot != null) {
                // The snapshot is moved to the respawn map before removeActivated below discards
                // it.
                plugin.setRestoreOnRespawn(player, snapshot);
            }
            cancelActivation(player);
            cancelDeactivation(player);
            plugin.clearActivationTask(player);
            plugin.clearDeactivationTask(player);
            plugin.removeActivated(player);
            plugin.revokeDeluxeHubPvpPermission(player);
        }
    }

    @EventHandler
    public void onPlayerItemHeld(PlayerItemHeldEvent event) {
        Player player = event.getPlayer();
        // The event fires before the held slot changes, so look at the slot being switched to
        ItemStack held = player.getInventory().getItem(event.getNewSlot());
        // The hint appears only when switching to a slot that holds the configured sword.
        if (held == null || !plugin.matchesConfiguredSword(held)) {
            return;
        }
        if (plugin.isActivated(player)) {
            sendActionBar(player, plugin.getMessage("action-bar.hint.enabled", "&cRight click to disable PvP"));
        } else {
            sendActionBar(player, plugin.getMessage("action-bar.hint.disabled", "&aRight click to enable PvP"));
        }
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Left clicks and physical actions are ignored.
        if (event.getAction() != Action.RIGHT_CLICK_AIR && event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        ItemStack held = event.getItem();
        if (held == null || !plugin.matchesConfiguredSword(held)) {
            return;
        }

        Player player = event.getPlayer();
        // Cancelling stops the right-click from also acting on the block or item.
        event.setCancelled(true);

        // Clicking during a countdown restarts it, because each start method cancels the previous
        // task first.
        if (plugin.isActivated(player)) {
            startDeactivation(player);
        } else {
            startActivation(player);
        }
    }

    @EventHandler
    public void onPlayerDropItem(PlayerDropItemEvent event) {
        ItemStack dropped = event.getItemDrop().getItemStack();
        // The sword cannot be dropped, whether the player is in PvP mode or not.
        if (plugin.matchesConfiguredSword(dropped)) {
            event.setCancelled(true);
            sendActionBar(event.getPlayer(), plugin.getMessage("action-bar.drop.blocked", "&cYou cannot drop the PvP sword."));
        }
    }

    /**
     * Drops every pending countdown and the active flag without restoring any snapshot, so a
     * stored pre-PvP inventory is lost here.
     */
    private void giveLobbySetup(Player player) {
        cancelActivation(player);
        cancelDeactivation(player);
        plugin.clearActivationTask(player);
        plugin.clearDeactivationTask(player);
        plugin.removeActivated(player);
        PlayerInventory inventory = player.getInventory();
        inventory.clear();
        plugin.clearPvpArmor(player);
        inventory.setItem(1, plugin.createLobbySword());
        inventory.setHeldItemSlot(1);
    }

    private void startActivation(Player player) {
        if (plugin.isActivated(player)) {
            return;
        }
        cancelActivation(player);
        UUID uuid = player.getUniqueId();
        int maxSeconds = plugin.getConfiguredActivationDelaySeconds();
        activationCountdowns.put(uuid, maxSeconds);
        // Fires immediately and then every 20 ticks. With a 3-second delay it shows 3, 2 and 1,
        // then finds 0 on the fourth run, three seconds after the click, and activates. With a
        // 10-second delay the first seven runs show nothing, because only values of 3 or less are
        // shown.
        int taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            // Moving off the sword or going offline aborts activation; deactivation only checks
            // for going offline.
            if (!player.isOnline() || !isHoldingConfiguredSword(player)) {
                cancelActivation(player);
                return;
            }
            int remaining = activationCountdowns.getOrDefault(uuid, maxSeconds);
            if (remaining <= 0) {
                // Cancelling first stops the repeating task before the mode changes.
                cancelActivation(player);
                activate(player);
                return;
            }
            if (remaining <= 3) {
                String message = plugin.getMessage("action-bar.enable.start", "&aPvP enabled in {seconds}...")
                        .replace("{seconds}", String.valueOf(remaining));
                sendActionBar(player, message);
            }
            activationCountdowns.put(uuid, remaining - 1);
        }, 0L, 20L);
        // The task ID is stored both here and in the plugin, so that either one can cancel it.
        activationTasks.put(uuid, taskId);
        plugin.registerActivationTask(player, taskId);
    }

    private void startDeactivation(Player player) {
        if (!plugin.isActivated(player)) {
            return;
        }
        cancelDeactivation(player);
        UUID uuid = player.getUniqueId();
        int maxSeconds = plugin.getConfiguredDeactivationDelaySeconds();
        deactivationCountdowns.put(uuid, maxSeconds);
        int taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(plugin, () -> {
            if (!player.isOnline()) {
                cancelDeactivation(player);
                return;
            }
            int remaining = deactivationCountdowns.getOrDefault(uuid, maxSeconds);
            if (remaining <= 0) {
                cancelDeactivation(player);
                deactivate(player);
                return;
            }
            if (remaining <= 3) {
                String message = plugin.getMessage("action-bar.disable.start", "&cPvP disabled in {seconds}...")
                        .replace("{seconds}", String.valueOf(remaining));
                sendActionBar(player, message);
            }
            deactivationCountdowns.put(uuid, remaining - 1);
        }, 0L, 20L);
        deactivationTasks.put(uuid, taskId);
        plugin.registerDeactivationTask(player, taskId);
    }

    private void cancelActivation(Player player) {
        Integer taskId = activationTasks.remove(player.getUniqueId());
        activationCountdowns.remove(player.getUniqueId());
        if (taskId != null) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
    }

    private void cancelDeactivation(Player player) {
        Integer taskId = deactivationTasks.remove(player.getUniqueId());
        deactivationCountdowns.remove(player.getUniqueId());
        if (taskId != null) {
            Bukkit.getScheduler().cancelTask(taskId);
        }
    }

    private boolean isHoldingConfiguredSword(Player player) {
        ItemStack item = player.getInventory().getItemInMainHand();
        return item != null && item.getType() != Material.AIR && plugin.matchesConfiguredSword(item);
    }

    private void activate(Player player) {
        if (plugin.isActivated(player)) {
            return;
        }
        // The snapshot must be taken before the inventory is cleared below.
        InventorySnapshot snapshot = new InventorySnapshot(player);
        plugin.setActivated(player, snapshot);
        // Has an effect only when DeluxeHub blocks PvP.
        plugin.grantDeluxeHubPvpPermission(player);
        PlayerInventory inventory = player.getInventory();
        inventory.clear();
        plugin.applyPvpArmor(player);
        inventory.setItem(1, plugin.createLobbySword());
        inventory.setItemInOffHand(new ItemStack(Material.AIR));
        inventory.setHeldItemSlot(1);
        sendActionBar(player, plugin.getMessage("action-bar.enable.finished", "&aPvP mode enabled"));
    }

    private void deactivate(Player player) {
        // Removing first ensures the player counts as inactive before the inventory is restored.
        InventorySnapshot snapshot = plugin.removeActivated(player);
        cancelDeactivation(player);
        plugin.revokeDeluxeHubPvpPermission(player);
        if (snapshot != null) {
            snapshot.apply(player);
        } else {
            player.getInventory().clear();
            plugin.clearPvpArmor(player);
        }
        sendActionBar(player, plugin.getMessage("action-bar.disable.finished", "&cPvP mode disabled"));
    }

    private void sendActionBar(Player player, String text) {
        // Messages for players who went offline during a countdown are dropped.
        if (player == null || !player.isOnline()) {
            return;
        }
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(text));
    }
}
