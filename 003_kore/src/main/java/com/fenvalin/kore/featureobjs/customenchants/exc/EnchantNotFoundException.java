package com.fenvalin.kore.featureobjs.customenchants.exc;

/**
 * Thrown when a configured enchant effect does not exist for the configured event.
 */
public class EnchantNotFoundException extends EnchantEventEffectNotSupportedException {
    public EnchantNotFoundException(String message) {
        super(message);
    }
}
