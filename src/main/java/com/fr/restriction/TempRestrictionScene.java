package com.fr.restriction;

/**
 * Scenes that can have a temporary restriction dealer registered in Restrictions.
 */
public enum TempRestrictionScene {
    /**
     * Scripts calling formula functions marked with RestrictScript.
     */
    SCRIPT
}
