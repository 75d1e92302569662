package pro.zaldetra.m1.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import pro.zaldetra.m1.data.AppUpdateInfo

/** The "Update Now" Button of the update dialog inside [ZaldetraApp]. */
@Composable
internal fun UpdateNowButton(
    viewModel: AppViewModel,
    update: AppUpdateInfo,
    context: Context,
) {
    // The dialog is dismissed before the launch, so it closes even when no app can open the URL;
    // startActivity throws then, and that is caught.
    Button(
        onClick = {
            viewModel.dismissUpdateDialog()
            // Open the download page in an external app
            val browse = Intent(Intent.ACTION_VIEW, Uri.parse(update.downloadUrl)).apply {
                // Required when the context is not an Activity; starting an activity from such a
                // context without this flag throws.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }

            runCatching { context.startActivity(browse) }
        },
        colors = ButtonDefaults.buttonColors(
            containerColor = MaterialTheme.colorScheme.primary
        ),
        content = UpdateDialogLabels.updateNow
    )
}
