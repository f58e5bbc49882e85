/*
 * Deprecated language codes with lookups that never throw; unmatched input maps to UNKNOWN.
 */
package com.alnerix.sapp.lappserviceutils;

@Deprecated
public enum LANGUAGE_CODES {
    UNKNOWN,
    DE,
    GB;

    public static LANGUAGE_CODES valueOf(int enumOrdinalTosearchFor) {
        // Ordinal 0 also maps to UNKNOWN; 1 gives DE, 2 gives GB, and negatives or 3 and above
        // give UNKNOWN.
        if (enumOrdinalTosearchFor > 0 && enumOrdinalTosearchFor < LANGUAGE_CODES.values().length)
            return values()[enumOrdinalTosearchFor];
        else
            return UNKNOWN;
    }

    public static LANGUAGE_CODES valueOfSecure(String value) {

        if (value != null && !value.isEmpty()) {
            for (LANGUAGE_CODES type : LANGUAGE_CODES.values()) {
                if (type.name().compareTo(value) == 0)
                    return type;
            }
        }
        return LANGUAGE_CODES.UNKNOWN;
    }
}
