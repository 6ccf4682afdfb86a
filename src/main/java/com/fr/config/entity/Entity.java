/*
 * Maps a configuration value stored as text to the table fine_conf_entity, keyed by the inherited
 * id.
 */
package com.fr.config.entity;

import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Lob;
import com.fr.third.javax.persistence.Table;
import com.fr.third.org.hibernate.annotations.Cache;
import com.fr.third.org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A plain configuration value in text form.
 */
@com.fr.third.javax.persistence.Entity
@Table(name = "fine_conf_entity")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class Entity extends Base {

    /**
     * As a large object, the text may exceed an ordinary column's length.
     */
    @Lob
    @Column(name = "conf_value")
    private String value;

    /**
     * No-argument constructor for the persistence library, which builds rows when reading.
     */
    protected Entity() {
    }

    public Entity(String id, String value) {
        super(id);
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
