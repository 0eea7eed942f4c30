/*
 * Drives the API's real PluginManager against an in-memory proxy: players and the console are
 * reflective proxies that print what they are sent to one stream instead of sending it to a
 * client, and most ProxyServer methods throw instead of answering.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Stand-in for the proxy server, which no registry serves: it loads the plug-in jar through the API's
 * own PluginManager, as the proxy does, and lets players and the console type commands, printing each
 * text that reaches them as "[Name] text". Nobody connects to it and no back-end server runs behind it.
 */
public class StandInProxy extends ProxyServer {

    private final Logger logger = Logger.getLogger("StandInProxy");
    /**
     * isLogCommands is fixed to false here and every other ProxyConfig method throws, whereas the
     * proxy reads these settings from its configuration.
     */
    private final ProxyConfig config = stand(ProxyConfig.class, "isLogCommands", false);
    private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();
    private final File pluginsFolder;
    private final PrintStream out;
    private final PluginManager pluginManager;
    private final CommandSender console;

    public StandInProxy(File pluginsFolder, PrintStream out) throws ReflectiveOperationException {
        this.pluginsFolder = pluginsFolder;
        this.out = out;
        // The API sets its instance once per JVM, and a test starts the proxy again in the same JVM.
        Field instance = ProxyServer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ProxyServer.setInstance(this);
        this.pluginManager = new PluginManager(this);
        this.console = this.sender(CommandSender.class, "CONSOLE", null, null);
    }

    /**
     * Puts the jar in the plugins folder, then finds, loads and enables the plug-ins there.
     */
    public void start(File jar) throws IOException {
        this.pluginsFolder.mkdirs();
        Files.copy(jar.toPath(), new File(this.pluginsFolder, jar.getName()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        this.pluginManager.detectPlugins(this.pluginsFolder);
        this.pluginManager.loadPlugins();
        this.pluginManager.enablePlugins();
    }

    /**
     * A player joins on the named back-end server holding only the given permission nodes.
     */
    public void join(String name, String server, String... permissions) {
        this.players.put(name.toLowerCase(Locale.ROOT),
                this.sender(ProxiedPlayer.class, name, server, new HashSet<>(Arrays.asList(permissions))));
    }

    public void leave(String name) {
        this.players.remove(name.toLowerCase(Locale.ROOT));
    }

    /**
     * What a player or the console types: a line beginning with '/' goes to the PluginManager.
     */
    public void type(String who, String line) {
        CommandSender sender = who.equalsIgnoreCase("console") ? this.console : this.getPlayer(who);
        if (sender == null)
            this.out.println("(" + who + " is not online)");
        else if (!line.startsWith("/") || !this.pluginManager.dispatchCommand(sender, line.substring(1)))
            this.out.println("(not a proxy command: " + line + ")");
    }

    private <T extends CommandSender> T sender(Class<T> type, String name, String server, Set<String> permissions) {
        UUID id = UUID.randomUUID();
        Server connection = stand(Server.class, "getInfo", stand(ServerInfo.class, "getName", server));
        // Any method of a player or the console other than the five matched below throws, unlike a
        // connected player, and sendMessage prints "[Name] text" to the stream rather than
        // reaching a client.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, args) -> {
            switch (method.getName()) {
                case "getName":
                    return name;
                case "getUniqueId":
                    return id;
                case "getServer":
                    return connection;
                case "hasPermission":
                    // The console, which has no set of nodes, holds every permission.
                    return permissions == null || permissions.contains(args[0]);
                case "sendMessage":
                    Object text = args[args.length - 1];
                    this.out.println("[" + name + "] "
                            + (text instanceof String ? text : BaseComponent.toLegacyText((BaseComponent[]) text)));
                    return null;
                default:
                    throw new UnsupportedOperationException(method.toString());
            }
        }));
    }

    /**
     * An interface whose one method answers the given value and whose other methods refuse.
     */
    private static <T> T stand(Class<T> type, String method, Object value) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, called, args) -> {
            if (called.getName().equals(method))
                return value;
            throw new UnsupportedOperationException(called.toString());
        }));
    }

    /**
     * Runs the stand-in: the jar to load, then each player as NAME@SERVER or NAME@SERVER:node,node.
     * Each line read is "NAME /command", "console /command" or "leave NAME".
     */
    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(new File("plugins"), System.out);
        proxy.start(new File(args[0]));
        for (String player : Arrays.copyOfRange(args, 1, args.length)) {
            String[] parts = player.split("[@:]");
            proxy.join(parts[0], parts[1], parts.length > 2 ? parts[2].split(",") : new String[0]);
        }
        System.out.println("Type NAME /command, console /command or leave NAME.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] typed = line.trim().split(" ", 2);
            if (typed.length < 2)
                continue;
            if (typed[0].equals("leave")) {
                proxy.leave(typed[1]);
                System.out.println("(" + typed[1] + " left the proxy)");
            } else {
                proxy.type(typed[0], typed[1]);
            }
        }
    }

    @Override
    public Logger getLogger() {
        return this.logger;
    }

    @Override
    public PluginManager getPluginManager() {
        return this.pluginManager;
    }

    @Override
    public File getPluginsFolder() {
        return this.pluginsFolder;
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return this.players.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return this.players.values().stream().filter(player -> player.getUniqueId().equals(uuid))
                .findFirst().orElse(null);
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // This is always empty, so no command is ever disabled, whereas the proxy gives the
        // commands listed in its configuration.
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        return this.config;
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // The PluginManager only asks for this one of the proxy's own texts.
        if (name.equals("no_permission"))
            return "You have no permission to run this command.";
        // Any other key throws here, whereas the proxy formats the text from its message bundle.
        throw new UnsupportedOperationException(name);
    }

    private static UnsupportedOperationException notCalled() {
        return new UnsupportedOperationException("not called by the plug-in or the PluginManager");
    }

    // Neither the plug-in nor the PluginManager calls the members below.
    @Override public CommandSender getConsole() { throw notCalled(); }
    /**
     * Each member from here on throws in this class, where the proxy answers or acts.
     */
    @Override public String getName() { throw notCalled(); }
    @Override public Collection<ProxiedPlayer> getPlayers() { throw notCalled(); }
    @Override public String getVersion() { throw notCalled(); }
    @Override public Map<String, ServerInfo> getServers() { throw notCalled(); }
    @Override public ServerInfo getServerInfo(String name) { throw notCalled(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw notCalled(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw notCalled(); }
    @Override public ReconnectHandler getReconnectHandler() { throw notCalled(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw notCalled(); }
    @Override public void stop() { throw notCalled(); }
    @Override public void stop(String reason) { throw notCalled(); }
    @Override public void registerChannel(String channel) { throw notCalled(); }
    @Override public void unregisterChannel(String channel) { throw notCalled(); }
    @Override public Collection<String> getChannels() { throw notCalled(); }
    @Override public String getGameVersion() { throw notCalled(); }
    @Override public int getProtocolVersion() { throw notCalled(); }
    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw notCalled();
    }
    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw notCalled();
    }
    @Override public TaskScheduler getScheduler() { throw notCalled(); }
    @Override public int getOnlineCount() { throw notCalled(); }
    @Override public void broadcast(String message) { throw notCalled(); }
    @Override public void broadcast(BaseComponent... message) { throw notCalled(); }
    @Override public void broadcast(BaseComponent message) { throw notCalled(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String name) { throw notCalled(); }
    @Override public Title createTitle() { throw notCalled(); }
    @Override public Unsafe unsafe() { throw notCalled(); }
}
