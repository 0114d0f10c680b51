/*
 * Shows a calculator whose equals key doubles as PIN entry. The typed buffer is compared with the
 * real and duress PINs from ConfigManager; on a match, SOSForegroundService disarms or enters
 * duress before MainActivity opens with a duress_mode extra. With no real PIN set and panic not
 * armed, onResume skips the calculator.
 */
package com.talsano.myapplication

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class CalculatorActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            CalcScreen({ handleEquals(it) })
        }
    }

    private fun handleEquals(buffer: String) {
        val cfg = ConfigManager(this)
        val realPin = cfg.sosRealPin
        val duressPin = cfg.sosDuressPin

        // Any other input stays on the calculator
        when {
            // The real PIN is tested first, so if both PINs hold the same text the real path wins;
            // a blank PIN never matches.
            realPin.isNotBlank() && buffer == realPin -> {
                // Real PIN: disarm and open the app normally
                SOSForegroundService.disarm(this)
                openMain(duressMode = false)
            }
            duressPin.isNotBlank() && buffer == duressPin -> {
                // Duress PIN: enter duress mode and open the app in duress mode
                SOSForegroundService.enterDuress(this)
                openMain(duressMode = true)
            }
            realPin.isBlank() && duressPin.isBlank() -> {
                // No PINs configured — open normally
                openMain(duressMode = false)
            }
        }
    }

    private fun openMain(duressMode: Boolean) {
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("duress_mode", duressMode)
        }
        startActivity(intent)
        // While panic is armed, the calculator stays in the back stack beneath MainActivity.
        if (!SOSForegroundService.isPanicArmed()) finish()
    }

    override fun onResume() {
        super.onResume()
        if (!SOSForegroundService.isPanicArmed() && ConfigManager(this).sosRealPin.isBlank()) {
            openMain(duressMode = false)
        }
    }
}
