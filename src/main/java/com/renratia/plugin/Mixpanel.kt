package com.renratia.plugin

import com.mixpanel.mixpanelapi.ClientDelivery
import com.mixpanel.mixpanelapi.MessageBuilder
import com.mixpanel.mixpanelapi.MixpanelAPI
import com.renratia.Logging
import com.renratia.TocaConfiguration
import org.json.JSONObject
import java.util.UUID

/**
 * Analytics events through Mixpanel: tracked events are kept in a cache until sendCachedData
 * delivers them.
 */
object Mixpanel {

    private val TAG = Mixpanel::class.java.simpleName
    /**
     * A new id each time the process starts, so events from separate processes are not linked to
     * one user.
     */
    private val distinctId = UUID.randomUUID().toString()
    private val eventStarts = HashMap<String, Long>()
    private val cache = ArrayList<JSONObject>()

    fun timeEvent(name: String) {
        eventStarts[name] = System.currentTimeMillis()
    }

    fun trackEvent(name: String) {
        val properties = JSONObject()
        properties.put("app", TocaConfiguration.MIXPANEL_APPNAME)
        // Only events started with timeEvent get a duration, in seconds; 2500 ms gives 2.5. The
        // start is removed, so a second track of the same name has none.
        eventStarts.remove(name)?.let { start ->
            properties.put("\$duration", (System.currentTimeMillis() - start) / 1000.0)
        }
        val event = MessageBuilder(TocaConfiguration.MIXPANEL_TOKEN).event(distinctId, name, properties)
        Logging.log(TAG, "trackEvent($name): $properties")
        synchronized(cache) { cache.add(event) }
    }

    /**
     * Delivers the cached events; on failure they stay cached and the exception reaches the caller.
     */
    fun sendCachedData() {
        synchronized(cache) {
            if (cache.isEmpty()) return
            val delivery = ClientDelivery()
            cache.forEach { delivery.addMessage(it) }
            // Delivery runs while the lock is held, so trackEvent on another thread waits for the
            // network call.
            MixpanelAPI().deliver(delivery)
            cache.clear()
        }
    }
}
