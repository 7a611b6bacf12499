/*
 * Finds the current user's ID and runs a completion callback once the search ends. Building the
 * class registers it as the shared instance. It then goes through the content provider URIs one at
 * a time on the main thread, opening a DBHelper for each and reading its USER_ID value. Before
 * that construction the companion functions return an empty ID or do nothing. m_dbHelper is
 * replaced at each step, so ID reads and writes go through whichever provider was opened last.
 */
package com.quanevo.dominiclub

import android.net.Uri
import androidx.fragment.app.FragmentActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

class UserInfoHelper(fragmentActivity: FragmentActivity, onComplete: () -> Unit)
{
    companion object
    {
        // Each constructor call overwrites this, so the latest instance is the one the companion
        // functions use.
        private var m_instance : UserInfoHelper? = null

        private val instance
            get() = m_instance

        @JvmStatic
        fun isLoggedIn(): Boolean
        {
            return getCrtUserId().isNotEmpty()
        }

        fun getCrtUserId(): String
        {
            // A signed-in Firebase user's uid takes priority over the stored value; with no
            // instance, no user and no stored value the result is empty.
            instance?.let { instance ->
                instance.getCrtFirebaseUser()?.let { firebaseUser ->
                    return firebaseUser.uid
                }
                instance.m_dbHelper?.let { dbHelper ->
                    dbHelper.getValue(DBHelper.Companion.dbKeys.USER_ID._key)?.let { userId ->
                        return userId
                    }
                }
            }
            return ""
        }

        fun saveUserId(userId: String)
        {
            instance?.let { instance ->
                instance.m_dbHelper?.setValue(DBHelper.Companion.dbKeys.USER_ID._key, userId)
            }
        }

        fun deleteUserId(fragmentActivity: FragmentActivity, onComplete: () -> Unit)
        {
            // Resetting the index lets a later deletion start again from the first provider.
            instance?.let { instance ->
                instance.m_crtContentProviderToDeleteFrom = 0
                instance.removeUserIdFromContentProviders(fragmentActivity, onComplete)
            }
        }
    }

    private var m_onComplete : () -> Unit
    private var m_contentProviders = arrayListOf<String>()
    private var m_crtContentProvider = 0
    private var m_crtContentProviderToDeleteFrom = 0
    private var m_dbHelper: DBHelper? = null

    init
    {
        m_instance = this
        m_onComplete = onComplete

        m_contentProviders = DCContentProvider.getDCContentProviders(fragmentActivity)

        Helper.runOnMainThread { findUserIdFromContentProviders(fragmentActivity) }
    }

    private fun continueFindUserId(fragmentActivity: FragmentActivity)
    {
        m_crtContentProvider++
        findUserIdFromContentProviders(fragmentActivity)
    }

    private fun findUserIdFromContentProviders(fragmentActivity: FragmentActivity)
    {
        // getOrNull turns an index past the end into null, e.g. with two providers index 2 ends
        // the search.
        val contentProvider = m_contentProviders.getOrNull(m_crtContentProvider)
        if (contentProvider == null)
        {
            // No provider left to check: fall back to our own content provider
            val contentUri = DCContentProvider.Companion.contentProviderStuff.contentUri
            // The own provider is opened without reading USER_ID, so loading completes even when
            // no ID was found.
            m_dbHelper = DBHelper(fragmentActivity, contentUri) { continueLoading() }
            return
        }

        // Once this provider's DBHelper is ready, a stored ID completes loading; otherwise the
        // next provider is tried.
        m_dbHelper = DBHelper(fragmentActivity, Uri.parse(contentProvider)) { m_dbHelper?.getValue(DBHelper.Companion.dbKeys.USER_ID._key)?.let { userId ->
            if (!DCContentProvider.isOurProvider(contentProvider))
                saveUserId(userId)
            continueLoading()
        } ?: continueFindUserId(fragmentActivity) }
    }

    private fun removeUserIdFromContentProviders(fragmentActivity: FragmentActivity, onComplete: () -> Unit)
    {
        val contentProvider = m_contentProviders.getOrNull(m_crtContentProviderToDeleteFrom)
        if (contentProvider == null)
        {
            val contentUri = DCContentProvider.Companion.contentProviderStuff.contentUri
            // This runs the onComplete passed to deleteUserId, not m_onComplete.
            m_dbHelper = DBHelper(fragmentActivity, contentUri) { onComplete() }
            return
        }

        m_dbHelper = DBHelper(fragmentActivity, Uri.parse(contentProvider)) {
            m_dbHelper?.getValue(DBHelper.Companion.dbKeys.USER_ID._key)?.let {
                m_dbHelper?.removeValue(DBHelper.Companion.dbKeys.USER_ID._key)
            }

            // The index advances whether or not a value was present, so each provider is visited
            // once before the own provider is opened.
            m_crtContentProviderToDeleteFrom++
            removeUserIdFromContentProviders(fragmentActivity, onComplete)
        }
    }

    private fun getCrtFirebaseUser(): FirebaseUser?
    {
        val auth = FirebaseAuth.getInstance(Helper.getDominiClubFBInstance())
        return auth.currentUser
    }

    private fun continueLoading()
    {
        m_onComplete()
    }
}
