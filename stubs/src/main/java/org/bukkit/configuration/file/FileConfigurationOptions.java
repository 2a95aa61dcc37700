// Stand-in for the Bukkit API (org.bukkit.configuration.file.FileConfigurationOptions): only the members FactionsKore calls.
package org.bukkit.configuration.file;

public class FileConfigurationOptions {
    private String header;

    protected FileConfigurationOptions() {
    }

    /** The header written as comment lines at the top of the file, or null. */
    public String header() {
        return header;
    }

    public FileConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }
}
