package com.fr.config.entity;

import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Id;
import com.fr.third.javax.persistence.MappedSuperclass;

import java.io.Serializable;

/**
 * A row of the configuration store. The id is "namespace.name[.name...]"; its first segment is
 * the configuration's namespace, the table a row belongs to.
 */
@MappedSuperclass
public abstract class Base implements Serializable {

    @Id
    @Column(name = "id", length = 255)
    private String id;

    protected Base() {
    }

    protected Base(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
