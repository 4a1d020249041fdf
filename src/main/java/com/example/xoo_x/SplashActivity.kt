/*
 * Shows the splash layout full screen with the action bar hidden, then starts MainActivity after a
 * 3000 ms delay on the main looper.
 */
package com.example.xoo_x

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity

@SuppressLint("CustomSplashScreen")
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // --- Gestion des barres système ---
        window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_FULLSCREEN
                )
        window.statusBarColor = Color.TRANSPARENT

        supportActionBar?.hide()
        setContentView(R.layout.activity_splash)

        Handler(Looper.getMainLooper()).postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing takes the splash off the back stack, so pressing back in MainActivity does
            // not return here.
            finish()
        }, 3000)
    }
}
