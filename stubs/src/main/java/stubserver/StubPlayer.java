// Stand-in for a player on a Minecraft server: inventory, health, food and permissions, the actions
// that the server turns into events, and every chat and action-bar message printed with the name.
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemHeldEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public class StubPlayer implements Player {
    public final String name;
    public final Inventory inventory = new Inventory();
    public final Set<String> permissions = new HashSet<>();
    public final List<PermissionAttachment> attachments = new ArrayList<>();
    /** Every message in order, as "chat: TEXT" or "action bar: TEXT". */
    public final List<String> messages = new ArrayList<>();
    public boolean online = true;
    public Player killer;
    public double health = 20;
    public int foodLevel = 20;
    public float saturation = 5;
    private final StubServer server;

    StubPlayer(StubServer server, String name) {
        this.server = server;
        this.name = name;
    }

    public void switchSlot(int slot) {
        server.callEvent(new PlayerItemHeldEvent(this, slot));
        // The slot changes even when a handler cancels the event, unlike Bukkit, where a cancelled
        // PlayerItemHeldEvent keeps the player on the previous slot.
        inventory.heldSlot = slot;
    }

    /** Returns whether the click was cancelled. */
    public boolean click(Action action) {
        return server.callEvent(new PlayerInteractEvent(this, action, inventory.getItem(inventory.heldSlot))).isCancelled();
    }

    /** Returns the dropped item, or null when nothing dropped. */
    public ItemStack drop() {
        ItemStack item = inventory.getItem(inventory.heldSlot);
        if (item == null || server.callEvent(new PlayerDropItemEvent(this, () -> item)).isCancelled()) {
            return null;
        }
        inventory.setItem(inventory.heldSlot, null);
        return item;
    }

    /** Hits for 4 health; returns whether the hit was cancelled. */
    public boolean hit(StubPlayer victim) {
        EntityDamageByEntityEvent event = server.callEvent(new EntityDamageByEntityEvent(this, victim, 4));
        if (!event.isCancelled()) {
            victim.health = Math.max(0, victim.health - event.getDamage());
        }
        return event.isCancelled();
    }

    public PlayerDeathEvent die(Player by) {
        killer = by;
        List<ItemStack> drops = new ArrayList<>(Arrays.asList(inventory.slots));
        drops.removeIf(Objects::isNull);
        PlayerDeathEvent event = server.callEvent(new PlayerDeathEvent(this, drops));
        if (!event.getKeepInventory()) {
            inventory.clear();
        }
        return event;
    }

    public void respawn() {
        health = getMaxHealth();
        server.callEvent(new PlayerRespawnEvent(this));
    }

    @Override
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(name.getBytes());
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public Player getKiller() {
        return killer;
    }

    @Override
    public double getMaxHealth() {
        // Fixed at 20 in this stub, unlike Bukkit, where it follows the player's maximum health
        // attribute.
        return 20;
    }

    @Override
    public void setHealth(double health) {
        // No range check here, unlike Bukkit, which throws IllegalArgumentException for a value
        // below 0 or above the maximum health.
        this.health = health;
    }

    @Override
    public void setFoodLevel(int value) {
        foodLevel = value;
    }

    @Override
    public void setSaturation(float value) {
        saturation = value;
    }

    @Override
    public boolean hasPermission(String name) {
        // Only the set and true attachment values count here, with no operator status or
        // plugin.yml permission defaults as in Bukkit.
        return permissions.contains(name)
                || attachments.stream().anyMatch(attachment -> attachment.getPermissions().getOrDefault(name, false));
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin, String name, boolean value) {
        // The plugin argument is ignored here, while Bukkit ties the attachment to the plugin and
        // throws if that plugin is not enabled.
        PermissionAttachment attachment = new PermissionAttachment();
        attachment.setPermission(name, value);
        attachments.add(attachment);
        return attachment;
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment) {
        // An attachment this player does not hold is silently ignored here, unlike Bukkit, which
        // throws IllegalArgumentException.
        attachments.remove(attachment);
    }

    @Override
    public void sendMessage(String message) {
        show("chat: " + message);
    }

    @Override
    public Spigot spigot() {
        return new Spigot() {
            @Override
            public void sendMessage(ChatMessageType position, BaseComponent component) {
                show((position == ChatMessageType.ACTION_BAR ? "action bar: " : "chat: ") + component.toPlainText());
            }
        };
    }

    private void show(String message) {
        messages.add(message);
        Console.print(name + " " + message);
    }

    @Override
    public String toString() {
        return name + ": held slot " + inventory.heldSlot + ", slots " + IntStream.range(0, 41)
                .filter(i -> inventory.slots[i] != null).mapToObj(i -> i + "=" + inventory.slots[i]).toList() + ", health "
                + health + ", food " + foodLevel + ", saturation " + saturation + ", attachments "
                + attachments.stream().map(PermissionAttachment::getPermissions).toList();
    }

    /** Slots 0-35 hold the main inventory (0-8 the hotbar), 36-39 boots to helmet, 40 the off-hand. */
    public static class Inventory implements PlayerInventory {
        public final ItemStack[] slots = new ItemStack[41];
        public int heldSlot;

        @Override
        public ItemStack getItem(int index) {
            return slots[index];
        }

        @Override
        public void setItem(int index, ItemStack item) {
            slots[index] = item == null || item.getType() == Material.AIR ? null : item;
        }

        @Override
        public ItemStack[] getContents() {
            return slots.clone();
        }

        @Override
        public void setContents(ItemStack[] items) {
            // The array must hold at least 41 items, and any beyond 41 are dropped. Bukkit accepts
            // a shorter array and clears the remaining slots, and it throws for a longer one.
            System.arraycopy(items, 0, slots, 0, slots.length);
        }

        @Override
        public ItemStack[] getArmorContents() {
            return Arrays.copyOfRange(slots, 36, 40);
        }

        @Override
        public void setArmorContents(ItemStack[] items) {
            System.arraycopy(items, 0, slots, 36, 4);
        }

        @Override
        public void setBoots(ItemStack boots) {
            setItem(36, boots);
        }

        @Override
        public void setLeggings(ItemStack leggings) {
            setItem(37, leggings);
        }

        @Override
        public void setChestplate(ItemStack chestplate) {
            setItem(38, chestplate);
        }

        @Override
        public void setHelmet(ItemStack helmet) {
            setItem(39, helmet);
        }

        @Override
        public ItemStack getItemInMainHand() {
            return Objects.requireNonNullElse(slots[heldSlot], new ItemStack(Material.AIR));
        }

        @Override
        public ItemStack getItemInOffHand() {
            return Objects.requireNonNullElse(slots[40], new ItemStack(Material.AIR));
        }

        @Override
        public void setItemInOffHand(ItemStack item) {
            setItem(40, item);
        }

        @Override
        public void setHeldItemSlot(int slot) {
            // No range check and no PlayerItemHeldEvent here, while Bukkit throws for a slot
            // outside 0-8.
            heldSlot = slot;
        }

        @Override
        public void clear() {
            Arrays.fill(slots, null);
        }
    }
}
