// Stand-in for the RoseStacker API (dev.rosewood.rosestacker.RoseStacker): only the members FactionsKore calls.
package dev.rosewood.rosestacker;

import dev.rosewood.rosestacker.manager.StackManager;

public class RoseStacker {
    private static final RoseStacker INSTANCE = new RoseStacker();

    private final StackManager stackManager = new StackManager();

    public static RoseStacker getInstance() {
        return INSTANCE;
    }

    public <T> T getManager(Class<T> managerClass) {
        return managerClass.cast(stackManager);
    }
}
