/*
 * Captures a player's main contents, armor and off-hand item at construction and writes them back
 * in apply, which also selects hotbar slot 0.
 */
package com.pelralor.hubpvpplugin;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class InventorySnapshot {
    private final ItemStack[] contents;
    private final ItemStack[] armorContents;
    private final ItemStack offHand;

    public InventorySnapshot(Player player) {
        PlayerInventory inventory = player.getInventory();
        // An array clone is shallow: the array is new, but its ItemStack elements are the same
        // objects that getContents returned.
        this.contents = inventory.getContents().clone();
        this.armorContents = inventory.getArmorContents().clone();
        this.offHand = inventory.getItemInOffHand() != null ? inventory.getItemInOffHand().clone() : null;
    }

    public void apply(Player player) {
        PlayerInventory inventory = player.getInventory();
        inventory.setContents(contents);
        inventory.setArmorContents(armorContents);
        // An empty off-hand is written as AIR rather than null.
        inventory.setItemInOffHand(offHand != null ? offHand.clone() : new ItemStack(Material.AIR));
        inventory.setHeldItemSlot(0);
    }
}
