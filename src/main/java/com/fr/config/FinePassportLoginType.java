package com.fr.config;

/**
 * How the forum account logged in.
 */
public enum FinePassportLoginType {

    DEFAULT("default");

    private final String type;

    FinePassportLoginType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    /**
     * An unknown or empty type gives DEFAULT.
     */
    public static FinePassportLoginType get(String type) {
        for (FinePassportLoginType value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return DEFAULT;
    }
}
