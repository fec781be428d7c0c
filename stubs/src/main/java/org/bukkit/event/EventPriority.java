// Stand-in for the Paper API: handlers run in this order.
package org.bukkit.event;

/**
 * Paper also has LOWEST, LOW, HIGH and MONITOR.
 */
public enum EventPriority {
    NORMAL, HIGHEST
}
