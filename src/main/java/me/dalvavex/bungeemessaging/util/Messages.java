/*
 * Message texts for the plugin. Each constant names a key under "messages." in the config. init
 * must be called before any constant is printed, because toString reads the stored config on every
 * call and turns '&' colour codes into chat colours.
 */
package me.dalvavex.bungeemessaging.util;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.config.Configuration;

public enum Messages {
    PREFIX("prefix"),
    SEND_FORMAT("outgoing-format"),
    RECEIVE_FORMAT("incoming-format"),
    NOT_PLAYER("not-player"),
    NO_REPLY_TO("no-reply-to"),
    TARGET_OFFLINE("target-offline"),
    NO_TARGET("no-target"),
    SELF_MESSAGE("message-self");

    private static Configuration config;

    private final String subpath;

    Messages(String subpath) {
        this.subpath = subpath;
    }

    public static void init(Configuration config) {
        Messages.config = config;
    }

    @Override
    public String toString() {
        // For example, NO_TARGET reads "messages.no-target". String concatenation in the commands
        // calls this method implicitly.
        String message = config.getString("messages." + this.subpath);
        return ChatColor.translateAlternateColorCodes('&', message);
    }
}
