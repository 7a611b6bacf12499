/*
 * Drives Helper's server calls against GameServer and checks what reaches the server, which native
 * callbacks fire and what the club screen shows. update triggers a refresh and waits for its
 * completion callback. knownPlayer signs a player in and sends the start balance, so the server
 * holds their resources. ShadowSystemClock moves time forward to test how often the config is
 * fetched.
 */
package com.quanevo.tests

import android.view.WindowManager
import com.android.volley.NetworkDispatcher
import com.quanevo.dominiclub.Helper
import com.quanevo.dominiclub.R
import com.quanevo.gamehost.HostActivity
import com.quanevo.gamehost.NativeCallbacks
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

/** Server calls against the game server stand-in, and the refresh rules. */
@RunWith(RobolectricTestRunner::class)
class ServerCallsTest : ClubTest()
{
    private fun update()
    {
        // Cleared first so that the wait below sees this refresh's callback, not one left from an
        // earlier call.
        NativeCallbacks.fired.clear()
        Helper.updateDominiClubInfoCPP(context)
        assertTrue(HostActivity.runUntil { "onDominiClubInfoUpdatedInternal" in NativeCallbacks.fired })
    }

    /** A signed-in player whom the server knows, with the host's start balance. */
    private fun knownPlayer(): HostActivity
    {
        val host = HostActivity.start()
        signIn("player-1", "player@example.com")
        var sent = false
        // The server holds the player's resources only after this call, so later add, sub and
        // update calls find them; the host's start balance gives 100 free coins.
        Helper.sendLocalBallance(context, Helper.m_gameInfo) { sent = true }
        assertTrue(HostActivity.runUntil { sent })
        return host
    }

    @Test
    fun loggedOutScreenShowsRegistrationBonusAndLogin()
    {
        val club = openClub()
        assertEquals("Club connections", club.textOf(R.id.dominiClubTV))
        assertEquals("Sign in and get 500 coins", club.textOf(R.id.pos1TV))
        assertTrue(club.isShown(R.id.loginBtn))
        // While no one is signed in and the service is up, every logged-in control and the status
        // line stay hidden.
        for (hidden in listOf(R.id.inviteFriendBtn, R.id.inviteInfo, R.id.logoutDebug, R.id.yourIdTV, R.id.statusMessage))
        {
            assertFalse(club.isShown(hidden))
        }
        assertEquals("Library version 1.0, build 1190", club.textOf(R.id.libVersionTV))
        // No FLAG_NOT_TOUCHABLE remains on the window, so the loaded screen accepts touches.
        assertEquals(0, club.window.attributes.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    @Test
    fun serviceDownHidesLoginAndShowsStatus()
    {
        // Set before opening; the screen picks up the change when it opens.
        server.config.put("the_service_is_down_for_maintance", true)
        val club = openClub()
        assertFalse(club.isShown(R.id.loginBtn))
        assertTrue(club.isShown(R.id.statusMessage))
    }

    @Test
    fun loggedInScreenShowsInviteBonusAndEmail()
    {
        val club = openClub(knownPlayer())
        assertEquals("Club", club.textOf(R.id.dominiClubTV))
        assertEquals("Invite a friend and get 250 coins", club.textOf(R.id.pos1TV))
        assertEquals("Your friend gets 15 coins", club.textOf(R.id.pos2TV))
        assertEquals("Your id: player@example.com", club.textOf(R.id.yourIdTV))
        assertTrue(club.isShown(R.id.inviteFriendBtn) && club.isShown(R.id.inviteInfo))
        assertFalse(club.isShown(R.id.loginBtn))
    }

    @Test
    fun updateLoadsConfigBonusesAndUserResources()
    {
        knownPlayer()
        // Before the first refresh nothing counts as a server response: the bonus is -1 and the
        // resources are an empty JSON object.
        assertFalse(Helper.isResponseServerCPP(context))
        assertEquals(-1, Helper.getRegistrationBonusInfo())
        assertEquals("{}", Helper.getServerResJSON())
        update()
        assertTrue(Helper.isResponseServerCPP(context))
        assertEquals(500, Helper.getRegistrationBonusInfo())
        assertEquals(250, Helper.getInviteBonusInfo())
        assertEquals(100, JSONObject(Helper.getServerResJSON()).getJSONObject("COINS").getInt("FREE"))
    }

    @Test
    fun addAndSubChangeServerResources()
    {
        // Counts live Volley NetworkDispatcher threads across the whole JVM; taking the count
        // before knownPlayer leaves out threads that existed beforehand.
        val dispatchers = { Thread.getAllStackTraces().keys.count { it is NetworkDispatcher && it.isAlive } }
        val dispatchersBefore = dispatchers()
        knownPlayer()
        Helper.addResCPP(context, """{"COINS":{"FREE":5}}""")
        assertTrue(HostActivity.runUntil { "addResCallback" in NativeCallbacks.fired })
        Helper.subResCPP(context, """{"CRYSTALS":{"FREE":2}}""")
        assertTrue(HostActivity.runUntil { "subResCallback" in NativeCallbacks.fired })
        update()
        val resources = JSONObject(Helper.getServerResJSON())
        // 100 start coins plus 5 gives 105 free coins; 3 free crystals after taking 2 means the
        // start balance held 5.
        assertEquals(105, resources.getJSONObject("COINS").getInt("FREE"))
        assertEquals(3, resources.getJSONObject("CRYSTALS").getInt("FREE"))
        // Five requests, one queue: its four network dispatchers serve them all.
        assertTrue(dispatchers() - dispatchersBefore <= 4)
    }

    @Test
    fun malformedOrLoggedOutResourcesAreNotSent()
    {
        HostActivity.start()
        Helper.addResCPP(context, """{"COINS":{"FREE":5}}""")
        Helper.subResCPP(context, """{"COINS":{"FREE":5}}""")
        settle()
        // While logged out, both calls still answer with their callbacks but send nothing to the
        // server.
        assertEquals(listOf("onInitDCClub", "addResCallback", "subResCallback"), NativeCallbacks.fired)

        signIn("player-1", "player@example.com")
        // Malformed JSON is refused before sending, yet the callbacks still fire.
        Helper.addResCPP(context, "{COINS:")
        Helper.subResCPP(context, "{COINS:")
        settle()
        assertEquals(listOf("onInitDCClub", "addResCallback", "subResCallback", "addResCallback", "subResCallback"),
            NativeCallbacks.fired)
        // The list is still empty after signIn, which only registers the email with the server.
        assertEquals(listOf<String>(), server.received)
    }

    @Test
    fun configRefreshIsThrottledByConfigInterval()
    {
        HostActivity.start()
        // Without time_between_checks_ms (and before any config), the interval is 5000 ms.
        server.config = JSONObject()
        update()
        ShadowSystemClock.advanceBy(Duration.ofMillis(4000))
        // 4000 ms after the first fetch lies inside the 5000 ms interval, so no new fetch happens;
        // after 2000 ms more, at 6000 ms, the next update fetches again.
        update()
        assertEquals(1, server.received.count { it == "getDominiClubConfig" })
        ShadowSystemClock.advanceBy(Duration.ofMillis(2000))
        server.config = JSONObject(HostActivity.CLUB_CONFIG)
        // This fetch brings the config's 60000 ms interval.
        update()
        assertEquals(2, server.received.count { it == "getDominiClubConfig" })
        // Now the config's 60000 ms apply.
        ShadowSystemClock.advanceBy(Duration.ofMillis(6000))
        // 6000 ms after the last fetch is well below 60000 ms, so the count stays at 2.
        update()
        assertEquals(2, server.received.count { it == "getDominiClubConfig" })
    }

    @Test
    fun configWithoutBonusesLeavesThemUnset()
    {
        HostActivity.start()
        server.config = JSONObject().put("time_between_checks_ms", 0)
        update()
        // Only the config request goes out, since no user is signed in.
        assertEquals(1, server.received.size)
        // A config without bonus fields does not count as a server response and leaves both
        // bonuses at -1.
        assertFalse(Helper.isResponseServerCPP(context))
        assertEquals(-1, Helper.getRegistrationBonusInfo())
        assertEquals(-1, Helper.getInviteBonusInfo())
    }

    @Test
    fun serverErrorStillCompletesRefresh()
    {
        HostActivity.start()
        server.close()
        // With the server closed the request fails, yet update still sees the completion callback
        // fire.
        update()
        assertFalse(Helper.isResponseServerCPP(context))
    }
}
