/*
 * Initializer of VaultPlugin's preferences, read through VaultPlugin.loadPrefs. The number
 * names which of the plugin's lazy values it is; the vault preferences, 2, are the only one.
 */
package unnamed;

import android.content.SharedPreferences;

import com.alrelia.vault.VaultPlugin;

import java.util.function.Supplier;

public final class PrefsInit implements Supplier<SharedPreferences> {
    private final VaultPlugin plugin;

    public PrefsInit(int id, VaultPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public SharedPreferences get() {
        return VaultPlugin.loadPrefs(plugin);
    }
}
