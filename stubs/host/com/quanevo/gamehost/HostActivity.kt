// Stand-in for the game that hosts the library (a whole game is not rebuilt here): its
// FragmentActivity starts the library as a game does, through the @JvmStatic entry points, with
// its own package name as gameId so that the provider's authority matches. The helpers below run
// it under Robolectric, the library's Android host.
package com.quanevo.gamehost

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.quanevo.dominiclub.ActivityHelper
import com.quanevo.dominiclub.Helper
import com.quanevo.dominiclub.R
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

class HostActivity : FragmentActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        Helper.initDClub(this, packageName, GAME_NAME)
        Helper.setStartRes(START_BALANCE)
    }

    fun openClub() = ActivityHelper.showClubActivity(this)

    companion object
    {
        const val GAME_NAME = "Sample Game"
        const val START_BALANCE = """{"COINS":{"FREE":100},"CRYSTALS":{"FREE":5}}"""

        /** The config document that the game's server serves. */
        const val CLUB_CONFIG = """{"registrationBonus":{"COINS":{"FREE":500}},
            "inviteBonus":{"COINS":{"FREE":250}}, "sign_in_email_enabled":true,
            "sign_in_facebook_enabled":false, "sign_in_google_enabled":true,
            "the_service_is_down_for_maintance":false, "time_between_checks_ms":60000}"""

        /**
         * Starts the host as the game would and waits until the library's init callback fired.
         * The device's clock is first set to today, as a real device's is (Robolectric's starts
         * near 0).
         */
        fun start(): HostActivity
        {
            ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()))
            val host = Robolectric.buildActivity(HostActivity::class.java).setup().get()
            check(runUntil { "onInitDCClub" in NativeCallbacks.fired }) { "onInitDCClub never fired" }
            return host
        }

        /** Creates the activity that [from] started last, as Android would, or null when none. */
        fun launchStarted(from: Activity): Activity?
        {
            val intent: Intent = shadowOf(from).nextStartedActivity ?: return null
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(intent.component!!.className) as Class<Activity>
            return Robolectric.buildActivity(type, intent).setup().get()
        }

        /** Opens the club screen through the library, as the game does, and waits until it loaded. */
        fun showClub(host: HostActivity): Activity
        {
            host.openClub()
            val screen = launchStarted(host)!!
            runUntil { screen.findViewById<View>(R.id.progressBar)?.isShown != true }
            return screen
        }

        /**
         * Runs the main looper, where Volley and the loaders deliver their results from their own
         * threads, until [done] holds or [timeoutMs] has passed; tells whether it held.
         */
        fun runUntil(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean
        {
            val deadline = System.currentTimeMillis() + timeoutMs
            while (true)
            {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return true
                if (System.currentTimeMillis() > deadline) return false
                Thread.sleep(10)
            }
        }
    }
}
