/*
 * Loads the plugin from target/classes into a StubServer over a fresh plugins folder, joins alice
 * then bob and puts bread in bob's slot 0. Each test calls start first, optionally with config.yml
 * and messages.yml text that is written before loading. It then drives clicks, slot switches,
 * hits, deaths, drops, quits and commands, and advances time with server.tick. Assertions read the
 * slot arrays and the messages each player was sent.
 */
package com.pelralor.hubpvpplugin;

import static org.bukkit.event.block.Action.RIGHT_CLICK_AIR;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.Item;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubserver.DeluxeHub;
import stubserver.StubPlayer;
import stubserver.StubServer;

/** Drives the plugin as the stand-in server loads it from plugin.yml, the way the console does. */
class HubPvPPluginTest {
    /**
     * JUnit gives each test a new empty folder, so no files carry over from one test to the next.
     */
    @TempDir
    File plugins;
    StubServer server;
    HubPvPPlugin plugin;
    StubPlayer alice;
    StubPlayer bob;

    /**
     * Argument 0 becomes config.yml and every later argument messages.yml; the files are written
     * before loadPlugin so they already exist when the plugin enables.
     */
    void start(String... configAndMessages) throws Exception {
        server = new StubServer(plugins);
        for (int i = 0; i < configAndMessages.length; i++) {
            write(i == 0 ? "config.yml" : "messages.yml", configAndMessages[i]);
        }
        plugin = (HubPvPPlugin) server.loadPlugin(new File("target/classes"));
        alice = server.join("alice");
        bob = server.join("bob");
        bob.inventory.setItem(0, new ItemStack(Material.BREAD));
    }

    void write(String file, String text) throws Exception {
        new File(plugins, "HubPvP").mkdirs();
        Files.writeString(new File(plugins, "HubPvP/" + file).toPath(), text);
    }

    /**
     * 60 ticks cover the default 3-second countdown at 20 ticks a second; a configured delay over
     * 3 seconds would not have finished by the time this returns.
     */
    void togglePvp(StubPlayer player) {
        player.click(RIGHT_CLICK_AIR);
        server.tick(60);
    }

    /**
     * to is exclusive; slots 36 to 39 hold boots to helmet and slot 40 holds the off-hand.
     */
    static String slots(StubPlayer player, int from, int to) {
        return Arrays.toString(Arrays.copyOfRange(player.inventory.slots, from, to));
    }

    /**
     * Throws when the player has no messages.
     */
    static String last(StubPlayer player) {
        return ChatColor.stripColor(player.messages.get(player.messages.size() - 1));
    }

    @Test
    void enableKeepsEditedFilesAndDisableCancelsCountdowns() throws Exception {
        // bob's 2-second countdown finishes within togglePvp's 60 ticks, while alice gets one
        // tick, enough only for her first countdown message before stop.
        start("activation-delay-seconds: 2\n", "{}");
        // An existing messages.yml is kept; the empty map leaves every message at its default.
        assertEquals("{}", Files.readString(new File(plugins, "HubPvP/messages.yml").toPath()));
        togglePvp(bob);
        alice.click(RIGHT_CLICK_AIR);
        server.tick(1);
        server.stop();
        // No later message for alice shows that stop cancelled her countdown, and bob's bread is
        // back in slot 0.
        server.tick(60);
        assertEquals(List.of("action bar: \u00A7aPvP enabled in 2..."), alice.messages);
        assertEquals("[BREAD]", slots(bob, 0, 1));
    }

    @Test
    void joinGivesTheLobbySwordInSlotOneAndHoldsIt() throws Exception {
        start();
        // With nothing written, the plugin saves a default config.yml that names the diamond
        // sword.
        assertTrue(Files.readString(new File(plugins, "HubPvP/config.yml").toPath()).contains("DIAMOND_SWORD"));
        assertEquals("[null, DIAMOND_SWORD \"\u00A7b\u00A7lPVP Blade\"]", slots(alice, 0, 2));
        assertEquals(1, alice.inventory.heldSlot);
    }

    @Test
    void swordHintAndRightClickCountdownEnterAndLeavePvpMode() throws Exception {
        start();
        bob.inventory.setItemInOffHand(new ItemStack(Material.BREAD));
        // Right clicks with other items and left clicks on the sword both pass; the hint from
        // switching to slot 1 is the only message sent.
        bob.switchSlot(0);
        assertFalse(bob.click(RIGHT_CLICK_AIR));
        bob.switchSlot(1);
        assertFalse(bob.click(Action.LEFT_CLICK_AIR));
        server.tick(60);
        assertEquals(List.of("action bar: \u00A7aRight click to enable PvP"), bob.messages);
        assertTrue(bob.click(RIGHT_CLICK_AIR));
        // At 59 ticks the last countdown step shows, and at 60 the mode is on.
        server.tick(59);
        assertEquals("action bar: PvP enabled in 1...", last(bob));
        server.tick(1);
        assertEquals("action bar: PvP mode enabled", last(bob));
        // PvP mode empties slot 0 and the off-hand (slot 40) and keeps the lobby sword in slot 1.
        assertEquals("[null, " + alice.inventory.slots[1] + ", null]", slots(bob, 0, 3));
        assertEquals("[DIAMOND_BOOTS, DIAMOND_LEGGINGS, DIAMOND_CHESTPLATE, DIAMOND_HELMET, null]", slots(bob, 36, 41));
        bob.switchSlot(1);
        assertEquals("action bar: Right click to disable PvP", last(bob));
        togglePvp(bob);
        assertEquals("action bar: PvP mode disabled", last(bob));
        // Disabling puts the bread back in slot 0 and the off-hand and clears the armour.
        assertEquals("[BREAD][null, null, null, null, BREAD]", slots(bob, 0, 1) + slots(bob, 36, 41));
    }

    @Test
    void hitsNeedBothPlayersInPvpModeAndOtherDamageIsLeftAlone() throws Exception {
        start();
        // Hits are cancelled both ways until both players are in PvP mode; damage from a
        // non-player entity is left alone.
        togglePvp(alice);
        assertTrue(alice.hit(bob));
        assertTrue(bob.hit(alice));
        togglePvp(bob);
        assertFalse(alice.hit(bob));
        assertFalse(server.callEvent(new EntityDamageByEntityEvent((Item) () -> null, bob, 1)).isCancelled());
    }

    @Test
    void deathInPvpModeKeepsNothingHealsTheKillerAndRestoresOnRespawn() throws Exception {
        start();
        togglePvp(alice);
        togglePvp(bob);
        // These low values let the assertion below show the killer refilled to 20 health, food and
        // saturation.
        alice.health = 3;
        alice.foodLevel = 2;
        // A PvP death keeps the inventory with no drops; respawn then ends the mode and restores
        // the saved bread with empty armour slots.
        PlayerDeathEvent death = bob.die(alice);
        assertEquals("true [] 20.0 20 20.0", death.getKeepInventory() + " " + death.getDrops() + " " + alice.health
                + " " + alice.foodLevel + " " + alice.saturation);
        assertEquals("action bar: Full heal from PvP kill!", last(alice));
        bob.respawn();
        assertFalse(plugin.isActivated(bob));
        assertEquals("[BREAD][null, null, null, null]", slots(bob, 0, 1) + slots(bob, 36, 40));
    }

    @Test
    void respawnAfterAnotherDeathGivesTheLobbySetupOneTickLater() throws Exception {
        start();
        // Outside PvP mode the bread and the sword both drop, and the lobby layout without bread
        // returns one tick after respawn.
        assertEquals(2, bob.die(null).getDrops().size());
        bob.respawn();
        server.tick(1);
        assertEquals("[null, " + alice.inventory.slots[1] + "]", slots(bob, 0, 2));
    }

    @Test
    void quitDropsTheStateAndRejoinGivesTheLobbySetup() throws Exception {
        start();
        togglePvp(bob);
        // Quitting discards the saved lobby inventory, so after rejoining no bread comes back.
        bob.die(null);
        server.quit(bob);
        bob = server.join("bob");
        assertFalse(plugin.isActivated(bob));
        bob.die(null);
        bob.respawn();
        server.tick(1);
        assertNull(bob.inventory.slots[0]);
    }

    @Test
    void onlyTheSwordCannotBeDropped() throws Exception {
        start();
        // bob holds slot 1 after joining, so this tries to drop the sword and is blocked.
        assertNull(bob.drop());
        assertEquals("action bar: You cannot drop the PvP sword.", last(bob));
        bob.switchSlot(0);
        assertEquals(Material.BREAD, bob.drop().getType());
    }

    @Test
    void hubpvpCommandHelpStatusReloadAndUsage() throws Exception {
        start();
        server.dispatchCommand(alice, "hubpvp");
        server.dispatchCommand(alice, "hubpvp help");
        assertEquals("chat: /hubpvp reload - Reload the config and messages", ChatColor.stripColor(alice.messages.get(7)));
        togglePvp(alice);
        // Subcommands ignore case; without hubpvp.reload, status and usage still answer but reload
        // is refused.
        server.dispatchCommand(alice, "hubpvp STATUS");
        assertEquals("chat: HubPvP status: Enabled", last(alice));
        server.dispatchCommand(bob, "hubpvp status");
        server.dispatchCommand(bob, "hubpvp other");
        server.dispatchCommand(bob, "hubpvp reload");
        assertEquals(List.of("chat: \u00A76HubPvP status: \u00A7cDisabled", "chat: \u00A7eUsage: /hubpvp <help|status|reload>",
                "chat: \u00A7cYou do not have permission to reload HubPvP."), bob.messages);
        // With the permission granted, reload rereads messages.yml, and the new blocked-drop text
        // appears on the next sword drop.
        write("messages.yml", "action-bar:\n  drop:\n    blocked: '&eNo!'\n");
        bob.permissions.add("hubpvp.reload");
        server.dispatchCommand(bob, "hubpvp reload");
        bob.drop();
        assertEquals(List.of("chat: \u00A7aHubPvP config and messages reloaded.", "action bar: \u00A7eNo!"), bob.messages.subList(3, 5));
    }

    @Test
    void configSetsSwordArmourAndDelaysWithFallbacksAndMessagesKeepDefaults() throws Exception {
        // Lower-case material names work, &-codes are translated, an unknown armour material falls
        // back to diamond, and unlisted messages keep their defaults.
        start("activation-delay-seconds: 5\ndeactivation-delay-seconds: 0\nlobby-sword: iron_sword\n"
                + "lobby-sword-name: '&cArena'\narmor:\n  helmet: IRON_HELMET\n  boots: NOT_A_THING\n",
                "action-bar:\n  enable:\n    start: '&eGo in {seconds}'\n");
        assertEquals("IRON_SWORD \"\u00A7cArena\"", alice.inventory.slots[1].toString());
        alice.click(RIGHT_CLICK_AIR);
        // 5 seconds is 100 ticks: the first 99 show the custom countdown, and the 100th enables
        // the mode.
        server.tick(99);
        assertEquals(List.of("action bar: \u00A7eGo in 3", "action bar: \u00A7eGo in 2", "action bar: \u00A7eGo in 1"), alice.messages);
        server.tick(1);
        assertEquals("action bar: PvP mode enabled", last(alice));
        assertEquals("[DIAMOND_BOOTS, DIAMOND_LEGGINGS, DIAMOND_CHESTPLATE, IRON_HELMET]", slots(alice, 36, 40));
        togglePvp(alice);
        // A zero deactivation delay still yields a one-second countdown.
        assertEquals("action bar: \u00A7cPvP disabled in 1...", alice.messages.get(4));
        // An unknown sword material falls back to the diamond sword, which alice's iron sword then
        // no longer matches.
        write("config.yml", "lobby-sword: NOT_A_THING\nlobby-sword-name: Arena\n");
        plugin.reloadPluginConfig();
        assertEquals(Material.DIAMOND_SWORD, plugin.createLobbySword().getType());
        assertFalse(plugin.matchesConfiguredSword(alice.inventory.slots[1]));
    }

    @Test
    void swordIsRecognisedByMaterialAndNameIgnoringColourAndCase() throws Exception {
        start();
        ItemMeta meta = bob.inventory.slots[1].getItemMeta();
        // Case and colour in the name are ignored, but an unnamed diamond sword or a name that is
        // one letter off does not match.
        meta.setDisplayName("pvp BLADE");
        bob.inventory.slots[1].setItemMeta(meta);
        assertTrue(bob.click(RIGHT_CLICK_AIR));
        assertFalse(plugin.matchesConfiguredSword(new ItemStack(Material.DIAMOND_SWORD)));
        write("config.yml", "lobby-sword-name: PvP Blades\n");
        plugin.reloadPluginConfig();
        assertFalse(alice.click(RIGHT_CLICK_AIR));
    }

    @Test
    void switchingAwayAbortsTheCountdownAndAnotherClickRestartsIt() throws Exception {
        start();
        bob.click(RIGHT_CLICK_AIR);
        bob.switchSlot(0);
        server.tick(60);
        assertFalse(plugin.isActivated(bob));
        bob.switchSlot(1);
        bob.click(RIGHT_CLICK_AIR);
        // The second click restarts the count, so enabling takes a full 60 more ticks, not the
        // remaining 39.
        server.tick(21);
        bob.click(RIGHT_CLICK_AIR);
        server.tick(59);
        assertEquals("action bar: PvP enabled in 1...", last(bob));
        server.tick(1);
        assertTrue(plugin.isActivated(bob));
    }

    @Test
    void deluxeHubGetsThePvpPermissionAndCancelledHitsAreUndone() throws Exception {
        start();
        server.enablePlugin(new DeluxeHub(), "DeluxeHub");
        togglePvp(alice);
        togglePvp(bob);
        // PvP mode grants deluxehub.player.pvp while DeluxeHub is enabled; leaving the mode or
        // dying removes it.
        assertTrue(alice.hasPermission("deluxehub.player.pvp"));
        // This LOW listener cancels every damage event, yet the hit between two PvP players still
        // lands, so the plugin clears that cancellation.
        server.registerEvents(new Listener() {
            @EventHandler(priority = EventPriority.LOW)
            public void cancel(EntityDamageByEntityEvent event) {
                event.setCancelled(true);
            }
        }, plugin);
        assertFalse(alice.hit(bob));
        togglePvp(alice);
        assertFalse(alice.hasPermission("deluxehub.player.pvp"));
        bob.die(alice);
        assertFalse(bob.hasPermission("deluxehub.player.pvp"));
    }
}
