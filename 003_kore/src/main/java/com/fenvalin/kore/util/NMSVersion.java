package com.fenvalin.kore.util;

/**
 * Minecraft server versions, oldest first, named like the server's package (v1_19_R3).
 * A name without a revision stands for the first revision of that version.
 */
public enum NMSVersion {
    v1_8, v1_9, v1_12, v1_13, v1_16, v1_17, v1_18, v1_19_R2, v1_19_R3, v1_20, v1_20_R3;

    private static NMSVersion running;

    private final int major;
    private final int revision;

    NMSVersion() {
        String[] parts = name().split("_");
        this.major = Integer.parseInt(parts[1]);
        this.revision = parts.length > 2 ? Integer.parseInt(parts[2].substring(1)) : 1;
    }

    /**
     * Get the version of the running server.
     *
     * @return the newest version that is not newer than the server.
     */
    public static NMSVersion current() {
        if (running == null)
            running = fromString(NMSUtil.version());
        return running;
    }

    /**
     * Get the version for a server package name.
     *
     * @param version the package name, like "v1_19_R3".
     * @return the newest version that is not newer than the given one.
     */
    public static NMSVersion fromString(String version) {
        String[] parts = version.split("_");
        int major = Integer.parseInt(parts[1]);
        int revision = parts.length > 2 ? Integer.parseInt(parts[2].substring(1)) : 1;

        NMSVersion found = values()[0];
        for (NMSVersion nmsVersion : values())
            if (nmsVersion.major < major || nmsVersion.major == major && nmsVersion.revision <= revision)
                found = nmsVersion;
        return found;
    }

    /**
     * Get the minor Minecraft version, 19 for 1.19.
     *
     * @return the version number after "1.".
     */
    public int getMajor() {
        return major;
    }

    public boolean majorEquals(NMSVersion other) {
        return major == other.major;
    }

    public boolean isAtOrAfter(NMSVersion other) {
        return compareTo(other) >= 0;
    }

    public boolean isAtOrBefore(NMSVersion other) {
        return compareTo(other) <= 0;
    }
}
