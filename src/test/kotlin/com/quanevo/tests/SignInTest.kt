/*
 * Tests signing in and out from the club screen. clickLogin presses login and collects the sign-in
 * intent started for result with request code 12345. The test then signs the user into
 * FirebaseAuth itself and feeds an IdpResponse back through receiveResult, as the sign-in UI
 * would. Afterwards it checks the native callbacks, the USER_ID row in the provider and the user
 * the server created.
 */
package com.quanevo.tests

import android.app.Activity
import android.content.Intent
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse
import com.google.firebase.auth.FirebaseAuth
import com.quanevo.dominiclub.DCActivity
import com.quanevo.dominiclub.DynamicLinkHelper
import com.quanevo.dominiclub.Helper
import com.quanevo.dominiclub.R
import com.quanevo.dominiclub.UserInfoHelper
import com.quanevo.gamehost.HostActivity
import com.quanevo.gamehost.NativeCallbacks
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** Sign-in and sign-out through the club screen's own controls. */
@RunWith(RobolectricTestRunner::class)
class SignInTest : ClubTest()
{
    /** Clicks login and returns the sign-in intent that the screen started with request code 12345. */
    private fun clickLogin(club: DCActivity): Intent
    {
        club.findViewById<android.view.View>(R.id.loginBtn).performClick()
        var started: Intent? = null
        // Each pass drains the queued started-for-result intents and keeps the first with code
        // 12345; the loop repeats until one appears.
        HostActivity.runUntil {
            started = generateSequence { shadowOf(club).nextStartedActivityForResult }
                .firstOrNull { it.requestCode == 12345 }?.intent
            started != null
        }
        return started!!
    }

    @Test
    fun loginSavesUserSendsStartBalanceAndFiresCallbacks()
    {
        // The invitedBy read here must travel with the start balance, as the server user's
        // invitedBy check at the end shows.
        DynamicLinkHelper.onLinkReceived("https://example.com/?invitedBy=friend-9")
        val club = openClub()
        val signInIntent = clickLogin(club)
        assertEquals(arrayListOf(AuthUI.EMAIL_PROVIDER, AuthUI.GOOGLE_PROVIDER),
            signInIntent.getStringArrayListExtra(AuthUI.EXTRA_PROVIDERS))

        signIn("player-1", "player@example.com")
        // IdpResponse(true) marks a new account, which makes the screen fire
        // onRegistrationCallback besides onLoginCallback.
        shadowOf(club).receiveResult(signInIntent, Activity.RESULT_OK, IdpResponse(true).toIntent())
        assertTrue(HostActivity.runUntil { "onLoginCallback" in NativeCallbacks.fired })
        assertTrue("onRegistrationCallback" in NativeCallbacks.fired)
        assertEquals("player-1", read(providerUri())["USER_ID"])
        val user = server.user("player-1")!!
        // 100 free coins is the start balance the host sends on login.
        assertEquals(100, user.getJSONObject("resources").getJSONObject("COINS").getInt("FREE"))
        assertEquals("friend-9", user.getString("invitedBy"))
        assertEquals(context.packageName, user.getJSONArray("registeredGames").getString(0))
    }

    @Test
    fun returningUserGetsNoRegistrationCallback()
    {
        val club = openClub()
        val signInIntent = clickLogin(club)
        signIn("player-1", "player@example.com")
        // false marks a returning account, which gets the login callback only.
        shadowOf(club).receiveResult(signInIntent, Activity.RESULT_OK, IdpResponse(false).toIntent())
        assertTrue(HostActivity.runUntil { "onLoginCallback" in NativeCallbacks.fired })
        assertFalse("onRegistrationCallback" in NativeCallbacks.fired)
    }

    @Test
    fun cancelledSignInOrOtherRequestChangesNothing()
    {
        val club = openClub()
        val signInIntent = clickLogin(club)
        // A cancelled result, then an OK result under another request code: neither counts as a
        // sign-in, so only the init callback fired, the provider stays empty and no start balance
        // is sent.
        shadowOf(club).receiveResult(signInIntent, Activity.RESULT_CANCELED, null)
        shadowOf(club).callOnActivityResult(54321, Activity.RESULT_OK, IdpResponse(true).toIntent())
        settle()
        assertEquals(listOf("onInitDCClub"), NativeCallbacks.fired)
        assertEquals(mapOf<String, String>(), read(providerUri()))
        assertFalse(server.received.contains("setStartRes"))
    }

    @Test
    fun loginWhileServiceDownOnlyRedraws()
    {
        val club = openClub()
        server.config.put("the_service_is_down_for_maintance", true)
        // Two minutes is past the config's 60000 ms interval, so the click sees the changed
        // config.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2))
        club.findViewById<android.view.View>(R.id.loginBtn).performClick()
        assertTrue(HostActivity.runUntil { !club.isShown(R.id.loginBtn) })
        assertTrue(club.isShown(R.id.statusMessage))
        // Login must not start the sign-in intent while the service is down.
        assertTrue(generateSequence { shadowOf(club).nextStartedActivityForResult }.none { it.requestCode == 12345 })
    }

    @Test
    fun logoutRemovesUserEverywhereAndClosesScreen()
    {
        // The same user id sits in another game's provider and in ours; logout must clear both.
        val otherGame = installOtherGame("com.quanevo.othergame")
        store(otherGame, "USER_ID", "player-1")
        store(providerUri(), "USER_ID", "player-1")
        val club = openClub()
        signIn("player-1", "player@example.com")
        club.findViewById<android.view.View>(R.id.logoutDebug).performClick()
        // Logout finishes asynchronously, so the test waits until both providers are empty and the
        // screen shows login again.
        assertTrue(HostActivity.runUntil { read(providerUri()).isEmpty() && read(otherGame).isEmpty() && club.isShown(R.id.loginBtn) })
        assertFalse(UserInfoHelper.isLoggedIn())
        assertEquals("", Helper.getUserEmail())
        // Logout also closes the screen, so the closed callback is the last one fired.
        assertEquals("onDominiClubClosedCallback", NativeCallbacks.fired.last())
        assertTrue(club.isFinishing)
    }

    @Test
    fun signOutSilentlySignsOutOfTheClubApp()
    {
        HostActivity.start()
        signIn("player-1", "player@example.com")
        assertTrue(UserInfoHelper.isLoggedIn())
        // Works without the screen, clearing the user of the club's own Firebase app.
        Helper.signOutSilently()
        assertNull(FirebaseAuth.getInstance(Helper.getDominiClubFBInstance()).currentUser)
        assertFalse(UserInfoHelper.isLoggedIn())
    }
}
