package com.fr.message;

import java.util.List;

/**
 * The form of a platform message: its id, the locale key of its text, where it leads, and the
 * keys a phone client gets the params under.
 */
public interface MessageTemplate {

    String getId();

    String getLocaleKey();

    String getJumpPath();

    MessageJumpType getJumpType();

    List<String> parseJSONKeys();
}
