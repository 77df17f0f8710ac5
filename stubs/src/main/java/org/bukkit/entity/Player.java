// Stand-in for the Bukkit API.
package org.bukkit.entity;

import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/**
 * Declares only part of Bukkit's Player interface.
 */
public interface Player extends Entity, CommandSender {
    UUID getUniqueId();

    boolean isOnline();

    PlayerInventory getInventory();

    Player getKiller();

    double getMaxHealth();

    void setHealth(double health);

    void setFoodLevel(int value);

    void setSaturation(float value);

    PermissionAttachment addAttachment(Plugin plugin, String name, boolean value);

    void removeAttachment(PermissionAttachment attachment);

    Spigot spigot();

    class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent component) {
            throw new UnsupportedOperationException();
        }
    }
}
