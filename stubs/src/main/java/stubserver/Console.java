// Stand-in server console: loads the plugin jars named as arguments (and DeluxeHub with --deluxehub)
// into a StubServer, then runs one line of standard input at a time. The README lists the lines.
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public final class Console implements CommandSender {

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%n");
        StubServer server = new StubServer(new File("plugins"));
        List<String> jars = new ArrayList<>(List.of(args));
        if (jars.remove("--deluxehub")) {
            server.enablePlugin(new DeluxeHub(), "DeluxeHub");
        }
        for (String jar : jars) {
            server.loadPlugin(new File(jar));
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            try {
                if (!line.isBlank()) {
                    run(server, line.trim().split("\\s+", 5), line.trim());
                }
            } catch (RuntimeException e) {
                print("error: " + e);
            }
        }
        server.stop();
        server.players.values().forEach(Console::print);
    }

    /** Prints a line with colour codes shown as &-codes. */
    static void print(Object line) {
        System.out.println(String.valueOf(line).replace(ChatColor.COLOR_CHAR, '&'));
    }

    private static void run(StubServer server, String[] words, String line) {
        if (line.startsWith("/")) {
            server.dispatchCommand(new Console(), line.substring(1));
            return;
        } else if (words[0].equals("wait")) {
            server.tick(Integer.parseInt(words[1]));
            return;
        }
        StubPlayer player = words[0].equals("join") ? server.join(words[1]) : server.players.get(words[1]);
        switch (words[0]) {
            case "join", "inv" -> { }
            case "quit" -> server.quit(player);
            case "give" -> {
                ItemStack item = new ItemStack(Material.valueOf(words[3].toUpperCase()));
                ItemMeta meta = item.getItemMeta();
                meta.setDisplayName(words.length > 4 ? ChatColor.translateAlternateColorCodes('&', words[4]) : null);
                item.setItemMeta(meta);
                player.inventory.setItem(Integer.parseInt(words[2]), item);
            }
            case "slot" -> player.switchSlot(Integer.parseInt(words[2]));
            case "click" -> {
                boolean left = words.length > 2 && words[2].equals("left");
                print("click " + (player.click(left ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR) ? "cancelled" : "passed"));
            }
            case "drop" -> print(player.name + " dropped " + player.drop());
            case "hit" -> {
                StubPlayer victim = server.players.get(words[2]);
                print(player.hit(victim) ? "hit cancelled" : victim.name + " health " + victim.health);
            }
            case "kill" -> {
                PlayerDeathEvent death = server.players.get(words[2]).die(player);
                print(words[2] + " died, inventory kept " + death.getKeepInventory() + ", drops " + death.getDrops());
            }
            case "respawn" -> player.respawn();
            case "perm" -> player.permissions.add(words[2]);
            case "as" -> server.dispatchCommand(player, line.substring(line.indexOf('/') + 1));
            default -> throw new IllegalArgumentException("unknown line");
        }
        print(player.online ? player : player.name + " left");
    }

    @Override
    public void sendMessage(String message) {
        print("console: " + message);
    }

    /**
     * Every permission is granted here, while Bukkit's console, as an operator, is still refused
     * permissions whose default is false.
     */
    @Override
    public boolean hasPermission(String name) {
        return true;
    }
}
