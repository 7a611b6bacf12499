// The README's start command (mvn test -Pstart): runs the host stand-in under Robolectric with the
// game server stand-in, opens the club screen through showClubActivity, and prints what it shows
// and each native callback as it fires.
package com.quanevo.gamehost

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.quanevo.dominiclub.ServerHelper
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HostStart
{
    @Test
    fun start()
    {
        GameServer(JSONObject(HostActivity.CLUB_CONFIG)).use { server ->
            println("game server stand-in: ${server.url}")
            ServerHelper.m_serverUrl = server.url
            val club = HostActivity.showClub(HostActivity.start())
            println("showClubActivity opened ${club.javaClass.simpleName}")
            println("the screen shows:")
            printViews(club.window.decorView)
            saveScreen(club.window.decorView, File("target/club-screen.png"))
        }
    }

    /** Robolectric's native graphics mode draws the screen as a device would. */
    private fun saveScreen(view: View, file: File)
    {
        view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1280, 720)
        val bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("the screen is saved in ${file.absolutePath}")
    }

    private fun printViews(view: View)
    {
        if (view.visibility != View.VISIBLE) return
        val name = if (view.id > 0) view.resources.getResourceEntryName(view.id) else ""
        when (view)
        {
            is TextView -> println("  $name: ${view.text}")
            is ImageView -> if (name.isNotEmpty()) println("  $name: [image]")
            is ViewGroup -> for (i in 0 until view.childCount) printViews(view.getChildAt(i))
        }
    }
}
