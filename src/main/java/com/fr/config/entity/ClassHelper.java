package com.fr.config.entity;

import com.fr.third.javax.persistence.Column;
import com.fr.third.javax.persistence.Entity;
import com.fr.third.javax.persistence.Table;
import com.fr.third.org.hibernate.annotations.Cache;
import com.fr.third.org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The class of the object held at an id, so that it can be built again when read.
 */
@Entity
@Table(name = "fine_conf_classname")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
public class ClassHelper extends Base {

    @Column(name = "classname", length = 1000)
    private String className;

    protected ClassHelper() {
    }

    public ClassHelper(String id, String className) {
        super(id);
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
