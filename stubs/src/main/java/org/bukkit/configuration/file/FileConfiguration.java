// Stand-in for the Bukkit API's FileConfiguration: a configuration that is saved to a file, with
// the defaults bundled in a plug-in.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {

    private ConfigurationSection defaults;

    public void setDefaults(ConfigurationSection defaults) {
        this.defaults = defaults;
    }

    public Options options() {
        return new Options();
    }

    public class Options {

        /**
         * With true, the keys that the configuration lacks are copied from its defaults at once.
         */
        public Options copyDefaults(boolean value) {
            if (value && defaults != null) {
                copyMissing(defaults);
            }
            return this;
        }
    }

    public void save(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString());
    }

    public abstract String saveToString();
}
