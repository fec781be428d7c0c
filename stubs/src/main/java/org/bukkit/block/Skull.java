// Stand-in for the Paper API: the tile state of a player head.
package org.bukkit.block;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.persistence.PersistentDataContainer;

public final class Skull extends TileState {
    private PlayerProfile profile;

    Skull(Block block, PersistentDataContainer data) {
        super(block, data);
    }

    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = profile;
    }
}
