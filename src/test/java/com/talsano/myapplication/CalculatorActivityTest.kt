/*
 * Tests the PIN gate in front of the app and the calculator's own keys. Each test writes the
 * stored real and duress PINs, may arm duress, launches the calculator and types keys through
 * ComposeUi. It then checks which activity was started and its duress_mode extra, whether
 * SOSForegroundService panic is armed, and whether the calculator finished. The page test saves
 * the PINs through the bridge instead, so the same gate is checked against what the page stores.
 */
package com.talsano.myapplication

import android.content.Context
import android.content.Intent
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalculatorActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun setPins(real: String, duress: String) {
        // commit writes synchronously, so both PINs are in place before the launch() that follows
        // in the same test.
        app.getSharedPreferences(ConfigManager.PREFS, Context.MODE_PRIVATE).edit()
            .putString("sos_real_pin", real).putString("sos_duress_pin", duress).commit()
    }

    private fun launch() = Robolectric.buildActivity(CalculatorActivity::class.java).setup().get()

    /**
     * Robolectric hands back and removes the next started intent, or null when none is queued, so
     * each call looks only at intents started since the last one.
     */
    private fun CalculatorActivity.opened(): Intent? = shadowOf(this).nextStartedActivity

    /**
     * The panic state is reached through the service class rather than an instance, so it would
     * outlive the test; disarming after each test keeps an armed duress from leaking into the
     * next.
     */
    @After fun disarm() = SOSForegroundService.disarm(app)

    @Test fun realPinDisarmsAndOpensTheApp() {
        setPins("1234", "9999")
        // Duress is armed first so the test can show that the real PIN clears it, as checked by
        // isPanicArmed being false.
        SOSForegroundService.enterDuress(app)
        val calc = launch()
        ComposeUi(calc).press("1", "2", "3", "4", "=")
        val intent = calc.opened()!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertFalse(intent.getBooleanExtra("duress_mode", true))
        assertFalse(SOSForegroundService.isPanicArmed())
        assertTrue(calc.isFinishing)
    }

    @Test fun duressPinEntersDuressAndKeepsTheCalculator() {
        setPins("1234", "9999")
        val calc = launch()
        ComposeUi(calc).press("9", "9", "9", "9", "=")
        val intent = calc.opened()!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.getBooleanExtra("duress_mode", false))
        assertTrue(SOSForegroundService.isPanicArmed())
        // Entering duress also starts SOSForegroundService, besides opening the app with the
        // duress extra.
        assertEquals(SOSForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertFalse(calc.isFinishing)
    }

    @Test fun wrongEntryStaysOnTheCalculator() {
        setPins("1234", "9999")
        val calc = launch()
        ComposeUi(calc).press("1", "2", "3", "5", "=")
        assertNull(calc.opened())
        assertFalse(calc.isFinishing)
    }

    @Test fun emptyEntryNeverMatchesAnUnsetPin() {
        // With the duress PIN empty, pressing "=" on an empty entry must not count as a match and
        // must open nothing.
        setPins("1234", "")
        val calc = launch()
        ComposeUi(calc).press("=")
        assertNull(calc.opened())
    }

    @Test fun withNoPinsTheAppOpens() {
        // With both PINs empty there is no gate, so the app opens at launch without any key press
        // and the calculator finishes.
        setPins("", "")
        val calc = launch()
        assertEquals(MainActivity::class.java.name, calc.opened()!!.component!!.className)
        assertTrue(calc.isFinishing)
    }

    @Test fun pinsAndMinerIdSavedFromThePage() = Relay().use { relay ->
        setPins("", "")
        ConfigManager(app).setOutsideBase(relay.url)
        val page = AppPage()
        // The duress PIN is sent with surrounding spaces, yet typing 9999 later enters duress, so
        // the spaces are trimmed when the setting is saved.
        page.bridge.saveSettings("1234", " 9999 ", "miner-1", "", "", "")
        page.bridge.checkCallBalance()
        assertEquals(0L, page.await("onCallBalanceChecked").getLong(0)) // the stub's balance, not -1
        shadowOf(app).clearNextStartedActivities() // the page's permission request
        val calc = launch()
        assertNull(calc.opened()) // the gate is on
        ComposeUi(calc).press("1", "2", "3", "4", "=")
        assertFalse(calc.opened()!!.getBooleanExtra("duress_mode", true))
        val again = launch()
        ComposeUi(again).press("9", "9", "9", "9", "=")
        assertTrue(again.opened()!!.getBooleanExtra("duress_mode", false))
    }

    @Test fun arithmetic() {
        setPins("1234", "")
        val ui = ComposeUi(launch())
        // Each result starts with AC so no entry carries over. single() requires exactly one
        // non-clickable text, the display. For example, "5","0","%" gives 50% = 0.5, and
        // "2","+","3","+","5","=" keeps a running total of 5 and then 10.
        fun result(vararg keys: String): String { ui.press("AC", *keys); return ui.texts().single() }
        assertEquals("15", result("7", "+", "8", "="))
        assertEquals("-5", result("4", "−", "9", "="))
        assertEquals("42", result("6", "×", "7", "="))
        assertEquals("3.5", result("7", "÷", "2", "="))
        assertEquals("Error", result("8", "÷", "0", "="))
        assertEquals("0.5", result("5", "0", "%"))
        assertEquals("-5", result("5", "+/−"))
        assertEquals("10", result("2", "+", "3", "+", "5", "="))
        assertEquals("-1", result("2", "+", "−", "3", "=")) // a second operator replaces the first
        // The last row lines up with the rows above, and every label is readable on its button.
        assertEquals(listOf(ui.left("9"), ui.left("+")), listOf(ui.left("."), ui.left("=")))
        assertEquals(androidx.compose.ui.graphics.Color.White, ui.textColor("AC"))
    }
}
