package de.lantevia.serverConnect;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandInServer;

/** The plug-in, loaded by the stand-in server on a fresh folder, with what it prints. */
final class StandIn implements AutoCloseable {

    /**
     * The server thread appends while tests read and iterate, which this list allows without
     * ConcurrentModificationException.
     */
    final List<String> out = new CopyOnWriteArrayList<>();
    final File configFile;
    /** The HUB's port, free when the server started. */
    final int port;
    private final StandInServer server;
    private final Thread thread;

    /** Starts the server; settings are config paths and values, written before the plug-in loads. */
    StandIn(Path folder, Object... settings) throws IOException {
        configFile = folder.resolve("plugins/ServerConnect/config.yml").toFile();
        configFile.getParentFile().mkdirs();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml");
             ServerSocket free = new ServerSocket(0)) {
            // Files.copy throws FileAlreadyExistsException if config.yml exists, so each StandIn
            // needs its own folder.
            Files.copy(in, configFile.toPath());
            // The probe socket closes at the end of the try, leaving the port free for the
            // plug-in's HUB.
            port = free.getLocalPort();
        }
        YamlConfiguration config = config();
        config.set("network.port", port);
        // Port 1 on localhost, so no real update service is asked unless a setting below replaces
        // the URL.
        config.set("update-checker.url", "http://localhost:1/");
        // Settings come in path and value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < settings.length; i += 2) config.set((String) settings[i], settings[i + 1]);
        config.save(configFile);
        server = new StandInServer(folder.toFile(), out::add);
        thread = new Thread(server);
        thread.start();
        // Ends like run(), so the constructor returns after the tasks that startup queued.
        server.console("");
    }

    YamlConfiguration config() {
        // Reads the file anew on each call, so it shows what the plug-in saved; changes need
        // save(configFile).
        return YamlConfiguration.loadConfiguration(configFile);
    }

    /** Runs console lines, then the tasks they queued, and returns what was printed meanwhile. */
    String run(String... lines) {
        // Only lines printed from here on are returned.
        int from = out.size();
        for (String line : lines) server.console(line);
        server.console("");
        return String.join("\n", out.subList(from, out.size()));
    }

    /** Runs a console line every 100 ms until what it prints passes, for at most 5 s. */
    String until(String line, Predicate<String> passes) {
        String printed = "";
        // 50 tries 100 ms apart give about 5 s.
        for (int tries = 0; tries < 50; tries++, sleep(100)) {
            printed = run(line);
            if (passes.test(printed)) return printed;
        }
        return fail("'" + line + "' printed: " + printed);
    }

    /** Waits at most 5 s for a printed line that contains text. */
    String await(String text) {
        // 250 tries 20 ms apart give 5 s.
        for (int tries = 0; tries < 250; tries++, sleep(20)) {
            for (String line : out) if (line.contains(text)) return line;
        }
        return fail("Not printed: " + text + "\n" + String.join("\n", out));
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Unchecked so callers need no throws clause; the interrupt flag is already cleared
            // here.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() throws InterruptedException {
        server.shutdown();
        // Returns after 5 s even if the server thread still runs.
        thread.join(5000);
    }
}
