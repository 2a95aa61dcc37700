package com.fenvalin.nms.item;

import com.fenvalin.nms.NMSObject;

/**
 * An item stack of the server.
 */
public interface NMSItemStack extends NMSObject {
    /**
     * Get the name of the item in the server's language.
     *
     * @return the name.
     */
    String getLocaleName();
}
