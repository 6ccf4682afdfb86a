package com.fr.workspace.pool;

/**
 * An object offered under one of its interfaces, with who may reach it.
 */
public class WorkRPCRegister {

    private final WorkRPCType type;
    private final Class clazz;
    private final Object object;

    private WorkRPCRegister(WorkRPCType type, Class clazz, Object object) {
        this.type = type;
        this.clazz = clazz;
        this.object = object;
    }

    public static <T> WorkRPCRegister wrap(WorkRPCType type, Class<T> clazz, T object) {
        return new WorkRPCRegister(type, clazz, object);
    }

    /**
     * Reachable both locally and by remote clients.
     */
    public static <T> WorkRPCRegister wrap(Class<T> clazz, T object) {
        return wrap(WorkRPCType.Simple, clazz, object);
    }

    public WorkRPCType getType() {
        return type;
    }

    public Class getClazz() {
        return clazz;
    }

    public Object getObject() {
        return object;
    }
}
