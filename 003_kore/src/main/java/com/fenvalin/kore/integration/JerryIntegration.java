package com.fenvalin.kore.integration;

/**
 * Kore integration for Barney's FactionsUUID, a fork of FactionsUUID with the same API and events.
 */
public class JerryIntegration extends UUIDIntegration {
}
