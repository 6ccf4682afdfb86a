package com.fr.io.filter;

import com.fr.stable.Filter;

/**
 * Accepts the names of files worth watching: hidden files, editor swap and backup files and
 * temporary files are left out.
 */
public class IgnoredFileFilter implements Filter<String> {

    @Override
    public boolean accept(String name) {
        return !(name.startsWith(".")
                || name.endsWith("~")
                || name.endsWith(".swp")
                || name.endsWith(".tmp")
                || name.endsWith(".bak"));
    }
}
