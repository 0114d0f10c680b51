package com.talsano.myapplication

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Screen background colour, drawn behind both the display area and the button grid.
 */
private val BG           = Color(0xFF1C1C1E)
private val DISP_BG      = Color(0xFF000000)

// Number buttons
private val BTN_NUM      = Color(0xFF333333)     // Dark Grey look
private val BTN_OPS      = Color(0xFFFF9F0A)     // Orange

// Special Functions (AC, +/-, %)
private val BTN_FN       = Color(0xFF2C2C2E)     // Darker grey

private val TEXT         = Color.White
private val TEXT_OPS     = Color.White

@Composable
fun CalcScreen(onEquals: (String) -> Unit) {
    // Text of the current operand or last result; operations parse it back to a number each time.
    var display    by remember { mutableStateOf("0") }
    // Only digits and dots typed since the last "=" or AC, trimmed to its last 12 characters;
    // operators are never added.
    var expression by remember { mutableStateOf("") }
    // Left operand, captured from the display when an operator is pressed.
    var accumulator by remember { mutableStateOf(0.0) }
    // Operator symbol waiting for its right operand; an empty string means there is no pending
    // operation.
    var pendingOp  by remember { mutableStateOf("") }
    // True after an operator or "=", so the next digit replaces the display instead of appending
    // to it.
    var freshInput by remember { mutableStateOf(false) }

    // --- ACTIONS ---
    // Shows the result of the pending operation; the accumulator itself is left unchanged
    fun applyOp() {
        if (pendingOp.isEmpty()) return
        val b = display.toDoubleOrElse(0.0)
        // Symbols must match the button labels exactly, including the "−" minus sign rather than a
        // hyphen. A zero divisor gives NaN, which toDisplay shows as "Error".
        val result = when (pendingOp) {
            "+"  -> accumulator + b
            "−"  -> accumulator - b
            "×"  -> accumulator * b
            "÷"  -> if (b == 0.0) Double.NaN else accumulator / b
            else -> b
        }
        display = result.toDisplay()
    }

    fun onOp(op: String) {
        // An operator right after another only replaces it; no number was typed to apply it to.
        if (!freshInput) applyOp()
        // Reads the display after applyOp, so chaining works: with 2 + 3 ×, the display shows 5
        // and the accumulator becomes 5.
        accumulator = display.toDoubleOrElse(0.0)
        pendingOp = op
        freshInput = true
    }

    fun onEq() {
        // Called before applyOp, so the callback gets the typed characters and not the result.
        onEquals(expression)
        applyOp()
        // Clearing the operator makes a repeated "=" do nothing until a new operator is pressed.
        pendingOp = ""
        freshInput = true
        expression = ""
    }

    fun onClear() {
        display = "0"
        expression = ""
        accumulator = 0.0
        pendingOp = ""
        freshInput = false
    }

    // Logic for +/-
    fun onPlusMinus() {
        // Toggles the sign as text and leaves freshInput alone, so "0" becomes "-0" and later
        // digits still append after it.
        display = if (display.startsWith("-")) display.drop(1) else "-$display"
    }

    // Logic for %
    fun onPercent() {
        // Converts to a fraction (divide by 100)
        val value = display.toDoubleOrElse(0.0) / 100.0
        // For example, "50" becomes 0.5 and shows as "0.5". Text that does not parse counts as 0
        // and shows "0".
        display = value.toDisplay()
    }

    fun input(s: String) {
        // The first key of a new number replaces the display, and a lone "." becomes "0." so the
        // text stays parseable.
        if (freshInput) {
            display = if (s == ".") "0." else s
            freshInput = false
        } else if (display == "0" && s != ".") {
            display = s
        } else {
            // A second dot returns early, so it is left out of expression as well.
            if (s == "." && display.contains(".")) return
            display += s
        }
        expression += s
        if (expression.length > 12) expression = expression.takeLast(12)
    }

    // --- UI ---
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(BG)
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.Start
    ) {
        // Display Area
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(DISP_BG)
                .padding(horizontal = 24.dp, vertical = 32.dp),
            contentAlignment = Alignment.CenterEnd
        ) {
            // Shrinks the text as it grows: 11 or more characters use 36sp, 8 to 10 use 48sp, and
            // shorter text uses 72sp.
            val fontSize = when {
                display.length > 10 -> 36.sp
                display.length > 7  -> 48.sp
                else                -> 72.sp
            }
            Text(
                text = display,
                color = TEXT,
                fontSize = fontSize,
                fontWeight = FontWeight.Light,
                textAlign = TextAlign.End
            )
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Buttons Grid
        // Standard Calculator Layout: AC, +/-, %, ÷
        val rows = listOf(
            listOf("AC",   "+/−", "%",   "÷"),
            listOf("7",    "8",   "9",   "×"),
            listOf("4",    "5",   "6",   "−"),
            listOf("1",    "2",   "3",   "+"),
            listOf("0",    "",    ".",   "=")
        )

        rows.forEach { row ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                row.forEach { btnLabel ->
                    val isZero = btnLabel == "0" && row[0] == "0"
                    val isEmpty = btnLabel.isEmpty()
                    val isOp = btnLabel in listOf("÷", "×", "−", "+", "=")
                    // Check if it is a special function button
                    val isFn = btnLabel in listOf("AC", "+/−", "%")

                    val weight = if (isZero) 2f else 1f

                    if (isEmpty) {
                        // The empty label keeps only the gap of the column that the double-width "0"
                        // covers, so "." and "=" stay aligned with the rows above.
                        Spacer(Modifier)
                    } else {
                        val shape = if (isZero) RoundedCornerShape(50) else CircleShape

                        Box(
                            modifier = Modifier
                                .weight(weight)
                                .aspectRatio(if (isZero) 2.18f else 1f)
                                .clip(shape)
                                .background(
                                    if (isOp) BTN_OPS
                                    else if (isFn) BTN_FN  // Darker grey for special functions
                                    else BTN_NUM           // Dark Grey for numbers
                                )
                                .clickable {
                                    // Any label not matched here is a digit or ".", and goes to
                                    // input.
                                    when (btnLabel) {
                                        "AC" -> onClear()
                                        "=" -> onEq()
                                        "+", "−", "×", "÷" -> onOp(btnLabel)
                                        "+/−" -> onPlusMinus()
                                        "%" -> onPercent()
                                        else -> input(btnLabel)
                                    }
                                },
                            contentAlignment = if (isZero) Alignment.CenterStart else Alignment.Center
                        ) {
                            // Text color logic:
                            // Ops, Functions and Numbers = White, readable on every button colour
                            val txtColor = if (isFn) TEXT else TEXT_OPS

                            Text(
                                text = btnLabel,
                                modifier = if (isZero) Modifier.padding(start = 32.dp) else Modifier,
                                color = txtColor,
                                fontSize = 28.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Whole values print without a fraction, so 5.0 shows "5" and -0.0 shows "0". For 1e20, toLong
 * saturates at Long.MAX_VALUE, so the comparison fails and Double.toString gives "1.0E20".
 */
private fun Double.toDisplay(): String =
    if (isNaN() || isInfinite()) "Error"
    else if (this == toLong().toDouble()) toLong().toString()
    else toString()

/**
 * Any text that fails to parse, such as "Error", yields the given default instead of throwing.
 */
private fun String.toDoubleOrElse(default: Double): Double =
    try { toDouble() } catch (e: Exception) { default }
