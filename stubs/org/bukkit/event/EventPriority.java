// Stand-in for the Paper server API, written from ServerConnect's own calls; see README.
package org.bukkit.event;

/** Handlers run in this order, LOWEST first. */
public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
