/*
 * Maps configuration values kept as XML text to the table fine_conf_xmlentity, keyed by the
 * inherited id.
 */
package com.fr.config.entity;

import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Lob;
import com.fr.third.javax.persistence.Table;
import com.fr.third.org.hibernate.annotations.Cache;
import com.fr.third.org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A configuration value kept as XML text.
 */
@Entity
@Table(name = "fine_conf_xmlentity")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class XmlEntity extends Base {

    /**
     * Stored as a large object in column conf_value, like Entity's value.
     */
    @Lob
    @Column(name = "conf_value")
    private String value;

    protected XmlEntity() {
    }
}
