/*
 * Names the two display styles and maps a stored ordinal back to one, falling back to Greyed for
 * any number other than 0 or 1.
 */
package com.rennevan.boater.beans

enum class Type {
    Greyed,
    Bordered;

    companion object {
        fun valueOf(value: Int): Type {
            for (type in Type.values()) {
                if (type.ordinal == value) {
                    return type
                }
            }
            return Greyed
        }
    }
}
