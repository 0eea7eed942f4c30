/*
 * Handles /message and its aliases msg, m and tell for players. The checks run in order: console
 * sender, no arguments, self as target, then offline target. Each failure sends a prefixed error
 * and stops. On success the remaining arguments become the text, and the shared
 * ConversationManager delivers it to the recipient. The manager returns the outgoing line, which
 * is echoed to the sender.
 */
package me.dalvavex.bungeemessaging.commands;

import java.util.Arrays;

import me.dalvavex.bungeemessaging.util.ConversationManager;
import me.dalvavex.bungeemessaging.util.Messages;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class MessageCommand extends Command {

    private final ProxyServer proxy = ProxyServer.getInstance();
    private final ConversationManager manager;

    public MessageCommand(ConversationManager manager) {
        // The arguments are the command name, the permission node, then the aliases.
        super("message", "bungeemessaging.message", "msg", "m", "tell");
        this.manager = manager;
    }


    @Override
    public void execute(CommandSender commandSender, String[] args) {
        if (!(commandSender instanceof ProxiedPlayer)) {
            commandSender.sendMessage(TextComponent.fromLegacyText(Messages.PREFIX + " " + Messages.NOT_PLAYER));
        } else {
            ProxiedPlayer sender = (ProxiedPlayer) commandSender;
            if (args.length == 0) {
                commandSender.sendMessage(TextComponent.fromLegacyText(Messages.PREFIX + " " + Messages.NO_TARGET));
                return;
            }
            String recipientName = args[0];

            // If the target is the player sending the message, you may not send a message
            if (recipientName.equalsIgnoreCase(sender.getName())) {
                commandSender.sendMessage(TextComponent.fromLegacyText(Messages.PREFIX + " " + Messages.SELF_MESSAGE));
                return;
            }

            // The name is looked up only among players connected to this proxy, so null means the
            // player is not online anywhere on it.
            ProxiedPlayer recipient = proxy.getPlayer(recipientName);
            if (recipient == null) {
                commandSender.sendMessage(TextComponent.fromLegacyText(Messages.PREFIX + " " + Messages.TARGET_OFFLINE));
                return;
            }
            // Every argument after the name is joined with spaces: ["Steve", "hi", "there"] gives
            // "hi there". A lone name gives an empty range, and an empty message is still sent.
            String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
            BaseComponent[] response = manager.sendMessage(sender, recipient, message);
            // The returned outgoing line goes only to the sender, because the recipient's copy was
            // already delivered inside the manager.
            sender.sendMessage(ChatMessageType.CHAT, response);
        }
    }
}
