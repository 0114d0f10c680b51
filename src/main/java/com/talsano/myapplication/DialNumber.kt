/*
 * Opens the phone dialer with a number already filled in, and ignores any failure to launch it.
 */
package com.talsano.myapplication

import android.content.Intent
import android.net.Uri

internal fun MainActivity.dialNumber(num: String) {
        try {
            val intent = Intent(Intent.ACTION_DIAL)
            // Keeps only digits and plus signs, so "+1 (555) 123" becomes "+1555123".
            val clean = num.filter { it.isDigit() || it == '+' }
            intent.data = Uri.parse("tel:$clean")
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } catch (e: Exception) {}
    }
