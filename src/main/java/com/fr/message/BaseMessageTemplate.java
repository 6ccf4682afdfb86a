/*
 * Keeps every template in a static map keyed by id, and the constructor registers each new
 * instance there, so constructing a template is enough for match to find it. A later template with
 * the same id replaces the earlier one.
 */
package com.fr.message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A message template known by its id: each one made is registered under its id.
 */
public class BaseMessageTemplate implements MessageTemplate {

    /**
     * The map is shared by all instances and can be used from many threads at once. Nothing in
     * this class ever removes an entry.
     */
    private static final Map<String, MessageTemplate> TEMPLATES = new ConcurrentHashMap<String, MessageTemplate>();

    private final String id;
    private final String localeKey;
    private final MessageJumpType jumpType;
    private final String jumpPath;
    private List<String> jsonKeys = new ArrayList<String>();

    public BaseMessageTemplate(String id, String localeKey, MessageJumpType jumpType, String jumpPath) {
        this.id = id;
        this.localeKey = localeKey;
        this.jumpType = jumpType;
        this.jumpPath = jumpPath;
        TEMPLATES.put(id, this);
    }

    /**
     * Null when no template has that id.
     */
    public static MessageTemplate match(String id) {
        return TEMPLATES.get(id);
    }

    /**
     * Keeps the caller's list itself, so later changes the caller makes to that list are seen by
     * parseJSONKeys.
     */
    public void setJSONKeys(List<String> jsonKeys) {
        this.jsonKeys = jsonKeys;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getLocaleKey() {
        return localeKey;
    }

    @Override
    public String getJumpPath() {
        return jumpPath;
    }

    @Override
    public MessageJumpType getJumpType() {
        return jumpType;
    }

    @Override
    public List<String> parseJSONKeys() {
        // Returns a fresh copy on each call, so a caller that edits the result does not change the
        // template's keys.
        return new ArrayList<String>(jsonKeys);
    }
}
