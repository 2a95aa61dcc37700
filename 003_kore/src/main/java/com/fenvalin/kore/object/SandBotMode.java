package com.fenvalin.kore.object;

import com.fenvalin.kore.util.XMaterial;

/**
 * What a sand bot spawns; players switch through the modes in this order.
 */
public enum SandBotMode {
    SAND("Sand", XMaterial.SAND),
    RED_SAND("Red Sand", XMaterial.RED_SAND),
    GRAVEL("Gravel", XMaterial.GRAVEL);

    private final String modeName;
    private final XMaterial type;

    SandBotMode(String modeName, XMaterial type) {
        this.modeName = modeName;
        this.type = type;
    }

    /**
     * @return the name players see.
     */
    public String getModeName() {
        return modeName;
    }

    /**
     * @return the block the sand bot spawns.
     */
    public XMaterial getType() {
        return type;
    }
}
