package com.fenvalin.v1_17.struct;

import com.fenvalin.nms.struct.NMSMessage;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;

public class Message extends NMSMessage {
    /**
     * Create a message, with optional hover text given
     *
     * @param baseMessage  The message to send
     * @param hoverMessage The size of this list will determine if hover text is sent
     */
    public Message(String baseMessage, List<String> hoverMessage) {
        super(baseMessage, hoverMessage);
    }

    @Override
    public void send(Player player) {
        Component parent = LegacyComponentSerializer.legacySection().deserialize(getBaseMessage());

        if(!getHoverMessage().isEmpty()) {
            Component loreComponent = Component.empty();

            List<String> hoverMessage = getHoverMessage();
            for(int i = 0; i < hoverMessage.size(); i++) {
                loreComponent = loreComponent.append(LegacyComponentSerializer.legacySection().deserialize(hoverMessage.get(i)));

                if(i + 1 != hoverMessage.size()) {
                    loreComponent = loreComponent.append(Component.newline());
                }
            }

            parent = parent.hoverEvent(HoverEvent.showText(loreComponent));
        }

        player.sendMessage(parent);
    }
}
