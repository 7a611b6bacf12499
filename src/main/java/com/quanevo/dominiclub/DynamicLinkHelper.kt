/*
 * Builds a Firebase invite link to this app's Play Store page, tagged with the current user id,
 * then shortens it, stores it and shares it through a text chooser. It also reads the invitedBy
 * value back from incoming deep links. Sharing runs in stages: stage1 builds the long link and
 * asks for a short one, and only a successful result goes on to stage2, which puts the link into
 * the localized message and opens the chooser. A failure leaves no dialog and nothing stored.
 * onLinkReceived writes into the shared Helper.m_gameInfo.
 */
package com.quanevo.dominiclub

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.google.firebase.dynamiclinks.DynamicLink
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks

class DynamicLinkHelper {
    companion object staticFields{
        @JvmStatic
        fun showShareDialog(activity : Activity) {
            stage1LinkGeneration(activity)
        }


        fun getGPLinkByPkg(id: String, shortLink:Boolean) : String
        {

            val marketLinkPrefix = if (shortLink) {
                "market://details?id="

            } else {

                "https://play.google.com/store/apps/details?id="
            }

            return  marketLinkPrefix + id
        }

        fun stage1LinkGeneration (activity: Activity)
        {
            val pkg = activity.packageName

            val GPLink = getGPLinkByPkg(pkg,false)

            val fullLink = StringBuilder()
            // Gives ...details?id=<package>&invitedBy=<user id>; onLinkReceived later pulls out
            // this invitedBy value.
            fullLink.append(GPLink).append("&invitedBy=").append(UserInfoHelper.getCrtUserId())

            val link : Uri = Uri.parse(fullLink.toString())

            // The long link falls back to the plain store page on Android and is tagged for
            // analytics with the game id as source and the package name as medium.
            val dynamicLink = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(link)
                .setDomainUriPrefix(activity.getString(R.string.dynamic_links_url_prefix))
                .setAndroidParameters(
                    DynamicLink.AndroidParameters.Builder(pkg)
                        .setFallbackUrl(Uri.parse(GPLink))

                        .build()
                )
                .setGoogleAnalyticsParameters(
                    DynamicLink.GoogleAnalyticsParameters.Builder()
                        .setSource(Helper.m_gameInfo.m_gameId)
                        .setCampaign("invite_friend")
                        .setMedium(pkg)
                        .build()
                ).buildDynamicLink()


            // Shortening is asynchronous, so showShareDialog returns before anything is stored or
            // shown; both happen only in the success callback.
            FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLongLink(dynamicLink.uri)
                .buildShortDynamicLink()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val shortDynamicLink = "${task.result.shortLink}"

                        Helper.saveString(activity,
                            STORED_INVITE_LINK_KEY, shortDynamicLink)

                        stage2TextGeneration(activity, shortDynamicLink)
                    }
                }
                .addOnFailureListener {

                }
        }

        fun stage2TextGeneration(activity: Activity, shortDynamicLink:String){
            var shareMsg = activity.getString(R.string.token_invite_friend_msg)


            // Replaces every copy of the placeholder; a message without it is shared without the
            // link.
            shareMsg = shareMsg.replace(
                "%game_dynamic_link%",
                shortDynamicLink)

            showShareDialogInternal(activity, shareMsg)

        }

        private fun showShareDialogInternal(activity: Activity, textToShare : String)
        {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"

            sendIntent.putExtra(Intent.EXTRA_TEXT,
                textToShare)

            activity
                .startActivity(
                    Intent.createChooser(
                        sendIntent,
                        activity.getString(R.string.token_invite_friend)
                    )
                )

        }

        @JvmStatic
        fun onLinkReceived (deeplink: String ){
            val link = Uri.parse (Uri.decode (deeplink))
            val keysForSearch = arrayListOf ("invitedBy" )

            for(key in link.queryParameterNames) {
                if (!keysForSearch.contains (key)){
                    continue
                }
                val value = link.getQueryParameter (key)
                if (value != null) {
                    Helper.m_gameInfo.m_invitedBy = value
                }
                break;
            }
        }

        /**
         * Preference key under which the latest short link is saved with Helper.saveString.
         */
        internal  val STORED_INVITE_LINK_KEY = "STORED_INVITE_LINK_KEY"
    }








}
