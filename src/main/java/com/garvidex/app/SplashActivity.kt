/*
 * The 400 ms wait runs in lifecycleScope, so if the splash is destroyed before it ends, the
 * coroutine is cancelled and MainActivity is never started.
 */
package com.garvidex.app

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Launch screen that hands off to MainActivity after a short delay and finishes itself. */
class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Give the logo a moment to land, then hand off to the shell.
        lifecycleScope.launch {
            delay(400)
            startActivity(Intent(this@SplashActivity, MainActivity::class.java))
            // Finishing removes the splash from the back stack, so Back from MainActivity does not
            // return to it.
            finish()
        }
    }
}
