// Stand-in for the Paper server API, written from ServerConnect's own calls; see README.
package org.bukkit.command;

import java.util.List;

public final class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, List<String> aliases) { super(name, aliases); }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor.onCommand(sender, this, label, args);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // No completer gives nothing here; Bukkit tries the executor, then player names.
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
