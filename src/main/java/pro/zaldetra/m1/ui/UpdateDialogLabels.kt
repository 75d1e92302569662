package pro.zaldetra.m1.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Keeps each button label as one shared lambda instance, so every recomposition passes the same
 * content object.
 */
internal object UpdateDialogLabels {

    /** Content of the "Update Now" Button inside [ZaldetraApp]. */
    internal val updateNow: @Composable RowScope.() -> Unit = {
        Text("Update Now")
    }

    /** Content of the "Later" TextButton inside [ZaldetraApp]. */
    internal val later: @Composable RowScope.() -> Unit = {
        Text("Later")
    }
}
