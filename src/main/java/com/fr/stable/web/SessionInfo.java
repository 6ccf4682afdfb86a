package com.fr.stable.web;

/**
 * Facts of a session that a formula can read by name.
 */
public enum SessionInfo {
    STARTTIME, REMOTEADDRESS, RELATIVE_PATH, WEBTITLE
}
