/*
 * Remembers who messaged whom and formats and delivers private messages. The bimap maps each
 * sender's UUID to the recipient of their latest /message. sendMessage records that pair, and
 * replyMessage looks the partner up in either direction. Both then go through dispatchMessage,
 * which delivers the incoming line to the recipient and returns the outgoing line for the caller
 * to show the sender.
 */
package me.dalvavex.bungeemessaging.util;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.Maps;

import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class ConversationManager {

    // Players' commands run on their own connection threads, so the map is synchronised.
    private final BiMap<UUID, UUID> conversations = Maps.synchronizedBiMap(HashBiMap.create());
    private final ProxyServer proxy = ProxyServer.getInstance();

    public ConversationManager() {}

    public BaseComponent[] sendMessage(ProxiedPlayer sender, ProxiedPlayer recipient, String message) {
        // Keys and values are both unique. If A messages C and then B messages C, only B→C
        // remains. If B then messages D, B→C becomes B→D.
        UUID senderID = sender.getUniqueId();
        UUID recipientID = recipient.getUniqueId();
        // A recipient may only be bound to one sender, so replace any earlier sender
        this.conversations.forcePut(senderID, recipientID);

        return dispatchMessage(sender, recipient, message);
    }

    public BaseComponent[] replyMessage(ProxiedPlayer sender, String message) {
        UUID senderID = sender.getUniqueId();
        // The player who last messaged this sender is tried first, then the player this sender
        // last messaged. If A messaged B, B's reply goes to A, and A's own reply also goes to B.
        UUID recipientID = this.conversations.inverse().get(senderID);
        if (recipientID == null)
            recipientID = this.conversations.get(senderID);
        if (recipientID == null)
            return TextComponent.fromLegacyText(Messages.NO_REPLY_TO.toString());
        // The partner is found by UUID, so a player who has logged off gives null.
        ProxiedPlayer recipient = proxy.getPlayer(recipientID);
        if (recipient == null)
            return TextComponent.fromLegacyText(Messages.TARGET_OFFLINE.toString());

        return dispatchMessage(sender, recipient, message);
    }

    private BaseComponent[] dispatchMessage(ProxiedPlayer sender, ProxiedPlayer recipient, String message) {
        String sendFormat = Messages.SEND_FORMAT.toString();
        String receiveFormat = Messages.RECEIVE_FORMAT.toString();

        String senderServer = sender.getServer().getInfo().getName().toUpperCase();
        String recipientServer = recipient.getServer().getInfo().getName().toUpperCase();
        String senderName = sender.getName();
        String recipientName = recipient.getName();

        // Each side sees the other player's server and name. With "[%server] -> %player: %msg",
        // Steve on lobby and "hi", the sender gets "[LOBBY] -> Steve: hi". Because %msg is
        // replaced last, placeholders typed inside a message stay literal.
        BaseComponent[] sentComponent = TextComponent.fromLegacyText(sendFormat
                .replace("%server", recipientServer)
                .replace("%player", recipientName)
                .replace("%msg", message));
        BaseComponent[] receivedComponent = TextComponent.fromLegacyText(receiveFormat
                .replace("%server", senderServer)
                .replace("%player", senderName)
                .replace("%msg", message));

        // Only the recipient is messaged here, and the sender's copy is returned to the command.
        recipient.sendMessage(ChatMessageType.CHAT, receivedComponent);

        return sentComponent;
    }
}
