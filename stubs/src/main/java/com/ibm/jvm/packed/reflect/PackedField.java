/*
 * Stand-in for the vendor JVM's packed field reflection (com.ibm.jvm.packed.reflect.PackedField):
 * the fields a packed class declares. This VM lays out no packed class, so a class has none.
 */
package com.ibm.jvm.packed.reflect;

public final class PackedField {
    private final String name;
    private final Class type;
    private final int modifiers;

    private PackedField(String name, Class type, int modifiers) {
        this.name = name;
        this.type = type;
        this.modifiers = modifiers;
    }

    public static PackedField[] getDeclaredFields(Class c) {
        return new PackedField[0];
    }

    public String getName() {
        return name;
    }

    public Class getType() {
        return type;
    }

    public int getModifiers() {
        return modifiers;
    }
}
