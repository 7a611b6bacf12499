// Stand-in for Firebase Dynamic Links' DynamicLink and its builders (see FirebaseDynamicLinks.kt).
// The long link is the domain prefix with the link, apn, afl, utm_source, utm_campaign and
// utm_medium query parameters; the short link is the prefix with a code computed from the long
// link, so the same long link always gets the same short one.
package com.google.firebase.dynamiclinks

import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.security.MessageDigest

class DynamicLink private constructor(val uri: Uri)
{
    class AndroidParameters private constructor(val packageName: String, val fallbackUrl: Uri?)
    {
        class Builder(private val m_packageName: String)
        {
            private var m_fallbackUrl: Uri? = null

            fun setFallbackUrl(fallbackUrl: Uri) = apply { m_fallbackUrl = fallbackUrl }

            fun build() = AndroidParameters(m_packageName, m_fallbackUrl)
        }
    }

    class GoogleAnalyticsParameters private constructor(val source: String?, val campaign: String?,
                                                        val medium: String?)
    {
        class Builder
        {
            private var m_source: String? = null
            private var m_campaign: String? = null
            private var m_medium: String? = null

            fun setSource(source: String) = apply { m_source = source }

            fun setCampaign(campaign: String) = apply { m_campaign = campaign }

            fun setMedium(medium: String) = apply { m_medium = medium }

            fun build() = GoogleAnalyticsParameters(m_source, m_campaign, m_medium)
        }
    }

    class Builder internal constructor()
    {
        private var m_link: Uri? = null
        private var m_domainUriPrefix = ""
        private var m_androidParameters: AndroidParameters? = null
        private var m_analyticsParameters: GoogleAnalyticsParameters? = null
        private var m_longLink: Uri? = null

        fun setLink(link: Uri) = apply { m_link = link }

        fun setDomainUriPrefix(domainUriPrefix: String) = apply { m_domainUriPrefix = domainUriPrefix }

        fun setAndroidParameters(parameters: AndroidParameters) = apply { m_androidParameters = parameters }

        fun setGoogleAnalyticsParameters(parameters: GoogleAnalyticsParameters) =
            apply { m_analyticsParameters = parameters }

        fun setLongLink(longLink: Uri) = apply { m_longLink = longLink }

        fun buildDynamicLink(): DynamicLink
        {
            val builder = Uri.parse(m_domainUriPrefix).buildUpon()
            val parameters = linkedMapOf(
                "link" to m_link?.toString(),
                "apn" to m_androidParameters?.packageName,
                "afl" to m_androidParameters?.fallbackUrl?.toString(),
                "utm_source" to m_analyticsParameters?.source,
                "utm_campaign" to m_analyticsParameters?.campaign,
                "utm_medium" to m_analyticsParameters?.medium)
            for ((name, value) in parameters)
            {
                value?.let { builder.appendQueryParameter(name, it) }
            }
            return DynamicLink(builder.build())
        }

        /**
         * Firebase sends the long link to its server for an opaque code. This stub shortens
         * locally instead: the code is the first 6 SHA-256 bytes of the long link as 12 hex
         * digits, appended as a path segment once the query is cleared.
         */
        fun buildShortDynamicLink(): Task<ShortDynamicLink>
        {
            val longLink = m_longLink ?: buildDynamicLink().uri
            val digest = MessageDigest.getInstance("SHA-256").digest(longLink.toString().toByteArray())
            val code = digest.take(6).joinToString("") { "%02x".format(it) }
            val shortLink = longLink.buildUpon().clearQuery().appendPath(code).build()
            // The Task is already complete and never fails, whereas Firebase's finishes later and
            // can fail on network or server errors.
            return Tasks.forResult(ShortDynamicLink(shortLink))
        }
    }
}
