// Stand-in for the Paper API: the meta of a player head item.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;

public final class SkullMeta extends ItemMeta {
    private PlayerProfile profile;

    public void setPlayerProfile(PlayerProfile profile) {
        this.profile = profile;
    }
}
