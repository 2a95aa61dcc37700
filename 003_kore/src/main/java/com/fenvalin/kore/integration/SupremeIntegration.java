package com.fenvalin.kore.integration;

/**
 * Kore integration for SupremeFactions, a fork of FactionsUUID with the same API and events.
 */
public class SupremeIntegration extends UUIDIntegration {
}
