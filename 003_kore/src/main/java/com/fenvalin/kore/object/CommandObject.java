package com.fenvalin.kore.object;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

/**
 * A command that is put on cooldown or blocked by the command cooldown feature.
 * Arguments may be the wildcards (*), (**) and (***).
 */
public class CommandObject {
    private final String base;
    private final List<String> args;
    private final Collection<String> aliases;
    private final Integer cooldown;
    private final boolean handleAliases;
    private final boolean ignoreIfInCombat;
    private final boolean justBlock;

    public CommandObject(String base, List<String> args, Collection<String> aliases, Integer cooldown,
                         boolean handleAliases, boolean ignoreIfInCombat, boolean justBlock) {
        this.base = base;
        this.args = args;
        this.aliases = aliases;
        this.cooldown = cooldown;
        this.handleAliases = handleAliases;
        this.ignoreIfInCombat = ignoreIfInCombat;
        this.justBlock = justBlock;
    }

    public String getBase() {
        return base;
    }

    public List<String> getArgs() {
        return args;
    }

    public Collection<String> getAliases() {
        return aliases;
    }

    public Integer getCooldown() {
        return cooldown;
    }

    public boolean willHandleAliases() {
        return handleAliases;
    }

    public boolean willIgnoreIfInCombat() {
        return ignoreIfInCombat;
    }

    public boolean willJustBlock() {
        return justBlock;
    }

    /**
     * Two command objects are the same command when their name, arguments and flags match
     * (the values a cached cooldown is saved with).
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CommandObject)) return false;
        CommandObject that = (CommandObject) o;
        return handleAliases == that.handleAliases && ignoreIfInCombat == that.ignoreIfInCombat
                && base.equals(that.base) && args.equals(that.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(base, args, handleAliases, ignoreIfInCombat);
    }
}
