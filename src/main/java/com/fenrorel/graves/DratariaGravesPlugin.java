/*
 * Starts the graves plugin in a fixed order. It checks the config version, parses the settings and
 * loads the saved grave records. Only after those succeed does it build the marker helpers, the
 * manager, the event listener and the two commands. At the first failed check it disables itself
 * and returns, so later parts are never built on a rejected config or unreadable records. The same
 * GraveKeys and GraveMarkerIdentity objects go to both the marker placer and the listener. The
 * manager is given the loaded records before its startup marker audit and its start call. An
 * optional placeholder bridge starts last, and onDisable runs its shutdown hook before shutting
 * the manager down.
 */
package com.fenrorel.graves;

import com.fenrorel.graves.command.GraveAdminCommand;
import com.fenrorel.graves.command.GraveCommand;
import com.fenrorel.graves.config.GraveSettings;
import com.fenrorel.graves.grave.GraveKeys;
import com.fenrorel.graves.grave.GraveMarkerIdentity;
import com.fenrorel.graves.grave.GraveMarkerPlacer;
import com.fenrorel.graves.grave.GraveRecord;
import com.fenrorel.graves.grave.GravesManager;
import com.fenrorel.graves.listener.GraveListener;
import com.fenrorel.graves.message.DeathMessageService;
import com.fenrorel.graves.persistence.GravePersistenceException;
import com.fenrorel.graves.persistence.GraveRepository;
import com.fenrorel.graves.placeholder.OptionalPlaceholderIntegration;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class DratariaGravesPlugin extends JavaPlugin {

    private GraveSettings settings;
    private GraveRepository repository;

    /**
     * Starts as a no-op so onDisable can call run() every time, even when onEnable returned before
     * the placeholder integration was started.
     */
    private Runnable placeholderShutdown = () -> {
    };

    /**
     * Stays null if enabling stops before the manager is built, which is why onDisable checks it
     * before calling shutdown().
     */
    private GravesManager gravesManager;
    /**
     * Only a config whose config-version equals this value is accepted. A missing key reads as 0
     * and is rejected, like any other mismatch.
     */
    private static final int SUPPORTED_CONFIG_VERSION = 1;

    @Override
    public void onEnable() {

        // Writes the bundled config only when none exists yet, so the version check below reads
        // either the server's own file or the default.
        saveDefaultConfig();

        int configVersion = getConfig()
                .getInt("config-version", 0);

        if (configVersion
                != SUPPORTED_CONFIG_VERSION) {

            getLogger().severe(
                    "Unsupported config-version "
                            + configVersion
                            + "; expected "
                            + SUPPORTED_CONFIG_VERSION
                            + ". DratariaGraves will remain "
                            + "disabled rather than guess at "
                            + "configuration."
            );

            // The return after each disablePlugin call matters: without it, enabling would go on
            // building components after the plugin was turned off.
            getServer().getPluginManager()
                    .disablePlugin(this);

            return;
        }

        try {

            // Invalid values are reported as IllegalArgumentException, which is caught here and
            // turned into a logged message and a disable.
            settings = GraveSettings
                    .load(getConfig());

        } catch (
                IllegalArgumentException exception
        ) {

            getLogger().severe(
                    "Invalid DratariaGraves "
                            + "configuration: "
                            + exception.getMessage()
            );

            getServer().getPluginManager()
                    .disablePlugin(this);

            return;
        }

        // Grave records are kept in data/graves.yml under the plugin's data folder.
        repository = new GraveRepository(
                getDataFolder()
                        .toPath()
                        .resolve("data")
                        .resolve("graves.yml")
        );

        List<GraveRecord> startupRecords;

        try {

            // If loading fails, the plugin disables itself rather than starting with an empty
            // record list.
            startupRecords =
                    repository.load();

        } catch (
                GravePersistenceException exception
        ) {

            getLogger().log(
                    Level.SEVERE,
                    "DratariaGraves could not establish "
                            + "trustworthy grave ownership data. "
                            + "The plugin is disabling to protect "
                            + "player items.",
                    exception
            );

            getServer().getPluginManager()
                    .disablePlugin(this);

            return;
        }

        // One GraveKeys instance is shared by the marker identity and the placer, so both work
        // from the same key objects.
        GraveKeys graveKeys =
                new GraveKeys(this);

        GraveMarkerIdentity markerIdentity =
                new GraveMarkerIdentity(
                        graveKeys
                );

        GraveMarkerPlacer markerPlacer =
                new GraveMarkerPlacer(
                        this,
                        settings,
                        graveKeys,
                        markerIdentity
                );

        gravesManager =
                new GravesManager(
                        this,
                        settings,
                        repository,
                        markerPlacer,
                        markerIdentity,
                        startupRecords
                );

        // The reconciliation runs once, before start(). Its counts are only logged here, and no
        // warning is written when issues() is zero.
        GravesManager.StartupReconciliation reconciliation =
                gravesManager
                        .reconcileStartupMarkers();

        if (reconciliation.issues()
                > 0) {

            getLogger().warning(
                    "Startup grave audit retained "
                            + reconciliation.issues()
                            + " record(s) requiring attention. "
                            + "missing/mismatched="
                            + reconciliation
                            .missingOrMismatched()
                            + ", unavailable-world="
                            + reconciliation
                            .unavailableWorld()
                            + ", legacy-untagged="
                            + reconciliation
                            .legacyUntagged()
                            + ", no-physical-marker="
                            + reconciliation
                            .noPhysicalMarker()
                            + ". Unloaded chunks were "
                            + "not force-loaded."
            );
        }

        // start() runs after the startup audit and before the listener and commands are
        // registered.
        gravesManager.start();

        DeathMessageService deathMessageService =
                new DeathMessageService(settings);

        getServer().getPluginManager()
                .registerEvents(

                        new GraveListener(
                                settings,
                                gravesManager,
                                markerIdentity,
                                markerPlacer,
                                deathMessageService
                        ),

                        this
                );

        // getCommand returns null when plugin.yml does not declare the command. That case throws
        // instead of disabling cleanly; the listener is already registered by then.
        PluginCommand command =
                getCommand("grave");

        if (command == null) {

            throw new IllegalStateException(
                    "plugin.yml is missing the required /grave command."
            );
        }

        // One instance serves as both executor and tab completer, so command handling and
        // completion share the same manager reference.
        GraveCommand graveCommand =
                new GraveCommand(
                        gravesManager
                );

        command.setExecutor(graveCommand);

        command.setTabCompleter(graveCommand);

        PluginCommand adminCommand =
                getCommand("graveadmin");

        if (adminCommand == null) {

            throw new IllegalStateException(
                    "plugin.yml is missing the required /graveadmin command."
            );
        }

        // As with /grave, a single object handles both execution and tab completion for
        // /graveadmin.
        GraveAdminCommand adminExecutor =
                new GraveAdminCommand(
                        gravesManager
                );

        adminCommand.setExecutor(
                adminExecutor
        );

        adminCommand.setTabCompleter(
                adminExecutor
        );

        getLogger().info(
                "DratariaGraves Free loaded "
                        + gravesManager.activeRecordCount()
                        + " active persisted grave record(s)."
        );

        // The returned Runnable replaces the no-op and is what onDisable runs. The three keys in
        // the set are exactly the keys that placeholderValues fills.
        placeholderShutdown =
                OptionalPlaceholderIntegration.start(
                        this,
                        this::placeholderValues,
                        "dratariagraves",
                        Set.of(
                                "active",
                                "latest_world",
                                "latest_expiry_seconds"
                        )
                );
    }

    @Override
    public void onDisable() {

        // Reset to a no-op right after running, so a second disable does not run the shutdown hook
        // again.
        placeholderShutdown.run();

        placeholderShutdown = () -> {
        };

        // The null check covers an enable that aborted before the manager was created.
        if (gravesManager != null) {

            gravesManager.shutdown();
        }
    }

    /**
     * Returns null if onEnable stopped before the settings were loaded.
     */
    public GraveSettings settings() {

        return settings;
    }

    /**
     * Returns null if onEnable stopped before the manager was constructed.
     */
    public GravesManager gravesManager() {

        return gravesManager;
    }


    /**
     * Builds the values for the three placeholder keys; a null player gives an empty map. The
     * active count drops graves whose positive expiry time has already passed. latest_world and
     * latest_expiry_seconds both come from the first element of the filtered list, and both are
     * empty strings when the list is empty. latest_expiry_seconds is also empty when that grave
     * never expires.
     */
    private Map<String, String> placeholderValues(
            Player player
    ) {

        Map<String, String> values =
                new HashMap<>();

        if (player == null) {

            return values;
        }

        // A single timestamp is used for both the filter and the seconds calculation, so every
        // grave that remains has expiresAt either <= 0 or greater than now.
        long now =
                System.currentTimeMillis();

        // A non-positive expiry means the grave never expires.
        List<GraveRecord> activeGraves =
                gravesManager
                        .getActiveGraves(
                                player.getUniqueId()
                        )
                        .stream()
                        .filter(g ->
                                g.getExpiresAt()
                                        <= 0L
                                        || g.getExpiresAt()
                                        > now
                        )
                        .toList();

        values.put(
                "active",
                Integer.toString(
                        activeGraves.size()
                )
        );

        values.put(
                "latest_world",
                activeGraves.isEmpty()
                        ? ""
                        : activeGraves
                        .getFirst()
                        .getWorld()
        );

        // Whole seconds left, rounded down by integer division. For example, expiresAt - now =
        // 90,500 ms gives "90", and 999 ms gives "0". The Math.max call only clamps the result at
        // zero.
        values.put(
                "latest_expiry_seconds",

                activeGraves.isEmpty()
                        || activeGraves
                        .getFirst()
                        .getExpiresAt()
                        <= 0L

                        ? ""

                        : Long.toString(

                        Math.max(
                                0L,

                                (
                                        activeGraves
                                                .getFirst()
                                                .getExpiresAt()
                                                - now
                                )
                                        / 1000L
                        )
                )
        );

        return values;
    }
}
