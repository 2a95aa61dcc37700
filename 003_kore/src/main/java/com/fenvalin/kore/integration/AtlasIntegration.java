package com.fenvalin.kore.integration;

/**
 * Kore integration for AtlasFactions, a fork of FactionsUUID with the same API and events.
 */
public class AtlasIntegration extends UUIDIntegration {
}
