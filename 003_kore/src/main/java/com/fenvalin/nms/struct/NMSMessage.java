package com.fenvalin.nms.struct;

import java.util.List;

import org.bukkit.entity.Player;

/**
 * A chat message with lines shown when it is hovered over.
 */
public abstract class NMSMessage {
    private final String baseMessage;
    private final List<String> hoverMessage;

    protected NMSMessage(String baseMessage, List<String> hoverMessage) {
        this.baseMessage = baseMessage;
        this.hoverMessage = hoverMessage;
    }

    /**
     * Get the message shown in chat.
     *
     * @return the message.
     */
    public String getBaseMessage() {
        return baseMessage;
    }

    /**
     * Get the lines shown on hover.
     *
     * @return the lines, empty for none.
     */
    public List<String> getHoverMessage() {
        return hoverMessage;
    }

    /**
     * Send the message to a player.
     *
     * @param player the player.
     */
    public abstract void send(Player player);
}
