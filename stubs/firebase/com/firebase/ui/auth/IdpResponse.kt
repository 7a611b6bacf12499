// Stand-in for FirebaseUI's IdpResponse (see AuthUI.kt): what the sign-in screen returns,
// telling whether the account was new.
package com.firebase.ui.auth

import android.content.Intent

/**
 * Only the new-user flag; FirebaseUI's also carries provider, email and tokens.
 */
class IdpResponse(private val m_isNewUser: Boolean)
{
    fun isNewUser() = m_isNewUser

    fun toIntent(): Intent = Intent().putExtra(EXTRA_IDP_RESPONSE, m_isNewUser)

    companion object
    {
        private const val EXTRA_IDP_RESPONSE = "extra_idp_response"

        @JvmStatic
        fun fromResultIntent(resultIntent: Intent?): IdpResponse? =
            if (resultIntent?.hasExtra(EXTRA_IDP_RESPONSE) == true)
                IdpResponse(resultIntent.getBooleanExtra(EXTRA_IDP_RESPONSE, false))
            else null
    }
}
