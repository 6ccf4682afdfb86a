package com.fr.io.filter;

import com.fr.stable.Filter;

import java.io.Serializable;

/**
 * Accepts the names of files worth watching: hidden files, editor swap and backup files and
 * temporary files are left out. It travels with the architecture that holds it.
 */
public class IgnoredFileFilter implements Filter<String>, Serializable {

    @Override
    public boolean accept(String name) {
        return !(name.startsWith(".")
                || name.endsWith("~")
                || name.endsWith(".swp")
                || name.endsWith(".tmp")
                || name.endsWith(".bak"));
    }
}
