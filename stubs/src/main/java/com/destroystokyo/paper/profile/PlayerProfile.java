// Stand-in for the Paper API: the profile (skin owner) of a player.
package com.destroystokyo.paper.profile;

import java.util.UUID;

public record PlayerProfile(UUID id, String name) {
}
