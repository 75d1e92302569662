package pro.zaldetra.m1.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Keeps each button label as one shared lambda instance, so every recomposition passes the same
 * content object.
 */
internal object ComposableSingletonsZaldetraAppKt {

    /** Content of the "Update Now" Button inside [ZaldetraApp]. */
    internal val lambda1: @Composable RowScope.() -> Unit = {
        Text("Update Now")
    }

    /** Content of the "Later" TextButton inside [ZaldetraApp]. */
    internal val lambda2: @Composable RowScope.() -> Unit = {
        Text("Later")
    }
}
