// Stand-in for the Paper server API, written from ServerConnect's own calls; see README.
package org.bukkit.advancement;

import io.papermc.paper.advancement.AdvancementDisplay;

public interface Advancement {
    /** Null for an advancement that is never shown, such as a recipe. */
    AdvancementDisplay getDisplay();
}
