package com.fr.restriction;

/**
 * Scenes that can have a temporary restriction dealer registered in Restrictions. The repository
 * defines no scene yet.
 */
public enum TempRestrictionScene {
}
