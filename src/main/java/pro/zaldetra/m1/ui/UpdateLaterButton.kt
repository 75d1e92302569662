package pro.zaldetra.m1.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

/** The "Later" TextButton of the update dialog inside [ZaldetraApp]. */
@Composable
internal fun UpdateLaterButton(viewModel: AppViewModel) {
    // Only dismisses the dialog; unlike the update button, it opens nothing.
    TextButton(
        onClick = { viewModel.dismissUpdateDialog() },
        content = UpdateDialogLabels.later
    )
}
