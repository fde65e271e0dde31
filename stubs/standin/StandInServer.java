// Stand-in Paper server, to run and test ServerConnect without Minecraft; see README.
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerAdvancementDoneEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerListPingEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * Loads the plug-in on the class path as a Paper server does, with {@code <folder>/plugins/<name>}
 * as its data folder, then runs console lines (see README) on its main thread. What a player or
 * the console is sent is printed as "[name] text".
 */
public final class StandInServer implements Server, PluginManager, BukkitScheduler, Runnable {

    private final File folder;
    private final Consumer<String> out;
    private final BlockingQueue<Runnable> mainThread = new LinkedBlockingQueue<>();
    private final ScheduledExecutorService timers = Executors.newScheduledThreadPool(2, task -> {
        Thread thread = new Thread(task, "Scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Console console = new Console();
    private final CompletableFuture<Void> stopped = new CompletableFuture<>();
    private volatile boolean running = true;
    private JavaPlugin plugin;

    public StandInServer(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
    }

    public static void main(String[] args) {
        StandInServer server = new StandInServer(new File(args.length > 0 ? args[0] : "server"), System.out::println);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) server.console(line);
            } catch (IOException ignored) {
                // End of input stops the server as "stop" does.
            }
            server.shutdown();
        });
        reader.setDaemon(true);
        reader.start();
        server.run();
        System.exit(0);
    }

    /** Enables the plug-in, runs main-thread tasks until the server stops, then disables it. */
    @Override
    public void run() {
        Bukkit.setServer(this);
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
            PluginDescriptionFile description = new PluginDescriptionFile(in);
            description.getCommands().forEach((name, entry) -> {
                List<String> aliases = new ArrayList<>();
                if (entry != null && entry.get("aliases") instanceof List<?> list) list.forEach(a -> aliases.add(a.toString()));
                PluginCommand command = new PluginCommand(name, aliases);
                commands.put(name.toLowerCase(), command);
                aliases.forEach(alias -> commands.put(alias.toLowerCase(), command));
            });
            plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
            String name = description.getName();
            plugin.init(this, description, new File(folder, "plugins/" + name), new Logger(name, null) {
                @Override
                public void log(LogRecord record) {
                    out.accept("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
                }
            });
            plugin.onEnable();
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the plug-in", e);
        }
        // Each queued task runs as soon as it is taken; there are no ticks here, so nothing paces
        // the loop as Paper's tick loop does.
        while (running) {
            try {
                mainThread.take().run();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Players get no quit events before onDisable, unlike Paper, which kicks everyone when it
        // stops.
        plugin.onDisable();
        timers.shutdownNow();
        stopped.complete(null);
    }

    /** Runs one console line on the main thread and waits until it has run or the server has stopped. */
    public void console(String line) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        mainThread.add(() -> {
            try {
                line(line.trim());
            } finally {
                done.complete(null);
            }
        });
        CompletableFuture.anyOf(done, stopped).join();
    }

    private void line(String line) {
        String[] words = line.split("\\s+");
        String rest = words.length > 2 ? line.split("\\s+", 3)[2] : "";
        StandInPlayer player = words.length > 1 ? (StandInPlayer) getPlayerExact(words[1]) : null;
        switch (words[0]) {
            case "" -> { }
            case "join" -> join(words);
            case "quit" -> leave(player);
            case "perm" -> player.permissions.add(words[2]);
            case "as" -> {
                if (rest.startsWith("/")) dispatchCommand(player, rest.substring(1));
                else {
                    AsyncChatEvent chat = new AsyncChatEvent(player, Component.text(rest));
                    callEvent(chat);
                    if (!chat.isCancelled()) showAll(Component.text("<" + player.getName() + "> " + rest));
                }
            }
            case "click" -> {
                // Raw slots past the menu are the player's own inventory, empty here; an empty slot gives AIR.
                int raw = Integer.parseInt(words[2]), size = player.menu.items.length;
                ItemStack item = raw < size ? player.menu.items[raw] : null;
                callEvent(new InventoryClickEvent(player.menu, player, raw, item != null ? item : new ItemStack(Material.AIR)));
            }
            case "death" -> {
                PlayerDeathEvent death = new PlayerDeathEvent(player, Component.text(rest));
                callEvent(death);
                if (death.deathMessage() != null) showAll(death.deathMessage());
            }
            case "advancement" -> callEvent(new PlayerAdvancementDoneEvent(player, () -> rest.isEmpty() ? null : () -> Component.text(rest)));
            case "ping" -> {
                ServerListPingEvent ping = new ServerListPingEvent(players.size(), 20, Component.text("A Minecraft Server"));
                callEvent(ping);
                out.accept("[ping] " + ping.getNumPlayers() + "/" + ping.getMaxPlayers() + " " + plain(ping.motd()));
            }
            case "papi" -> out.accept("[papi] " + PlaceholderAPI.setPlaceholders(player, rest));
            case "tab" -> {
                String[] args = Arrays.copyOfRange(words, 3, words.length + 1);
                args[args.length - 1] = "";
                CommandSender sender = words[1].equalsIgnoreCase("console") ? console : player;
                out.accept("[tab] " + getPluginCommand(words[2]).tabComplete(sender, words[2], args));
            }
            case "stop" -> shutdown();
            default -> dispatchCommand(console, line);
        }
    }

    private void join(String[] words) {
        StandInPlayer player = new StandInPlayer(words[1]);
        for (int i = 2; i < words.length; i++) {
            if (words[i].equals("op")) player.op = true;
            else player.ping = Integer.parseInt(words[i]);
        }
        players.add(player);
        PlayerJoinEvent join = new PlayerJoinEvent(player, Component.text(player.getName() + " joined the game"));
        callEvent(join);
        if (join.joinMessage() != null) showAll(join.joinMessage());
    }

    private void leave(StandInPlayer player) {
        PlayerQuitEvent quit = new PlayerQuitEvent(player, Component.text(player.getName() + " left the game"));
        callEvent(quit);
        players.remove(player);
        if (quit.quitMessage() != null) showAll(quit.quitMessage());
    }

    private void showAll(Component message) {
        players.forEach(player -> player.sendMessage(message));
        console.sendMessage(message);
    }

    private static String plain(Component component) {
        // Legacy colour codes ("§a") are dropped, as a client shows them as colours.
        return PlainTextComponentSerializer.plainText().serialize(component).replaceAll("§.", "");
    }

    // --- Server ---

    @Override
    public Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players); }

    @Override
    public Player getPlayerExact(String name) {
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public Player getPlayer(UUID id) {
        return players.stream().filter(p -> p.id.equals(id)).findFirst().orElse(null);
    }

    @Override
    public BukkitScheduler getScheduler() { return this; }

    @Override
    public PluginManager getPluginManager() { return this; }

    @Override
    public PluginCommand getPluginCommand(String name) { return commands.get(name.toLowerCase()); }

    @Override
    public ConsoleCommandSender getConsoleSender() { return console; }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        if (words[0].equalsIgnoreCase("say")) {
            // Only the text is shown to everyone; vanilla say prefixes the sender, as in "[Server]
            // text".
            showAll(Component.text(commandLine.trim().substring(3).trim()));
            return true;
        }
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) { return new Menu(size, title); }

    @Override
    public void shutdown() {
        // Players still online are not kicked and fire no quit events, unlike a Paper stop.
        running = false;
        mainThread.add(() -> { });
    }

    // --- PluginManager: PlaceholderAPI is reported as present ---

    @Override
    public Plugin getPlugin(String name) {
        if (name.equals("PlaceholderAPI")) return () -> name;
        return plugin != null && plugin.getName().equals(name) ? plugin : null;
    }

    private record Handler(EventPriority priority, Class<?> type, Method method, Listener listener) {}

    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are scanned; Bukkit also registers non-public @EventHandler methods
        // declared on the listener's own class.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null) handlers.add(new Handler(annotation.priority(), method.getParameterTypes()[0], method, listener));
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    @Override
    public void callEvent(Event event) {
        for (Handler handler : handlers) {
            if (!handler.type().isInstance(event)) continue;
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (ReflectiveOperationException e) {
                e.printStackTrace();
            }
        }
    }

    // --- BukkitScheduler: one main thread, other threads for asynchronous timers; a tick is 50 ms ---

    @Override
    public BukkitTask runTask(Plugin owner, Runnable task) {
        // The task runs as soon as the main thread reaches it, not on the next server tick as in
        // Bukkit.
        mainThread.add(task);
        return () -> mainThread.remove(task);
    }

    @Override
    public BukkitTask runTaskLater(Plugin owner, Runnable task, long delay) {
        // Delays count wall-clock steps of 50 ms, not server ticks, so a busy main thread does not
        // stretch them.
        Future<?> future = timers.schedule(() -> mainThread.add(task), delay * 50, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin owner, Runnable task, long delay, long period) {
        Future<?> future = timers.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS);
        return () -> future.cancel(false);
    }

    // --- Senders, players and menus ---

    private class Sender implements CommandSender {
        private final String name;

        Sender(String name) { this.name = name; }

        @Override
        public String getName() { return name; }

        @Override
        public boolean hasPermission(String permission) { return true; }

        @Override
        public void sendMessage(Component message) { out.accept("[" + name + "] " + plain(message)); }
    }

    private final class Console extends Sender implements ConsoleCommandSender {
        Console() { super("CONSOLE"); }
    }

    private final class StandInPlayer extends Sender implements Player {
        private final UUID id;
        private final Set<String> permissions = new HashSet<>();
        private boolean op;
        private int ping;
        private Menu menu;

        StandInPlayer(String name) {
            super(name);
            // Offline-mode UUIDs come from the name, so a player keeps one UUID on every server.
            id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }

        @Override
        public UUID getUniqueId() { return id; }

        @Override
        public int getPing() { return ping; }

        /**
         * Only op status and explicit grants count; permission defaults from plugin.yml, which
         * Bukkit honours, are ignored here.
         */
        @Override
        public boolean hasPermission(String permission) { return op || permissions.contains(permission); }

        /**
         * No InventoryOpenEvent is fired, unlike Paper, and the menu record serves as both
         * inventory and view.
         */
        @Override
        public InventoryView openInventory(Inventory inventory) {
            menu = (Menu) inventory;
            StringBuilder text = new StringBuilder("[" + getName() + "] opened " + plain(menu.title));
            for (int slot = 0; slot < menu.items.length; slot++) {
                if (menu.items[slot] == null) continue;
                ItemMeta meta = menu.items[slot].getItemMeta();
                text.append("\n  ").append(slot).append(' ').append(menu.items[slot].getType()).append(' ').append(plain(meta.displayName()));
                meta.lore().forEach(lore -> text.append(" | ").append(plain(lore)));
            }
            out.accept(text.toString());
            return menu;
        }

        @Override
        public void transfer(String host, int port) {
            // The player leaves at once and the quit event fires here; on Paper the quit follows
            // when the client disconnects.
            out.accept("[" + getName() + "] transferred to " + host + ":" + port);
            leave(this);
        }
    }

    private record Menu(ItemStack[] items, Component title) implements Inventory, InventoryView {
        /**
         * Any size is accepted; Paper's createInventory rejects sizes that are not a multiple of 9
         * from 9 to 54.
         */
        Menu(int size, Component title) { this(new ItemStack[size], title); }

        @Override
        public void setItem(int index, ItemStack item) { items[index] = item; }
    }
}
