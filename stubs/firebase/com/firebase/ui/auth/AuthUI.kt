// Stand-in for FirebaseUI's AuthUI, a sign-in service (firebase-ui-auth is served, but needs
// firebase-auth, which is not). The sign-in intent carries the chosen providers; whoever answers
// it (the host or a test) signs the user in through FirebaseAuth and returns an IdpResponse.
package com.firebase.ui.auth

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth

class AuthUI private constructor(private val m_app: FirebaseApp)
{
    class IdpConfig private constructor(val providerId: String)
    {
        class EmailBuilder { fun build() = IdpConfig(EMAIL_PROVIDER) }
        class FacebookBuilder { fun build() = IdpConfig(FACEBOOK_PROVIDER) }
        class GoogleBuilder { fun build() = IdpConfig(GOOGLE_PROVIDER) }
    }

    inner class SignInIntentBuilder
    {
        private var m_providers: List<IdpConfig> = listOf()
        private var m_smartLockEnabled = true

        fun setAvailableProviders(providers: List<IdpConfig>) = apply { m_providers = providers }

        fun setIsSmartLockEnabled(enabled: Boolean) = apply { m_smartLockEnabled = enabled }

        fun build(): Intent = Intent(ACTION_SIGN_IN)
            .putExtra(EXTRA_APP_NAME, m_app.name)
            .putStringArrayListExtra(EXTRA_PROVIDERS, ArrayList(m_providers.map { it.providerId }))
            .putExtra(EXTRA_SMART_LOCK, m_smartLockEnabled)
    }

    fun createSignInIntentBuilder() = SignInIntentBuilder()

    /**
     * Only clears the FirebaseAuth user and ignores context; FirebaseUI also signs out of the
     * identity providers.
     */
    fun signOut(context: Context): Task<Void>
    {
        FirebaseAuth.getInstance(m_app).signOut()
        return Tasks.forResult(null)
    }

    companion object
    {
        const val EMAIL_PROVIDER = "password"
        const val FACEBOOK_PROVIDER = "facebook.com"
        const val GOOGLE_PROVIDER = "google.com"
        const val ACTION_SIGN_IN = "com.firebase.ui.auth.SIGN_IN"
        const val EXTRA_APP_NAME = "app_name"
        const val EXTRA_PROVIDERS = "providers"
        const val EXTRA_SMART_LOCK = "smart_lock"

        @JvmStatic
        fun getInstance(app: FirebaseApp) = AuthUI(app)
    }
}
