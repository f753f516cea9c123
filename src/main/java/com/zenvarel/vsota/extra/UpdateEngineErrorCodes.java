/*
 * Maps update_engine error codes to their constant names by reflection over
 * UpdateEngine.ErrorCodeConstants, and tells which codes count as an applied update.
 */
package com.zenvarel.vsota.extra;

import android.os.UpdateEngine;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Names of update_engine's error codes (UpdateEngine.ErrorCodeConstants).
 */
public final class UpdateEngineErrorCodes {

    public static String getCodeName(int errorCode) {
        // Returns the first static field whose int value matches the code. Fields that cannot be
        // read as int are skipped by the catch, and no match gives "UNKNOWN_" followed by the
        // code.
        for (Field field : UpdateEngine.ErrorCodeConstants.class.getFields()) {
            try {
                if (Modifier.isStatic(field.getModifiers()) && field.getInt(null) == errorCode) {
                    return field.getName();
                }
            } catch (Exception ignored) {
            }
        }
        return "UNKNOWN_" + errorCode;
    }

    /** An update that applied, also one that waits for a slot switch. */
    public static boolean isUpdateSucceeded(int errorCode) {
        return errorCode == UpdateEngine.ErrorCodeConstants.SUCCESS
                || errorCode == UpdateEngine.ErrorCodeConstants.UPDATED_BUT_NOT_ACTIVE;
    }
}
