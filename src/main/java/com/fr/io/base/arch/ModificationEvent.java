package com.fr.io.base.arch;

import com.fr.event.BaseEvent;
import com.fr.event.Event;

/**
 * Fired when a resource file was created, changed or deleted behind the program's back. The path
 * of the element is relative to the work root; created and updated ones carry the new content.
 */
public class ModificationEvent {

    public static final Event<DiffElement> CREATED = new BaseEvent<DiffElement>();

    public static final Event<DiffElement> UPDATED = new BaseEvent<DiffElement>();

    public static final Event<DiffElement> DELETED = new BaseEvent<DiffElement>();
}
