package com.talsano.myapplication

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.TextLayoutResult
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/** Drives a composed screen through its semantics tree (no Compose test library here). */
class ComposeUi(private val activity: Activity) {

    fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))

    private fun root(v: View): RootForTest? = when (v) {
        is RootForTest -> v
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { root(v.getChildAt(it)) }
        else -> null
    }

    private fun nodes(): List<SemanticsNode> {
        settle()
        return root(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
    }

    private fun SemanticsNode.text() =
        config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text }

    /** Clicks the clickable node whose text (or icon description) is [label]. */
    fun click(label: String) = clickWhere { it.text() == label || it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(label) == true }

    /** Clicks the clickable node whose texts include [part], such as a cell with a name under initials. */
    fun clickHaving(part: String) = clickWhere { it.text()?.contains(part) == true }

    private fun node(label: String) = nodes().first { it.text() == label }

    /** The left edge of the node whose text is [label], as laid out. */
    fun left(label: String) = node(label).boundsInRoot.left

    /** The colour of the text [label]. */
    fun textColor(label: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        node(label).config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layouts)
        return layouts.single().layoutInput.style.color
    }

    private fun clickWhere(match: (SemanticsNode) -> Boolean) {
        val node = nodes().first { it.config.contains(SemanticsActions.OnClick) && match(it) }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Types each key label in turn. */
    fun press(vararg labels: String) = labels.forEach { click(it) }

    /** Texts of the nodes that are not clickable (labels, displays). */
    fun texts(): List<String> =
        nodes().filter { !it.config.contains(SemanticsActions.OnClick) }.mapNotNull { it.text() }
}
