/*
 * Keeps a collection-valued configuration: unbound, it works on the in-memory default; bound,
 * every change rewrites all of its rows. get rebuilds an ArrayList by decoding the element rows
 * with the element type, in the index order that sortByIndex gives. add and remove read that list,
 * change it and write it all back through set.
 */
package com.fr.config.holder.impl;

import com.fr.config.dao.DaoContext;
import com.fr.config.dao.EntityDao;
import com.fr.config.entity.Base;
import com.fr.config.entity.Entity;
import com.fr.config.holder.Conf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds a collection of plain values: a marker row at the holder's id, and one row per element
 * at "id.index". Without the marker the default collection is returned.
 */
public class ColConf<T extends Collection> extends Conf<T> {

    public ColConf(T value, Class elementType) {
        super(value, elementType);
    }

    @Override
    public T get() {
        EntityDao dao = DaoContext.getEntityDao();
        // A missing marker means nothing was ever stored, so a stored empty collection still reads
        // back empty rather than as the default.
        if (id == null || dao.select(id) == null) {
            return value;
        }
        List result = new ArrayList();
        for (Entity entity : sortByIndex(dao.find(id + "."), id + ".")) {
            result.add(decode(entity.getValue(), valueType));
        }
        return (T) result;
    }

    @Override
    public void set(T value) {
        if (id == null) {
            this.value = value;
            return;
        }
        EntityDao dao = DaoContext.getEntityDao();
        // Old element rows are deleted first so a shorter collection leaves none behind; writing
        // [a] over [a, b, c] deletes id.0 to id.2, then writes id.0.
        dao.deletePrefix(id + ".");
        dao.saveOrUpdate(new Entity(id, ""));
        int i = 0;
        for (Object element : value) {
            dao.saveOrUpdate(new Entity(id + "." + i++, encode(element)));
        }
    }

    public void add(Object element) {
        if (id == null) {
            value.add(element);
        } else {
            List list = new ArrayList(get());
            list.add(element);
            set((T) list);
        }
    }

    public void remove(Object element) {
        if (id == null) {
            value.remove(element);
        } else {
            List list = new ArrayList(get());
            list.remove(element);
            set((T) list);
        }
    }

    /**
     * The rows directly under the prefix (no further '.'), in index order.
     */
    static <B extends Base> List<B> sortByIndex(List<B> rows, final String prefix) {
        List<B> result = new ArrayList<B>();
        for (B row : rows) {
            // Keeps only ids with no '.' after the prefix: with prefix "x.list.", row "x.list.1"
            // stays and "x.list.1.a" is dropped.
            if (row.getId().indexOf('.', prefix.length()) < 0) {
                result.add(row);
            }
        }
        Collections.sort(result, new Comparator<B>() {
            @Override
            public int compare(B a, B b) {
                // Compares the indexes as numbers, so "10" sorts after "9", unlike text order.
                return Integer.compare(Integer.parseInt(a.getId().substring(prefix.length())),
                        Integer.parseInt(b.getId().substring(prefix.length())));
            }
        });
        return result;
    }
}
