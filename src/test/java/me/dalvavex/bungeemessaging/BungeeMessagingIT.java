/*
 * Loads the packaged plug-in jar into StandInProxy and checks, line by line, what every player and
 * the console is sent when someone types a command. Before each test a fresh proxy starts on a new
 * temporary plugins folder and four players join, so the plug-in writes its default config and no
 * reply partner is remembered. The type helper clears the shared output buffer, hands one line to
 * the proxy and returns everything printed since. Each test reads the plug-in's reply state out of
 * a sequence of typed lines.
 */
package me.dalvavex.bungeemessaging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInProxy;

/**
 * Loads the packaged jar into the stand-in proxy, as the proxy does, and checks what each player and
 * the console receive for the lines they type.
 */
class BungeeMessagingIT {

    /**
     * Read from the plugin.jar system property, which must be set before this class loads; without
     * it Path.of gets null and the class fails to initialise.
     */
    private static final Path JAR = Path.of(System.getProperty("plugin.jar"));
    /**
     * Only the plug-in's refusals to /message and its console refusal carry this prefix; private
     * messages and the other /reply refusals do not.
     */
    private static final String PREFIX = "§8[§6Messages§8] ";

    /**
     * JUnit gives each test its own empty folder, so every test begins without a config.yml.
     */
    @TempDir
    Path plugins;

    /**
     * Every sender prints into this one buffer in call order, so a message shows the recipient's
     * line before the sender's.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private StandInProxy proxy;

    @BeforeEach
    void start() throws Exception {
        // The same output buffer is passed again when start() is called a second time, so the type
        // helper keeps working.
        this.proxy = new StandInProxy(this.plugins.toFile(), new PrintStream(this.received, true, StandardCharsets.UTF_8));
        this.proxy.start(JAR.toFile());
        // Alice, Bob and Carol hold both nodes; Dave holds none. Server names come back
        // upper-cased, e.g. lobby becomes LOBBY.
        this.proxy.join("Alice", "lobby", "bungeemessaging.message", "bungeemessaging.reply");
        this.proxy.join("Bob", "survival", "bungeemessaging.message", "bungeemessaging.reply");
        this.proxy.join("Carol", "creative", "bungeemessaging.message", "bungeemessaging.reply");
        this.proxy.join("Dave", "lobby");
    }

    private String type(String who, String line) {
        this.received.reset();
        this.proxy.type(who, line);
        return this.received.toString(StandardCharsets.UTF_8);
    }

    @Test
    void enableWritesTheConfigOnceAndRegistersTheAliases() throws Exception {
        Path config = this.plugins.resolve("BungeeMessaging/config.yml");
        try (FileSystem jar = FileSystems.newFileSystem(JAR)) {
            assertEquals(Files.readString(jar.getPath("config.yml")), Files.readString(config));
        }
        // The test edits the written config and then starts a second proxy on the same folder; the
        // new text in the output shows that the plug-in reads the existing file and does not
        // overwrite it.
        Files.writeString(config, Files.readString(config).replace("From %player", "Whisper from %player"));

        this.start();
        // The aliases /m, /tell and /msg send a message, and /r replies to it.
        assertEquals("[Bob] §7Whisper from Alice (LOBBY): §fa\n[Alice] §7To Bob (SURVIVAL): §fa\n",
                this.type("Alice", "/m Bob a"));
        assertEquals("[Bob] §7Whisper from Alice (LOBBY): §fb\n[Alice] §7To Bob (SURVIVAL): §fb\n",
                this.type("Alice", "/tell Bob b"));
        assertEquals("[Bob] §7Whisper from Alice (LOBBY): §fc\n[Alice] §7To Bob (SURVIVAL): §fc\n",
                this.type("Alice", "/msg Bob c"));
        assertEquals("[Alice] §7Whisper from Bob (SURVIVAL): §fd\n[Bob] §7To Alice (LOBBY): §fd\n",
                this.type("Bob", "/r d"));

        // A directory now stands where the file was, and the messages fall back to the default
        // "From" text.
        Files.delete(config);
        Files.createDirectory(config);
        this.start();
        assertEquals("[Bob] §7From Alice (LOBBY): §fe\n[Alice] §7To Bob (SURVIVAL): §fe\n",
                this.type("Alice", "/m Bob e"));
    }

    @Test
    void messageReachesTheNamedPlayer() {
        // The lower-case "bob" still reaches Bob, and every word after the name becomes the text.
        assertEquals("[Bob] §7From Alice (LOBBY): §fhi there\n[Alice] §7To Bob (SURVIVAL): §fhi there\n",
                this.type("Alice", "/message bob hi there"));
    }

    @Test
    void messageRefusesTheConsoleNoNameItsOwnNameAndAnOfflineName() {
        // The console holds every permission, so this refusal comes from the plug-in and not from
        // the permission check.
        assertEquals("[CONSOLE] " + PREFIX + "§cOnly players can use this command.\n",
                this.type("console", "/message Bob hi"));
        assertEquals("[Alice] " + PREFIX + "§cName the player to message.\n", this.type("Alice", "/message"));
        // "ALICE" counts as Alice herself, so the check ignores case.
        assertEquals("[Alice] " + PREFIX + "§cYou cannot message yourself.\n", this.type("Alice", "/message ALICE hi"));
        assertEquals("[Alice] " + PREFIX + "§cThat player is not online.\n", this.type("Alice", "/message Zed hi"));
        // The PluginManager refuses Dave with the proxy's no_permission text, which has no prefix.
        assertEquals("[Dave] You have no permission to run this command.\n", this.type("Dave", "/message Bob hi"));
    }

    @Test
    void replyAnswersTheLastSender() {
        this.type("Alice", "/message Bob hi");
        assertEquals("[Alice] §7From Bob (SURVIVAL): §fhey\n[Bob] §7To Alice (LOBBY): §fhey\n",
                this.type("Bob", "/reply hey"));
    }

    @Test
    void replyFallsBackToTheLastRecipientAndFollowsTheNewestSender() {
        // Alice has received nothing, so her reply goes to Bob, the player she last messaged.
        this.type("Alice", "/message Bob hi");
        assertEquals("[Bob] §7From Alice (LOBBY): §fagain\n[Alice] §7To Bob (SURVIVAL): §fagain\n",
                this.type("Alice", "/reply again"));
        // Carol's message to Bob replaces Alice as the player Bob answers.
        this.type("Carol", "/message Bob yo");
        assertEquals("[Carol] §7From Bob (SURVIVAL): §fback\n[Bob] §7To Carol (CREATIVE): §fback\n",
                this.type("Bob", "/reply back"));
    }

    @Test
    void replyRefusesNobodyToAnswerALeftPartnerTheConsoleAndNoPermission() {
        assertEquals("[Alice] §cYou have nobody to reply to.\n", this.type("Alice", "/reply hi"));
        this.type("Alice", "/message Bob hi");
        // Bob leaving removes him from the proxy's player map, so the plug-in finds him offline.
        this.proxy.leave("Bob");
        assertEquals("[Alice] §cThat player is not online.\n", this.type("Alice", "/reply hi"));
        assertEquals("[CONSOLE] " + PREFIX + "§cOnly players can use this command.\n", this.type("console", "/reply hi"));
        assertEquals("[Dave] You have no permission to run this command.\n", this.type("Dave", "/reply hi"));
    }
}
