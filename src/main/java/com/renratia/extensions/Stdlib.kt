/*
 * Validates strings by attempting to parse them, mapping NumberFormatException to false.
 */
package com.renratia.extensions

fun String.isInteger(): Boolean {
    return try {
        // Out-of-range values such as "2147483648" also return false.
        Integer.parseInt(this)
        true
    } catch (e: NumberFormatException) {
        false
    }
}

fun String.isDouble(): Boolean {
    return try {
        java.lang.Double.parseDouble(this)
        true
    } catch (e: NumberFormatException) {
        false
    }
}
