/*
 * Checks the invite flow and the support and privacy links: reading invitedBy from an incoming
 * link, the short link that the invite button builds and stores, and the intents that the screen
 * starts. Each test clicks a control and then reads the next started activity from the Robolectric
 * shadow, so a null result means nothing was launched.
 */
package com.quanevo.tests

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.quanevo.dominiclub.DynamicLinkHelper
import com.quanevo.dominiclub.Helper
import com.quanevo.dominiclub.R
import com.quanevo.gamehost.HostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The inviter's link, invite a friend, contact support, privacy policy. */
@RunWith(RobolectricTestRunner::class)
class InviteAndSupportTest : ClubTest()
{
    @Test
    fun onLinkReceivedTakesOnlyInvitedByEncodedOrNot()
    {
        // The first link is percent-encoded as a whole, so onLinkReceived must decode it before
        // reading the query; the second has no invitedBy and must leave the earlier value
        // unchanged.
        DynamicLinkHelper.onLinkReceived(Uri.encode("https://example.com/?source=ad&invitedBy=friend-7"))
        assertEquals("friend-7", Helper.m_gameInfo.m_invitedBy)
        DynamicLinkHelper.onLinkReceived("https://example.com/?source=ad")
        assertEquals("friend-7", Helper.m_gameInfo.m_invitedBy)
    }

    @Test
    fun inviteSharesShortLinkOfThePlayersDynamicLink()
    {
        val host = HostActivity.start()
        signIn("player-1", "player@example.com")
        val club = openClub(host)
        club.findViewById<View>(R.id.inviteFriendBtn).performClick()
        // The share starts only after the short link has been built, so the test waits until some
        // activity was started.
        HostActivity.runUntil { shadowOf(club).peekNextStartedActivity() != null }

        val pkg = context.packageName
        val playLink = "https://play.google.com/store/apps/details?id=$pkg"
        // Rebuilds the long link with the parameters the library is expected to use, then asks
        // FirebaseDynamicLinks for its short link; that must equal the one stored under
        // STORED_INVITE_LINK_KEY and the one in the share text.
        val longLink = Uri.parse("https://invite.club.example.com").buildUpon()
            .appendQueryParameter("link", "$playLink&invitedBy=player-1")
            .appendQueryParameter("apn", pkg)
            .appendQueryParameter("afl", playLink)
            .appendQueryParameter("utm_source", pkg)
            .appendQueryParameter("utm_campaign", "invite_friend")
            .appendQueryParameter("utm_medium", pkg).build()
        val shortLink = FirebaseDynamicLinks.getInstance().createDynamicLink().setLongLink(longLink)
            .buildShortDynamicLink().result.shortLink.toString()
        assertEquals(shortLink, Helper.getString(club, DynamicLinkHelper.STORED_INVITE_LINK_KEY))

        val chooser = shadowOf(club).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Invite a friend", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The untyped getParcelableExtra is deprecated from API 33 in favour of the overload that
        // takes a class.
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Join me in the club: $shortLink", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun contactSupportOpensEmailAppOnlyWhenOneResolves()
    {
        val club = openClub()
        club.findViewById<View>(R.id.contactSupportTV).performClick()
        // With no app handling mailto, the click starts nothing at all.
        assertNull(shadowOf(club).nextStartedActivity)

        val mailApp = ComponentName("com.example.mail", "com.example.mail.Compose")
        // Registers a mail activity whose filter takes SENDTO with the mailto scheme and the
        // default category, so the second click resolves to exactly this app.
        shadowOf(context.packageManager).addActivityIfNotPresent(mailApp)
        shadowOf(context.packageManager).addIntentFilterForActivity(mailApp,
            IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto"); addCategory(Intent.CATEGORY_DEFAULT) })
        club.findViewById<View>(R.id.contactSupportTV).performClick()
        val email = shadowOf(club).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, email.action)
        // The subject carries the library build and the app label as plain text inside the mailto
        // URI.
        assertEquals("mailto:support@club.example.com?subject=Club support 1.0.1190 question about Sample Game",
            email.data.toString())
    }

    @Test
    fun privacyPolicyOpensItsUrl()
    {
        val club = openClub()
        club.findViewById<View>(R.id.privacyPoliciyTV).performClick()
        val view = shadowOf(club).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://club.example.com/privacy", view.data.toString())
    }
}
