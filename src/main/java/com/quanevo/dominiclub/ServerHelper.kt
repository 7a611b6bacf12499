/*
 * Sends Volley string requests to a function path under m_serverUrl and hands the raw response
 * text or the VolleyError to the caller's callbacks. GET carries params in the query string, while
 * POST sends them as a form body through getParams. Every request shares one lazily built queue
 * and one retry policy.
 */
package com.quanevo.dominiclub

import android.content.Context
import android.net.Uri
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.RetryPolicy
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

class ServerHelper {
    /**
     * Each constant pairs with a server function name; getRequest and postRequest take that name
     * as a plain string, not the enum.
     */
    enum class Func(val funcName: String){
        GET_DOMINI_CLUB_CONFIG("getDominiClubConfig"),
        GET_USER_INFO("getUserInfo"),
        SET_START_RES("setStartRes"),
        ADD_RES("addRes"),
        SUB_RES("subRes");
    }

    companion object staticFields {

        // The game points it at its server.
        var m_serverUrl : String = "https://functions.example"

        /**
         * Starts each request with a 0 ms timeout and Volley's default retry count and backoff
         * multiplier.
         */
        private val m_retryPolicy : RetryPolicy = DefaultRetryPolicy(0, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)

        // One request queue, with its dispatcher threads, serves every request.
        private var m_queue : RequestQueue? = null

        private fun getQueue(context: Context): RequestQueue {
            // Builds the queue on the application context so it can outlive the activity that
            // first asks for it; later calls reuse the same queue.
            return m_queue ?: Volley.newRequestQueue(context.applicationContext).also { m_queue = it }
        }

        private fun getServerUrl(): String {
            return m_serverUrl
        }

        private fun constructUrl(funcName: String, params : Map<String, String>) : String {
            var builder = Uri.parse(getServerUrl()).buildUpon()
            builder.appendPath(funcName)
            for (param in params.entries) {
                builder.appendQueryParameter(param.key, param.value)
            }
            return builder.build().toString()
        }

        fun getRequest(
            context: Context,
            funcName: String,
            params: Map<String, String>,
            onComplete: (response: String) -> Unit,
            onError: (error: VolleyError) -> Unit
            )
        {
            val url = constructUrl(funcName, params)
            // Volley delivers both callbacks on the main thread.
            val queue = getQueue(context)
            val request = StringRequest(Request.Method.GET, url,
                Response.Listener<String> { response -> onComplete(response) },
                Response.ErrorListener { error -> onError(error) })
            request.setRetryPolicy(m_retryPolicy)
            queue.add(request)
        }

        fun postRequest(
            context: Context,
            funcName: String,
            params: Map<String, String>,
            onComplete: (response: String) -> Unit,
            onError: (error: VolleyError) -> Unit
        ) {
            // Passes no query parameters, so params travel only in the form-encoded body that
            // Volley builds from getParams.
            val url = constructUrl(funcName, mapOf())
            val queue = getQueue(context)
            val request = object: StringRequest(Request.Method.POST, url,
                Response.Listener<String> { response -> onComplete(response) },
                Response.ErrorListener { error -> onError(error) })
            {
                override fun getParams(): MutableMap<String, String> {
                    return params as MutableMap<String, String>
                }
            }
            request.setRetryPolicy(m_retryPolicy)
            queue.add(request)
        }
    }
}
