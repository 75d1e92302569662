/*
 * Renders the create-order dialog's confirm button. A click passes the current asset id, title,
 * priority and description to the supplied callback, then closes the dialog and clears the title
 * and description. The shared states are owned by the caller.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import pro.zaldetra.m1.ui.theme.Emerald600

/**
 * MaintenanceScreen — create-order dialog confirm button.
 */
internal class MaintenanceScreenCreateOrderButton(
    private val onCreateWorkOrder: (String, String, String, String) -> Unit,
    private val newOrderAssetId: MutableState<String>,
    private val newOrderTitle: MutableState<String>,
    private val newOrderPriority: MutableState<String>,
    private val newOrderDesc: MutableState<String>,
    private val showCreateOrderDialog: MutableState<Boolean>,
    private val content: @Composable RowScope.() -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Click handler is remembered per onCreateWorkOrder callback
        val onClick = remember(onCreateWorkOrder) {
            {
                // The states are read when the button is clicked, not when the lambda is
                // remembered, so the cached handler still sees the latest edits.
                onCreateWorkOrder(newOrderAssetId.value, newOrderTitle.value, newOrderPriority.value, newOrderDesc.value)
                showCreateOrderDialog.value = false
                // Only title and description are reset; asset id and priority keep their values
                // for the next order.
                newOrderTitle.value = ""
                newOrderDesc.value = ""
            }
        }
        Button(
            onClick = onClick,
            colors = ButtonDefaults.buttonColors(containerColor = Emerald600),
            content = content,
        )
    }
}
