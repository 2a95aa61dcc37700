/*
 * Marks a faction type as a KFaction and adds no members.
 */
package com.fenvalin.kore.integration;

public interface MKFaction extends KFaction {}
