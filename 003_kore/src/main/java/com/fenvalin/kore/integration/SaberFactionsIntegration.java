package com.fenvalin.kore.integration;

/**
 * Kore integration for SaberFactions, a fork of FactionsUUID with the same events that maps each Kore role
 * itself, as StellarFactions does.
 */
public class SaberFactionsIntegration extends StellarIntegration {
}
