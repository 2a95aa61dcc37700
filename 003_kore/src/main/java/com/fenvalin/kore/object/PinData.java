/*
 * Records one player's PIN state: the player's UUID, a count of wrong entries, a blocked flag and
 * the PIN string. The UUID and PIN are set only in the constructor, while wrongAttempts and the
 * blocked flag have setters. Any lockout rule therefore belongs to callers that read and update
 * these fields. equals and hashCode use all four fields, reading their boolean results from a
 * static constants table.
 */
package com.fenvalin.kore.object;

import java.util.Objects;
import java.util.UUID;

public class PinData {

    private UUID uuid;
    /**
     * No bound is enforced here; the setter accepts any int, including negatives.
     */
    private int wrongAttempts;
    private boolean isBlocked;
    private String pin;
    private static int[] constants;

    public PinData(final UUID uuid, final int wrongAttempts, final boolean isBlocked, final String pin) {
        this.uuid = uuid;
        this.wrongAttempts = wrongAttempts;
        this.isBlocked = isBlocked;
        this.pin = pin;
    }

    public boolean isBlocked() {
        return this.isBlocked;
    }

    public String getPin() {
        return this.pin;
    }

    public UUID getUuid() {
        return this.uuid;
    }

    public int getWrongAttempts() {
        return this.wrongAttempts;
    }


    /**
     * Independent of wrongAttempts: changing one never updates the other.
     */
    public void setBlocked(final boolean blocked) {
        this.isBlocked = blocked;
    }

    public void setWrongAttempts(final int wrongAttempts) {
        this.wrongAttempts = wrongAttempts;
    }

    /**
     * Identical references short-circuit. Otherwise a null argument or a different runtime class
     * is rejected before the cast, so the cast cannot fail.
     */
    @Override
    public boolean equals(final Object o) {
        if (isSameRef(this, o)) {
            return PinData.constants[0] != 0;
        }
        if (isNull(o) || isNotSameRef(this.getClass(), o.getClass())) {
            return PinData.constants[1] != 0;
        }
        final PinData pinData = (PinData)o;
        return (intEquals(this.wrongAttempts, pinData.wrongAttempts) && intEquals(this.isBlocked ? 1 : 0, pinData.isBlocked ? 1 : 0) && !isZero(Objects.equals(this.uuid, pinData.uuid) ? 1 : 0) && !isZero(Objects.equals(this.pin, pinData.pin) ? 1 : 0)) ? (PinData.constants[0] != 0) : (PinData.constants[1] != 0);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal objects get equal hashes.
        return Objects.hash(new Object[] { this.uuid, this.wrongAttempts, this.isBlocked, this.pin });
    }

    static {
        initConstants();
    }

    /**
     * Called from the static block before any equals call can read the table.
     */
    private static void initConstants() {
        constants = new int[5];
        constants[0] = " ".length();
        constants[1] = (0xC8 ^ 0x98) & ~(0x48 ^ 0x18);
        constants[2] = 0x66 ^ 0x62;
        constants[3] = "  ".length();
        constants[4] = "   ".length();
    }

    private static boolean intEquals(final int n, final int n2) {
        return n == n2;
    }

    private static boolean isNotSameRef(final Object o, final Object o2) {
        return o != o2;
    }

    private static boolean isSameRef(final Object o, final Object o2) {
        return o == o2;
    }

    private static boolean isNull(final Object o) {
        return o == null;
    }

    private static boolean isZero(final int n) {
        return n == 0;
    }
}
