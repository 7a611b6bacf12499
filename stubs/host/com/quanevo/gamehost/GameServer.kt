// Stand-in for the game's server (not rebuilt here): a small HTTP server on 127.0.0.1, on a free
// port, answering the five functions that ServerHelper calls from what it holds: the config
// document it was given, and the users that setStartRes recorded, each with the email that the
// host or a test registered for that uid. It logs each function it receives.
package com.quanevo.gamehost

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Collections
import org.json.JSONArray
import org.json.JSONObject

class GameServer(var config: JSONObject) : AutoCloseable
{
    private val m_users = HashMap<String, JSONObject>()
    private val m_emails = HashMap<String, String>()
    private val m_server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The functions received, in order. */
    val received: MutableList<String> = Collections.synchronizedList(mutableListOf<String>())

    val url: String
        get() = "http://127.0.0.1:${m_server.address.port}"

    init
    {
        m_server.createContext("/") { exchange -> handle(exchange) }
        m_server.start()
    }

    @Synchronized
    fun registerEmail(uid: String, email: String)
    {
        m_emails[uid] = email
    }

    @Synchronized
    fun user(uid: String): JSONObject? = m_users[uid]?.let { JSONObject(it.toString()) }

    override fun close() = m_server.stop(0)

    private fun handle(exchange: HttpExchange)
    {
        val function = exchange.requestURI.path.trim('/')
        val params = formParams(exchange.requestURI.rawQuery) +
            formParams(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        received.add(function)
        val (status, answer) = synchronized(this) { answer(function, params) }
        val body = answer.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun answer(function: String, params: Map<String, String>): Pair<Int, JSONObject>
    {
        val uid = params["uid"] ?: ""
        return when (function)
        {
            "getDominiClubConfig" -> 200 to config
            "getUserInfo" -> m_users[uid]?.let { 200 to it } ?: unknownUser()
            "setStartRes" -> 200 to recordUser(uid, params)
            "addRes" -> m_users[uid]?.let { 200 to changeResources(it, params, 1) } ?: unknownUser()
            "subRes" -> m_users[uid]?.let { 200 to changeResources(it, params, -1) } ?: unknownUser()
            else -> 404 to JSONObject().put("error", "unknown function $function")
        }
    }

    private fun unknownUser() = 404 to JSONObject().put("error", "unknown user")

    private fun recordUser(uid: String, params: Map<String, String>): JSONObject
    {
        val user = m_users.getOrPut(uid) {
            val startBalance = params["resources"].orEmpty()
            JSONObject()
                .put("created", System.currentTimeMillis())
                .put("email", m_emails[uid] ?: "")
                .put("registeredGames", JSONArray())
                .put("resources", if (startBalance.isBlank()) JSONObject() else JSONObject(startBalance))
                .put("invitedBy", params["invitedBy"].orEmpty())
        }
        val games = user.getJSONArray("registeredGames")
        val gameId = params["gameId"].orEmpty()
        if ((0 until games.length()).none { games.getString(it) == gameId }) games.put(gameId)
        return user
    }

    private fun changeResources(user: JSONObject, params: Map<String, String>, sign: Int): JSONObject
    {
        val resources = user.getJSONObject("resources")
        val change = JSONObject(params["resources"] ?: "{}")
        for (type in change.keys())
        {
            val owned = resources.optJSONObject(type) ?: JSONObject().also { resources.put(type, it) }
            val counts = change.getJSONObject(type)
            for (currency in counts.keys())
            {
                owned.put(currency, owned.optInt(currency) + sign * counts.getInt(currency))
            }
        }
        return user
    }

    private fun formParams(encoded: String?): Map<String, String> =
        encoded.orEmpty().split('&').filter { it.isNotEmpty() }.associate { pair ->
            val parts = pair.split('=', limit = 2)
            URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        }
}
