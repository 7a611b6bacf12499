/*
 * Shows the no-internet screen full-screen and locked to landscape; both buttons simply finish the
 * activity.
 */
package com.quanevo.dominiclub

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity

class NIActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // SENSOR_LANDSCAPE allows either landscape direction, following the device sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        setContentView(R.layout.no_internet_connection_activity)

        // The generic type must match the view in the layout, or the cast throws; a missing id
        // leaves null and the listener call throws.
        var closeBtn = findViewById<Button>(R.id.closeBtn)
        closeBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        var okBtn = findViewById<ImageButton>(R.id.okBtn)
        okBtn.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }
}
