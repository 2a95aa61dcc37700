package com.fenvalin.kore.integration;

import com.fenvalin.kore.object.TranslatedRole;
import com.massivecraft.factions.struct.Role;

/**
 * Kore integration for SaberFactions, a fork of FactionsUUID with the same events that maps each Kore role itself.
 */
public class SaberFactionsIntegration extends UUIDIntegration {

    @Override
    protected Role toRole(TranslatedRole role) {
        switch (role) {
            case RECRUIT:
                return Role.RECRUIT;
            case NORMAL:
                return Role.NORMAL;
            case MODERATOR:
                return Role.MODERATOR;
            case COLEADER:
                return Role.COLEADER;
            case ADMIN:
            default:
                return Role.ADMIN;
        }
    }
}
