/*
 * Base class for the Robolectric tests of the club library. Before each test it resets the
 * library's static state by reflection, stops any old request queue, and clears the signed-in user
 * and the recorded native callbacks. It then starts a GameServer from the host's club config and
 * points ServerHelper at its URL. Subclasses open the club screen through HostActivity, sign
 * players in, and read or write the key-value provider, including that of a second installed game
 * with its own database file. The reset must come before any library call, because Robolectric
 * keeps static fields alive between tests in one sandbox.
 */
package com.quanevo.tests

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.android.volley.RequestQueue
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.quanevo.dominiclub.DCActivity
import com.quanevo.dominiclub.DCContentProvider
import com.quanevo.dominiclub.Helper
import com.quanevo.dominiclub.R
import com.quanevo.dominiclub.ServerHelper
import com.quanevo.gamehost.GameServer
import com.quanevo.gamehost.HostActivity
import com.quanevo.gamehost.NativeCallbacks
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/** Each test starts as a fresh process would, with the game server stand-in running. */
abstract class ClubTest
{
    // Set only in startServer, so subclasses can use it in test bodies but not in field
    // initializers.
    protected lateinit var server: GameServer
    protected val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer()
    {
        // Robolectric keeps static state between the tests of one sandbox.
        val fresh = mapOf("m_dominiClubConfig" to null, "m_UserModel" to null, "m_lastCheckTime" to 0L,
            "m_coinsRegistration" to -1, "m_coinsInvite" to -1, "m_gameInfo" to Helper.staticFields.gameInfo())
        // Each field is static, hence set(null, ...). A renamed field in Helper makes
        // getDeclaredField throw and fails every test. The -1 bonuses are what
        // getRegistrationBonusInfo and getInviteBonusInfo report before any config arrived, as
        // ServerCallsTest checks.
        for ((name, value) in fresh)
        {
            Helper::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        // The old queue is stopped before it is dropped, so its dispatcher threads end instead of
        // piling up; addAndSubChangeServerResources counts those threads.
        ServerHelper::class.java.getDeclaredField("m_queue").apply { isAccessible = true }.run {
            (get(null) as RequestQueue?)?.stop()
            set(null, null)
        }
        // Clears a user that a previous test signed in; skipped while m_fbInited is false.
        if (Helper.m_fbInited) FirebaseAuth.getInstance(Helper.getDominiClubFBInstance()).currentUser = null
        NativeCallbacks.fired.clear()
        // A new server per test, built from the same CLUB_CONFIG the host uses, so a test may
        // change its config or inspect its received list without affecting the next.
        server = GameServer(JSONObject(HostActivity.CLUB_CONFIG))
        ServerHelper.m_serverUrl = server.url
    }

    // Runs even when the test failed, so one test's server never answers the next test's requests.
    @After
    fun stopServer() = server.close()

    /** Opens the club screen through the host (started here unless given) and waits until it loaded. */
    protected fun openClub(host: HostActivity = HostActivity.start()): DCActivity
    {
        // The cast fails the test if the host opened another screen instead, such as the
        // no-internet one when offline.
        val club = HostActivity.showClub(host) as DCActivity
        // A hidden progress bar is the sign that the screen finished loading.
        assertFalse(club.isShown(R.id.progressBar))
        return club
    }

    protected fun Activity.textOf(id: Int) = findViewById<TextView>(id).text.toString()

    protected fun Activity.isShown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    /** Lets the library's requests and loaders run for a while, for what must not happen. */
    protected fun settle() = HostActivity.runUntil(300) { false }

    /** What the sign-in service does once the player chose a provider; the server knows the email. */
    protected fun signIn(uid: String, email: String)
    {
        server.registerEmail(uid, email)
        FirebaseAuth.getInstance(Helper.getDominiClubFBInstance()).currentUser = FirebaseUser(uid, email)
    }

    // The default gives this app's own provider; passing another package gives the URI that
    // installOtherGame registered for it.
    protected fun providerUri(packageName: String = context.packageName): Uri =
        Uri.parse("content://$packageName.DCContentProvider/config")

    protected fun store(uri: Uri, key: String, value: String)
    {
        context.contentResolver.insert(uri, ContentValues().apply {
            put(DCContentProvider.Companion.dbFields._key, key)
            put(DCContentProvider.Companion.dbFields._value, value)
        })
    }

    protected fun read(uri: Uri): Map<String, String>
    {
        val rows = HashMap<String, String>()
        // Column 0 is the key and column 1 the value; a repeated key keeps the last row, and !!
        // fails the test if the provider gave no cursor.
        context.contentResolver.query(uri, null, null, null, null)!!.use { cursor ->
            while (cursor.moveToNext()) rows[cursor.getString(0)] = cursor.getString(1)
        }
        return rows
    }

    /** Installs another of the maker's games, whose provider keeps its own database. */
    protected fun installOtherGame(packageName: String): Uri
    {
        val authority = "$packageName.DCContentProvider"
        val info = ProviderInfo().apply {
            this.authority = authority
            this.packageName = packageName
            name = DCContentProvider::class.java.name
        }
        // Installing the package with its provider makes the package manager list it, which is
        // where provider lookups find other games.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            providers = arrayOf(info)
        })
        // Gives the second provider its own database file under filesDir, prefixed with the
        // package name, so its rows stay apart from this app's provider.
        val ownFiles = object : ContextWrapper(context)
        {
            override fun getDatabasePath(name: String) = File(context.filesDir, "$packageName-$name")
        }
        ShadowContentResolver.registerProviderInternal(authority, DCContentProvider().apply { attachInfo(ownFiles, info) })
        return providerUri(packageName)
    }
}
