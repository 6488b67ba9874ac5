package com.aliyun.migration.workflow.migration.common.type;

/**
 * Looks up a type constant by its name, case ignored.
 */
final class EnumNames {

    private EnumNames() {
    }

    static <E extends Enum<E>> E find(E[] values, String name) {
        for (E value : values) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return null;
    }
}
