/*
 * An unchecked exception built from a BusinessDefinition: the definition's message becomes the
 * exception message, and its code is kept in a private field. When ServerConfig.isDebug is set, it
 * prints the stack trace and logs the code and message as JSON.
 */
package com.lib.smartlib.tcp.exception

import android.util.Log
import com.lib.smartlib.tcp.ServerConfig
import com.lib.smartlib.tcp.definition.BusinessDefinition
import org.json.JSONObject

class BusinessException(definition: BusinessDefinition) : RuntimeException(definition.message) {
    private var code: Int? = null

    init {
        code = definition.code
        // Called from init, so every new instance logs itself in debug mode, even if it is never
        // thrown.
        printStackTrace()
    }

    override fun printStackTrace() {
        if (ServerConfig.isDebug) {
            super.printStackTrace()
            val json = JSONObject()
            json.put("code", code)
            json.put("message", message)
            Log.e("BussinessException", json.toString())
        }
    }

    companion object {
        private const val serialVersionUID = -5887614766085105133L
    }
}
