// Stand-in for Firebase Authentication's FirebaseAuth (firebase-auth is not served here), a
// sign-in service: one instance per FirebaseApp, holding that app's signed-in user. It keeps no
// accounts: a user is signed in only by the host's or a test's own call, as the service does once
// the player has chosen a provider.
package com.google.firebase.auth

import com.google.firebase.FirebaseApp

class FirebaseAuth private constructor()
{
    /**
     * Settable here; in Firebase, currentUser is read-only and changes only by sign-in or
     * sign-out.
     */
    var currentUser: FirebaseUser? = null

    fun signOut()
    {
        currentUser = null
    }

    companion object
    {
        private val m_instances = HashMap<String, FirebaseAuth>()

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseAuth = synchronized(m_instances) {
            m_instances.getOrPut(app.name) { FirebaseAuth() }
        }
    }
}
