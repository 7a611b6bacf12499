/*
 * Holds one event name; an eventType's field string can differ from its constant name.
 */
package com.quanevo.dominiclub

class MessageEvent(eventName: String) {
    enum class eventType(val field : String) {
        ON_DOMINICLUB_CLOSE("ON_DOMINIC_CLUB_CLOSE"),
        ON_DOMINICLUB_LOGIN("ON_DOMINICLUB_LOGIN");
    }

    val m_eventName = eventName
}
