/*
 * Entry point of the proxy plugin. On enable it loads config.yml and hands it to Messages, since
 * every message constant reads its text from that static config when printed. It then builds one
 * ConversationManager and registers the message and reply commands, both sharing that manager. The
 * config must be initialised before either command runs.
 */
package me.dalvavex.bungeemessaging;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.stream.Stream;

import me.dalvavex.bungeemessaging.commands.MessageCommand;
import me.dalvavex.bungeemessaging.commands.ReplyCommand;
import me.dalvavex.bungeemessaging.util.ConversationManager;
import me.dalvavex.bungeemessaging.util.Messages;

import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public final class BungeeMessaging extends Plugin {

    @Override
    public final void onEnable() {
        Configuration config = this.getConfig();
        Messages.init(config);
        PluginManager pluginManager = this.getProxy().getPluginManager();
        ConversationManager manager = new ConversationManager();

        // Both commands get the same manager, so a /reply can see the pairing that an earlier
        // /message recorded.
        Stream.<Command>of(
                new MessageCommand(manager),
                new ReplyCommand(manager)
        ).forEach(command -> pluginManager.registerCommand(this, command));
    }

    private Configuration getConfig() {
        File dataFolder = this.getDataFolder();
        // The folder must exist before the default file can be written into it.
        dataFolder.mkdirs();
        File configFile = new File(dataFolder, "config.yml");
        // The bundled default is copied only when no file is present, so an edited config.yml is
        // kept across restarts.
        if (!configFile.exists()) {
            try (InputStream configStream = this.getResourceAsStream("config.yml");
                 OutputStream output = new FileOutputStream(configFile)) {
                configFile.createNewFile();
                ByteStreams.copy(configStream, output);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        ConfigurationProvider provider = ConfigurationProvider.getProvider(YamlConfiguration.class);
        try {
            // A failed copy or a read error is only printed, and control falls through to the
            // bundled copy below.
            return provider.load(configFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // An unreadable file falls back to the bundled config.yml, so lookups still find their texts.
        return provider.load(this.getResourceAsStream("config.yml"));
    }
}
