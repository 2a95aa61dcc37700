package com.fenvalin.kore.integration;

/**
 * Kore integration for OpenSpindle's factions, a fork of FactionsUUID with the same API and events.
 */
public class LockedThreadIntegration extends UUIDIntegration {
}
