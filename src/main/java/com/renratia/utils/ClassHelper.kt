/*
 * Builds an instance of the named class through its no-argument constructor and casts it to type,
 * logging and returning null if any step throws.
 */
package com.renratia.utils

import com.renratia.Logging

fun<T> loadInstance(className:String, type:Class<T>):T? {

        var instance : T? = null

        try {
            instance =  type.cast(Class.forName(className).newInstance())
        }
        catch (e: Exception) {
            Logging.logErrorWithException("ClassHelper",
                    "Exception while instantiating Partner Licensing Class for classname: $className. Exception: ${e.message}", e)
        }

        return instance
    }
