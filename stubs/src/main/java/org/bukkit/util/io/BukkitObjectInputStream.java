// Stand-in for the Bukkit API (org.bukkit.util.io.BukkitObjectInputStream): only the members FactionsKore calls.
package org.bukkit.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/** Reads what a {@link BukkitObjectOutputStream} wrote, making the configuration-serializable objects again. */
public class BukkitObjectInputStream extends ObjectInputStream {
    public BukkitObjectInputStream(InputStream in) throws IOException {
        super(in);
        enableResolveObject(true);
    }

    @Override
    protected Object resolveObject(Object obj) throws IOException {
        if (obj instanceof Wrapper)
            try {
                return ((Wrapper) obj).unwrap();
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IOException("Failed to deserialize object", e);
            }
        return super.resolveObject(obj);
    }
}
