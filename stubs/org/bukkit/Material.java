// Stand-in for the Paper server API, written from ServerConnect's own calls; see README.
package org.bukkit;

public enum Material {
    AIR, ARROW, BEACON, BOOK, COMPASS, ENCHANTED_BOOK, ENDER_EYE, GRAY_DYE, IRON_BARS, LIME_DYE, NETHER_STAR, PAPER,
    REDSTONE_TORCH, SKELETON_SKULL, TRIPWIRE_HOOK, WHITE_BANNER, WRITABLE_BOOK, YELLOW_BANNER
}
