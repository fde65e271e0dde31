// Stand-in for the Paper server API, written from ServerConnect's own calls; see README.
package io.papermc.paper.advancement;

import net.kyori.adventure.text.Component;

public interface AdvancementDisplay {
    Component title();
}
