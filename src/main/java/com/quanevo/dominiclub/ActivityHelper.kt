/*
 * Launches one of two screens from a FragmentActivity: DCActivity when both Helper connectivity
 * checks return true, and NIActivity otherwise.
 */
package com.quanevo.dominiclub

import android.content.Intent
import androidx.fragment.app.FragmentActivity
import kotlin.jvm.JvmStatic

class ActivityHelper
{
    companion object
    {
        @JvmStatic fun showClubActivity(activity : FragmentActivity)
        {
            // The && skips isInternetConnection whenever isInternetAvailable returns false.
            activity.startActivity(if (Helper.isInternetAvailable(activity) && Helper.isInternetConnection())
            {
                Intent(activity, DCActivity::class.java)
            }
            else
            {
                Intent(activity, NIActivity::class.java)
            })
        }
    }
}
