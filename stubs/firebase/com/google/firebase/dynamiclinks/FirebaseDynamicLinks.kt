// Stand-in for Firebase Dynamic Links (firebase-dynamic-links is not served here, and its
// link-shortening server can't be reached): builds the long link from the given parameters and
// shortens it locally, with no server.
package com.google.firebase.dynamiclinks

class FirebaseDynamicLinks private constructor()
{
    fun createDynamicLink() = DynamicLink.Builder()

    companion object
    {
        private val m_instance = FirebaseDynamicLinks()

        // This needs no FirebaseApp, unlike Firebase, whose getInstance fails without an
        // initialized default app.
        @JvmStatic
        fun getInstance() = m_instance
    }
}
