// Stand-in for the Bukkit API (org.bukkit.util.io.BukkitObjectOutputStream): only the members FactionsKore calls.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;

import org.bukkit.configuration.serialization.ConfigurationSerializable;

/** Writes configuration-serializable objects (item stacks) as the maps of their values. */
public class BukkitObjectOutputStream extends ObjectOutputStream {
    public BukkitObjectOutputStream(OutputStream out) throws IOException {
        super(out);
        enableReplaceObject(true);
    }

    @Override
    protected Object replaceObject(Object obj) throws IOException {
        if (!(obj instanceof Serializable) && obj instanceof ConfigurationSerializable)
            return Wrapper.newWrapper((ConfigurationSerializable) obj);
        return super.replaceObject(obj);
    }
}
