// Stand-in for the CraftBukkit 1.7 server: loads plugin jars, routes commands, chat and tasks, and
// reads console lines. It is no Minecraft server: players are names that join from the console.
package org.bukkit.craftbukkit.v1_7_R4;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.milkbowl.vault.Vault;
import net.milkbowl.vault.economy.Economy;
import net.minecraft.server.v1_7_R4.DedicatedPlayerList;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.v1_7_R4.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class CraftServer implements Server, PluginManager, ServicesManager, BukkitScheduler, ConsoleCommandSender {
    /** Every line the server printed, in order, for tests to read. */
    public final List<String> out = new CopyOnWriteArrayList<String>();
    private final File folder;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<String, JavaPlugin>();
    private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
    private final Map<String, CraftPlayer> players = new ConcurrentHashMap<String, CraftPlayer>();
    private final Map<Class<?>, Object> services = new HashMap<Class<?>, Object>();
    private final List<Object[]> handlers = new CopyOnWriteArrayList<Object[]>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final DedicatedPlayerList handle = new DedicatedPlayerList();
    private final Logger logger = new Logger("Minecraft", null) {
        @Override
        public void log(LogRecord record) {
            print(record.getMessage());
        }
    };
    private int tasks;

    /** A server in the given folder, with the stand-in Vault and its economy unless vault is false. */
    public CraftServer(File folder, boolean vault) {
        this.folder = folder;
        Bukkit.setServer(this);
        if (vault) {
            Vault economy = new Vault();
            economy.init(this, "Vault", new File(folder, "plugins/Vault"), null);
            plugins.put("Vault", economy);
            services.put(Economy.class, economy);
        }
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
        List<String> files = new ArrayList<String>(Arrays.asList(args));
        CraftServer server = new CraftServer(new File("."), !files.remove("--no-vault"));
        for (String file : files) {
            server.load(new File(file));
        }
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) {
            try {
                server.console(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Loads a plugin jar (or class folder) by its plugin.yml, in a class loader of its own. */
    @SuppressWarnings("unchecked")
    public void load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> yml = new Yaml().load(loader.findResource("plugin.yml").openStream());
        String name = (String) yml.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(folder, "plugins/" + name), loader);
        Map<String, Map<String, Object>> cmds = (Map<String, Map<String, Object>>) yml.get("commands");
        if (cmds != null) {
            for (Map.Entry<String, Map<String, Object>> c : cmds.entrySet()) {
                PluginCommand command = new PluginCommand(c.getKey(), plugin);
                // A later plugin's command or alias replaces an earlier one with the same name
                // here, whereas CraftBukkit keeps the first and reaches the others only by a
                // plugin-prefixed label.
                commands.put(c.getKey().toLowerCase(), command);
                if (c.getValue() != null && c.getValue().get("aliases") != null) {
                    for (Object alias : (List<Object>) c.getValue().get("aliases")) {
                        commands.put(alias.toString().toLowerCase(), command);
                    }
                }
            }
        }
        plugins.put(name, plugin);
    }

    /** Enables the plugins in the order they were loaded. */
    public void start() {
        for (JavaPlugin plugin : plugins.values()) {
            plugin.setEnabled(true);
        }
    }

    public void stop() {
        for (JavaPlugin plugin : plugins.values()) {
            plugin.setEnabled(false);
        }
        scheduler.shutdownNow();
    }

    /** One console line: join NAME, perm NAME NODE, chat NAME TEXT, or a command. */
    public void console(String line) throws Exception {
        String[] words = line.split(" ", 3);
        if (words[0].equals("join")) {
            players.put(words[1], new CraftPlayer(this, words[1]));
        } else if (words[0].equals("perm")) {
            players.get(words[1]).permissions.add(words[2]);
        } else if (words[0].equals("chat")) {
            chat(players.get(words[1]), words[2]);
        } else {
            dispatchCommand(this, line);
        }
    }

    void chat(CraftPlayer player, String text) throws Exception {
        if (text.startsWith("/")) {
            dispatchCommand(player, text.substring(1));
            return;
        }
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        // Listeners get the event on the calling thread, in registration order with no priorities,
        // not on an asynchronous chat thread as in CraftBukkit.
        for (Object[] handler : handlers) {
            Method method = (Method) handler[1];
            if (method.getParameterTypes()[0].isInstance(event)) {
                method.invoke(handler[0], event);
            }
        }
        if (!event.isCancelled()) {
            broadcastMessage("<" + player.getName() + "> " + text);
        }
    }

    public void print(String line) {
        out.add(line);
        System.out.println(line);
    }

    /** Waits up to millis for a printed line that contains text, and returns it, or null. */
    public String await(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            for (String line : out) {
                if (line.contains(text)) {
                    return line;
                }
            }
            if (System.currentTimeMillis() > end) {
                return null;
            }
            Thread.sleep(20);
        }
    }

    public DedicatedPlayerList getHandle() {
        return handle;
    }

    public PluginManager getPluginManager() {
        return this;
    }

    public ServicesManager getServicesManager() {
        return this;
    }

    public BukkitScheduler getScheduler() {
        return this;
    }

    public ConsoleCommandSender getConsoleSender() {
        return this;
    }

    public Logger getLogger() {
        return logger;
    }

    public Player[] getOnlinePlayers() {
        return players.values().toArray(new Player[0]);
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    public int broadcastMessage(String message) {
        print("[broadcast] " + message);
        return players.size();
    }

    /** Runs a plugin's command by name or alias; any other command is only printed. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        // CraftBukkit would send the sender an unknown-command message instead of printing the
        // line.
        if (command == null) {
            print("[console] /" + commandLine);
            return false;
        }
        // A false result is returned with nothing sent, where Bukkit sends the sender the
        // command's usage text when it has one.
        return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only public methods are taken and the plugin argument is ignored, while Bukkit also
        // takes private methods declared on the listener class and throws for a plugin that is not
        // enabled.
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.add(new Object[] {listener, method});
            }
        }
    }

    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        Object provider = services.get(service);
        return provider == null ? null : new RegisteredServiceProvider<T>(service.cast(provider));
    }

    public int scheduleAsyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        // The plugin argument is ignored and all tasks share one thread; a task that throws is
        // never run again, as ScheduledExecutorService stops it.
        scheduler.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS);
        return ++tasks;
    }

    public void sendMessage(String message) {
        print("[console] " + message);
    }

    public boolean hasPermission(String name) {
        return true;
    }

    public String getName() {
        return "CONSOLE";
    }
}
