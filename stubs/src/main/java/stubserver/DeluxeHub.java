// Stand-in for the DeluxeHub plugin: only its world_settings.disable_player_pvp setting, which
// cancels a hit between two players unless the attacker has deluxehub.player.pvp.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class DeluxeHub extends JavaPlugin implements Listener {

    @Override
    public void onEnable() {
        File config = new File(getDataFolder(), "config.yml");
        try {
            if (!config.exists()) {
                getDataFolder().mkdirs();
                Files.writeString(config.toPath(), "world_settings:\n  disable_player_pvp: true\n");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        getServer().getPluginManager().registerEvents(this, this);
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (event.getEntity() instanceof Player && event.getDamager() instanceof Player attacker
                && getConfig().getBoolean("world_settings.disable_player_pvp", false)
                && !attacker.hasPermission("deluxehub.player.pvp")) {
            event.setCancelled(true);
        }
    }
}
