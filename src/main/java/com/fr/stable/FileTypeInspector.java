package com.fr.stable;

/**
 * How uploaded files are checked by their type; stored as its number.
 */
public enum FileTypeInspector {

    /**
     * Only files of the allowed types pass.
     */
    WHITE_LIST(0);

    private final int type;

    FileTypeInspector(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    /**
     * The inspector of that number; an unknown number gives the default, the white list.
     */
    public static FileTypeInspector parse(int type) {
        for (FileTypeInspector inspector : values()) {
            if (inspector.type == type) {
                return inspector;
            }
        }
        return WHITE_LIST;
    }
}
