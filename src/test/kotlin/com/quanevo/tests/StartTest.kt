/*
 * Checks what happens at start and when the club is opened. Init fires onInitDCClub and picks up a
 * USER_ID from this app's provider or, failing that, copies one from another game's provider.
 * Opening the club leads to the no-internet screen or the club screen depending on connectivity,
 * and the buttons of each close it.
 */
package com.quanevo.tests

import android.net.ConnectivityManager
import android.view.View
import com.quanevo.dominiclub.DCActivity
import com.quanevo.dominiclub.NIActivity
import com.quanevo.dominiclub.R
import com.quanevo.dominiclub.UserInfoHelper
import com.quanevo.gamehost.HostActivity
import com.quanevo.gamehost.NativeCallbacks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Init, opening the club screen, and closing it. */
@RunWith(RobolectricTestRunner::class)
class StartTest : ClubTest()
{
    @Test
    fun initFiresCallbackAndFindsNoUser()
    {
        HostActivity.start()
        assertEquals(listOf("onInitDCClub"), NativeCallbacks.fired)
        assertFalse(UserInfoHelper.isLoggedIn())
    }

    @Test
    fun initFindsUserIdStoredInOurProvider()
    {
        // Stored before start so that init finds it.
        store(providerUri(), "USER_ID", "player-1")
        HostActivity.start()
        assertTrue(UserInfoHelper.isLoggedIn())
        assertEquals("player-1", UserInfoHelper.getCrtUserId())
    }

    @Test
    fun initCopiesUserIdFromAnotherGamesProvider()
    {
        val otherGame = installOtherGame("com.quanevo.othergame")
        store(otherGame, "USER_ID", "player-2")
        HostActivity.start()
        assertEquals("player-2", UserInfoHelper.getCrtUserId())
        // The copied id is also written into this app's own provider.
        assertEquals("player-2", read(providerUri())["USER_ID"])
    }

    @Test
    fun offlineDeviceGetsNoInternetScreenThatEitherButtonCloses()
    {
        val host = HostActivity.start()
        // Marks the default network inactive, which makes opening the club lead to the no-internet
        // screen.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        for (button in listOf(R.id.closeBtn, R.id.okBtn))
        {
            host.openClub()
            // launchStarted builds the activity that the host just started; each pass opens a new
            // screen, so both buttons get tried.
            val screen = HostActivity.launchStarted(host)!!
            assertTrue(screen is NIActivity)
            screen.findViewById<View>(button).performClick()
            assertTrue(screen.isFinishing)
        }
    }

    @Test
    fun onlineDeviceGetsClubScreenWhoseCloseButtonClosesIt()
    {
        val host = HostActivity.start()
        host.openClub()
        val club = HostActivity.launchStarted(host)!!
        assertTrue(club is DCActivity)
        club.findViewById<View>(R.id.closeBtn).performClick()
        assertTrue(club.isFinishing)
        assertEquals("onDominiClubClosedCallback", NativeCallbacks.fired.last())
    }
}
