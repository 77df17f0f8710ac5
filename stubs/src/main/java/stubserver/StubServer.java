// Stand-in for a Minecraft server: loads plugins from their plugin.yml, dispatches events to
// @EventHandler methods, runs scheduled tasks on ticks and routes commands, and no more.
package stubserver;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class StubServer implements Server, PluginManager, BukkitScheduler {
    private final File pluginsFolder;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final Map<Integer, Task> tasks = new TreeMap<>();
    public final Map<String, StubPlayer> players = new HashMap<>();
    private int currentTick;
    private int lastTaskId;

    private record Handler(Object listener, Method method, EventHandler info) {
    }

    private record Task(int getTaskId, Runnable runnable, long period, long[] nextRun) implements BukkitTask {
    }

    public StubServer(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        Bukkit.setServer(this);
    }

    /** Loads and enables a plugin from its jar or classes folder, as its plugin.yml describes it. */
    public JavaPlugin loadPlugin(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        Object plugin = loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        for (Object command : ((Map<?, ?>) description.getOrDefault("commands", Map.of())).keySet()) {
            commands.put((String) command, new PluginCommand((String) command));
        }
        return enablePlugin((JavaPlugin) plugin, (String) description.get("name"));
    }

    public JavaPlugin enablePlugin(JavaPlugin plugin, String name) {
        plugin.init(this, name, new File(pluginsFolder, name));
        plugins.put(name, plugin);
        plugin.onEnable();
        return plugin;
    }

    /** Disables every plugin, as a server does when it stops. */
    public void stop() {
        // Listeners and tasks stay registered here, unlike Bukkit, whose plugin disabling also
        // cancels the plugin's tasks and unregisters its listeners.
        plugins.values().forEach(JavaPlugin::onDisable);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name);
    }

    @Override
    public Collection<StubPlayer> getOnlinePlayers() {
        return players.values();
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are found here, while Bukkit also registers non-public handler
        // methods. The plugin argument is ignored, so a disabled plugin raises no error.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, method, method.getAnnotation(EventHandler.class)));
            }
        }
    }

    /** Hands the event to each handler that takes it, LOWEST to MONITOR. */
    public <T extends Event> T callEvent(T event) {
        for (EventPriority priority : EventPriority.values()) {
            for (Handler handler : handlers) {
                boolean skip = handler.info.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled();
                if (handler.info.priority() == priority && !skip && handler.method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        handler.method.invoke(handler.listener, event);
                    } catch (ReflectiveOperationException e) {
                        // A failing handler stops the dispatch and the exception reaches the
                        // caller here, unlike Bukkit, which logs it and goes on to the next
                        // handler.
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return event;
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(task, delay, 0);
    }

    @Override
    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(task, delay, period).getTaskId();
    }

    @Override
    public void cancelTask(int taskId) {
        tasks.remove(taskId);
    }

    private Task schedule(Runnable runnable, long delay, long period) {
        Task task = new Task(++lastTaskId, runnable, period, new long[] {currentTick + delay});
        tasks.put(task.getTaskId(), task);
        return task;
    }

    /** Advances the server by the given ticks, running on each the tasks that are due. */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            currentTick++;
            for (Task task : new ArrayList<>(tasks.values())) {
                if (task.nextRun[0] <= currentTick && tasks.containsKey(task.getTaskId())) {
                    task.nextRun[0] += task.period;
                    if (task.period == 0) {
                        tasks.remove(task.getTaskId());
                    }
                    task.runnable.run();
                }
            }
        }
    }

    /** Runs a command line such as "hubpvp status" for the sender. */
    public void dispatchCommand(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command.");
        } else {
            // The executor's return value is ignored, so no usage message is sent when it returns
            // false, unlike Bukkit.
            command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        }
    }

    public StubPlayer join(String name) {
        StubPlayer player = new StubPlayer(this, name);
        players.put(name, player);
        callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public void quit(StubPlayer player) {
        callEvent(new PlayerQuitEvent(player));
        players.remove(player.name);
        player.online = false;
    }
}
