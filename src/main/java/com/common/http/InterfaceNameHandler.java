/*
 * Drops the 13-character TaskOrMethod_ prefix, so TaskOrMethod_SettingsGet gives SettingsGet.
 */
package com.common.http;

public class InterfaceNameHandler {
    private static final String PREFIX = "TaskOrMethod_";

    public static String getMethodName(TaskType type) {
        return type.name().substring(PREFIX.length());
    }
}
