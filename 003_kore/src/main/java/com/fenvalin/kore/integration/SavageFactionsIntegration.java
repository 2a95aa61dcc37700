package com.fenvalin.kore.integration;

/**
 * Kore integration for SavageFactions, a fork of FactionsUUID with the same API and events.
 */
public class SavageFactionsIntegration extends UUIDIntegration {
}
