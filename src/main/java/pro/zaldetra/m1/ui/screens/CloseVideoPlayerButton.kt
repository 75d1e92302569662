/*
 * Composable button that closes the video player dialog by clearing the shared message state that
 * keeps it open.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pro.zaldetra.m1.data.TeamMessage

class CloseVideoPlayerButton(private val showVideoPlayerDialog: MutableState<TeamMessage?>) {
  @Composable
  operator fun invoke() {
    // Null here means no message is playing.
    Button(onClick = { showVideoPlayerDialog.value = null } , content = { androidx.compose.material3.Text("إغلاق المشغل") })
  }
}
