/*
 * Core Bukkit plugin that holds per-player PvP state and reads the plugin's settings. Enabling
 * writes the default config and messages.yml, loads the messages, and registers the listener and
 * the /hubpvp command. State lives in UUID-keyed maps: the inventory snapshot taken when PvP mode
 * turns on (its presence marks a player as active), a snapshot waiting for respawn, scheduler IDs
 * of pending countdowns, and permission attachments granted while DeluxeHub blocks PvP. Disabling
 * cancels the registered countdowns, then restores saved inventories and revokes attachments for
 * online players.
 */
package com.pelralor.hubpvpplugin;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

public final class HubPvPPlugin extends JavaPlugin {

    /**
     * Holds the inventory the player had before PvP mode; it is written back on deactivation, on
     * plugin disable, or after a PvP death via the respawn map.
     */
    private final Map<UUID, InventorySnapshot> activatedInventories = new HashMap<>();
    /**
     * Filled on a death in PvP mode and emptied by consumeRestoreOnRespawn, on respawn or on quit.
     */
    private final Map<UUID, InventorySnapshot> respawnRestoreInventories = new HashMap<>();
    /**
     * These task IDs duplicate the listener's own maps so that onDisable can cancel countdowns
     * without access to the listener.
     */
    private final Map<UUID, Integer> activationTaskIds = new HashMap<>();
    private final Map<UUID, Integer> deactivationTaskIds = new HashMap<>();
    /**
     * Keeping the attachment lets revoke remove exactly the one that was granted.
     */
    private final Map<UUID, PermissionAttachment> deluxeHubPvpPermissions = new HashMap<>();
    private FileConfiguration messagesConfig;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        // Runs before reloadMessages so that the file exists when it is loaded.
        saveDefaultMessages();
        reloadMessages();
        getServer().getPluginManager().registerEvents(new LobbySwordListener(this), this);
        // Requires "hubpvp" to be declared in plugin.yml; otherwise getCommand returns null.
        getCommand("hubpvp").setExecutor(new HubPvPCommand(this));
        getLogger().info("HubPvPPlugin enabled.");
    }

    @Override
    public void onDisable() {
        // Iterates over a copy because clearActivationTask removes entries, and removing while
        // iterating the live key set would throw ConcurrentModificationException.
        for (UUID uuid : new HashMap<>(activationTaskIds).keySet()) {
            clearActivationTask(uuid);
        }
        for (UUID uuid : new HashMap<>(deactivationTaskIds).keySet()) {
            clearDeactivationTask(uuid);
        }
        // Players still in PvP mode get their earlier inventory back and lose the DeluxeHub permission.
        for (Player player : getServer().getOnlinePlayers()) {
            // Removing and applying here also clears the active flag, so nobody is left marked as
            // active.
            InventorySnapshot snapshot = removeActivated(player);
            if (snapshot != null) {
                snapshot.apply(player);
            }
            revokeDeluxeHubPvpPermission(player);
        }
    }

    public int getConfiguredActivationDelaySeconds() {
        // A missing key gives 3, and zero or negative values are raised to 1, so a value of -5
        // gives a 1-second delay.
        return Math.max(1, getConfig().getInt("activation-delay-seconds", 3));
    }

    public int getConfiguredDeactivationDelaySeconds() {
        return Math.max(1, getConfig().getInt("deactivation-delay-seconds", 3));
    }

    public Material getConfiguredSwordMaterial() {
        String raw = getConfig().getString("lobby-sword", "DIAMOND_SWORD");
        if (raw == null) {
            return Material.DIAMOND_SWORD;
        }
        // Names are upper-cased first, so "iron_sword" resolves to IRON_SWORD; getMaterial returns
        // null for an unknown name, which falls back to the diamond sword.
        Material material = Material.getMaterial(raw.toUpperCase());
        return material != null ? material : Material.DIAMOND_SWORD;
    }

    public String getConfiguredSwordName() {
        return ChatColor.translateAlternateColorCodes('&', getConfig().getString("lobby-sword-name", "&b&lPVP Blade"));
    }

    public Material getArmorMaterial(String key) {
        // Reads "armor.<key>", for example "armor.boots". A missing or unknown name falls back to
        // the diamond piece for that key, for example DIAMOND_BOOTS.
        Material fallback = Material.getMaterial("DIAMOND_" + key.toUpperCase());
        String raw = getConfig().getString("armor." + key, fallback.name());
        if (raw == null) {
            return fallback;
        }
        // For example, armor.helmet set to "iron_helmet" gives IRON_HELMET, and a typo gives
        // DIAMOND_HELMET.
        Material material = Material.getMaterial(raw.toUpperCase());
        return material != null ? material : fallback;
    }

    public void applyPvpArmor(Player player) {
        player.getInventory().setHelmet(new ItemStack(getArmorMaterial("helmet")));
        player.getInventory().setChestplate(new ItemStack(getArmorMaterial("chestplate")));
        player.getInventory().setLeggings(new ItemStack(getArmorMaterial("leggings")));
        player.getInventory().setBoots(new ItemStack(getArmorMaterial("boots")));
    }

    public void clearPvpArmor(Player player) {
        player.getInventory().setHelmet(null);
        player.getInventory().setChestplate(null);
        player.getInventory().setLeggings(null);
        player.getInventory().setBoots(null);
    }

    public long getActivationDelayTicks() {
        // Converts at 20 ticks per second, so the default 3 seconds becomes 60 ticks; the long
        // literal keeps the multiplication in long arithmetic.
        return getConfiguredActivationDelaySeconds() * 20L;
    }

    public long getDeactivationDelayTicks() {
        return getConfiguredDeactivationDelaySeconds() * 20L;
    }

    public void giveLobbySword(Player player) {
        // Index 1 is the second hotbar slot, the same slot that the listener uses for the sword.
        player.getInventory().setItem(1, createLobbySword());
    }

    public ItemStack createLobbySword() {
        ItemStack sword = new ItemStack(getConfiguredSwordMaterial());
        ItemMeta meta = sword.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(getConfiguredSwordName());
            sword.setItemMeta(meta);
        }
        return sword;
    }

    /**
     * Matches on material and on the display name, ignoring colour codes and case. With the
     * default "&b&lPVP Blade", any DIAMOND_SWORD named "pvp blade" in any colour matches, while an
     * unnamed sword does not. Changing either setting means swords handed out earlier no longer
     * match.
     */
    public boolean matchesConfiguredSword(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return false;
        }
        if (item.getType() != getConfiguredSwordMaterial()) {
            return false;
        }
        if (!item.hasItemMeta() || item.getItemMeta() == null || item.getItemMeta().getDisplayName() == null) {
            return false;
        }
        String itemName = ChatColor.stripColor(item.getItemMeta().getDisplayName());
        String configName = ChatColor.stripColor(getConfiguredSwordName());
        return itemName.equalsIgnoreCase(configName);
    }

    public String getMessage(String path, String defaultValue) {
        // Loads lazily if a message is requested before messagesConfig has been set.
        if (messagesConfig == null) {
            reloadMessages();
        }
        // The default is used when the path is missing from messages.yml.
        String message = messagesConfig.getString(path, defaultValue);
        if (message == null) {
            message = defaultValue;
        }
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    public void reloadMessages() {
        File messagesFile = new File(getDataFolder(), "messages.yml");
        // Recreates the file from the bundled resource if it was deleted between reloads.
        if (!messagesFile.exists()) {
            saveDefaultMessages();
        }
        messagesConfig = YamlConfiguration.loadConfiguration(messagesFile);
    }

    public void reloadPluginConfig() {
        reloadConfig();
        reloadMessages();
    }

    private void saveDefaultMessages() {
        File messagesFile = new File(getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            // The false argument means an existing file is never overwritten.
            saveResource("messages.yml", false);
        }
    }

    public boolean isActivated(Player player) {
        // True only after a countdown has finished; a running countdown does not count as active.
        return activatedInventories.containsKey(player.getUniqueId());
    }

    public InventorySnapshot getActivated(Player player) {
        return activatedInventories.get(player.getUniqueId());
    }

    public void setActivated(Player player, InventorySnapshot snapshot) {
        activatedInventories.put(player.getUniqueId(), snapshot);
    }

    public InventorySnapshot removeActivated(Player player) {
        return activatedInventories.remove(player.getUniqueId());
    }

    public void setRestoreOnRespawn(Player player, InventorySnapshot snapshot) {
        respawnRestoreInventories.put(player.getUniqueId(), snapshot);
    }

    public InventorySnapshot consumeRestoreOnRespawn(Player player) {
        // Removing the entry means each snapshot is applied at most once.
        return respawnRestoreInventories.remove(player.getUniqueId());
    }

    public void registerActivationTask(Player player, int taskId) {
        activationTaskIds.put(player.getUniqueId(), taskId);
    }

    public void clearActivationTask(Player player) {
        clearActivationTask(player.getUniqueId());
    }

    public void clearActivationTask(UUID uuid) {
        // The entry is removed before cancelling, so a repeated call finds nothing and does
        // nothing.
        Integer taskId = activationTaskIds.remove(uuid);
        if (taskId != null) {
            getServer().getScheduler().cancelTask(taskId);
        }
    }

    public void registerDeactivationTask(Player player, int taskId) {
        deactivationTaskIds.put(player.getUniqueId(), taskId);
    }

    public void clearDeactivationTask(Player player) {
        clearDeactivationTask(player.getUniqueId());
    }

    public void clearDeactivationTask(UUID uuid) {
        Integer taskId = deactivationTaskIds.remove(uuid);
        if (taskId != null) {
            getServer().getScheduler().cancelTask(taskId);
        }
    }

    public boolean isDeluxeHubPvPBlocked() {
        // getPlugin returns null when no plugin with this name is loaded.
        Plugin deluxeHub = Bukkit.getPluginManager().getPlugin("DeluxeHub");
        if (deluxeHub == null) {
            return false;
        }
        if (deluxeHub instanceof JavaPlugin javaPlugin) {
            // Reads DeluxeHub's own config. A plugin instance that is not a JavaPlugin counts as
            // not blocking.
            return javaPlugin.getConfig().getBoolean("world_settings.disable_player_pvp", false);
        }
        return false;
    }

    public void grantDeluxeHubPvpPermission(Player player) {
        // No attachment is created unless DeluxeHub blocks PvP, and in that case revoke finds
        // nothing to remove.
        if (!isDeluxeHubPvPBlocked()) {
            return;
        }
        PermissionAttachment attachment = player.addAttachment(this, "deluxehub.player.pvp", true);
        deluxeHubPvpPermissions.put(player.getUniqueId(), attachment);
    }

    public void revokeDeluxeHubPvpPermission(Player player) {
        PermissionAttachment attachment = deluxeHubPvpPermissions.remove(player.getUniqueId());
        if (attachment != null) {
            player.removeAttachment(attachment);
        }
    }

    /**
     * Handles /hubpvp with the subcommands help, status and reload. Unknown subcommands get a
     * usage line.
     */
    private static class HubPvPCommand implements CommandExecutor {
        private final HubPvPPlugin plugin;

        private HubPvPCommand(HubPvPPlugin plugin) {
            this.plugin = plugin;
        }

        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (args.length == 0) {
                sendHelp(sender);
                return true;
            }
            // Lower-casing makes the subcommands case-insensitive, so "RELOAD" works.
            switch (args[0].toLowerCase()) {
                case "help":
                    sendHelp(sender);
                    break;
                case "status":
                    sendStatus(sender);
                    break;
                case "reload":
                    // Only reload checks a permission; help and status are open to any sender.
                    if (!sender.hasPermission("hubpvp.reload")) {
                        sender.sendMessage(ChatColor.RED + "You do not have permission to reload HubPvP.");
                        return true;
                    }
                    plugin.reloadPluginConfig();
                    sender.sendMessage(ChatColor.GREEN + "HubPvP config and messages reloaded.");
                    break;
                default:
                    sender.sendMessage(ChatColor.YELLOW + "Usage: /hubpvp <help|status|reload>");
                    break;
            }
            // Returning true keeps Bukkit from also printing the usage text from plugin.yml.
            return true;
        }

        private void sendHelp(CommandSender sender) {
            sender.sendMessage(ChatColor.GOLD + "=== HubPvP Commands ===");
            sender.sendMessage(ChatColor.YELLOW + "/hubpvp help" + ChatColor.GRAY + " - Show this help menu");
            sender.sendMessage(ChatColor.YELLOW + "/hubpvp status" + ChatColor.GRAY + " - Show current PvP status");
            sender.sendMessage(ChatColor.YELLOW + "/hubpvp reload" + ChatColor.GRAY + " - Reload the config and messages");
        }

        private void sendStatus(CommandSender sender) {
            if (sender instanceof Player player) {
                // Shows "Enabled" only once the mode is active, not while a countdown is still
                // running.
                String state = plugin.isActivated(player) ? ChatColor.GREEN + "Enabled" : ChatColor.RED + "Disabled";
                sender.sendMessage(ChatColor.GOLD + "HubPvP status: " + state);
            } else {
                sender.sendMessage(ChatColor.GOLD + "HubPvP status: " + ChatColor.YELLOW + "Console cannot use PvP state.");
            }
        }
    }
}
