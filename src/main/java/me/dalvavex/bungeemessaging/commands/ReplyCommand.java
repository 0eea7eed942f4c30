/*
 * Handles /reply and its alias r. All arguments are joined into the text, and the shared
 * ConversationManager picks the partner from earlier /message calls. Whatever the manager returns,
 * the outgoing line or an unprefixed error, is shown to the sender.
 */
package me.dalvavex.bungeemessaging.commands;

import me.dalvavex.bungeemessaging.util.ConversationManager;
import me.dalvavex.bungeemessaging.util.Messages;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ReplyCommand extends Command {

    private final ConversationManager manager;

    public ReplyCommand(ConversationManager manager) {
        super("reply", "bungeemessaging.reply", "r");
        this.manager = manager;
    }

    @Override
    public void execute(CommandSender commandSender, String[] args) {
        if (!(commandSender instanceof ProxiedPlayer)) {
            commandSender.sendMessage(TextComponent.fromLegacyText(Messages.PREFIX + " " + Messages.NOT_PLAYER));
        } else {
            ProxiedPlayer sender = (ProxiedPlayer) commandSender;
            // No arguments yields an empty string, which is passed on and sent like any other
            // text.
            String message = String.join(" ", args);
            BaseComponent[] response = manager.replyMessage(sender, message);
            sender.sendMessage(ChatMessageType.CHAT, response);
        }
    }
}
