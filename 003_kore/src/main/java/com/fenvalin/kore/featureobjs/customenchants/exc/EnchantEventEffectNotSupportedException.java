package com.fenvalin.kore.featureobjs.customenchants.exc;

/**
 * Thrown when a configured enchant effect does not work on the configured event.
 */
public class EnchantEventEffectNotSupportedException extends RuntimeException {
    public EnchantEventEffectNotSupportedException(String message) {
        super(message);
    }
}
