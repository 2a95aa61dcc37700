// Stand-in for the WildStacker API (com.bgsoftware.wildstacker.api.WildStackerAPI): only the members FactionsKore calls.
package com.bgsoftware.wildstacker.api;

public class WildStackerAPI {
    private static final WildStacker WILD_STACKER = new WildStacker();

    public static WildStacker getWildStacker() {
        return WILD_STACKER;
    }
}
