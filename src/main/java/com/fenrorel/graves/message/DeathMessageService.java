/*
 * Replaces a death message with one picked at random from the configured list, swapping in the
 * player's name for %player% and parsing the result as MiniMessage.
 */
package com.fenrorel.graves.message;

import com.fenrorel.graves.config.GraveSettings;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.event.entity.PlayerDeathEvent;

public final class DeathMessageService {
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    private final boolean enabled;
    private final List<String> messages;

    public DeathMessageService(GraveSettings settings) {
        this.enabled = settings.deathMessagesEnabled();
        this.messages = settings.deathMessages();
    }

    /**
     * Settings are captured once in the constructor. With three messages, nextInt(3) picks index
     * 0, 1 or 2.
     */
    public void apply(PlayerDeathEvent event) {
        if (!enabled || messages.isEmpty()) return;
        String selected = messages.get(ThreadLocalRandom.current().nextInt(messages.size()));
        String rendered = selected.replace("%player%", event.getPlayer().getName());
        event.deathMessage(miniMessage.deserialize(rendered));
    }
}
