package pro.zaldetra.m1

import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import pro.zaldetra.m1.ui.AppViewModel
import pro.zaldetra.m1.ui.ZaldetraApp

/** The activity's content: the same activity-scoped AppViewModel that MainActivity hands intents to. */
@Composable
fun OnCreateContent(activity: MainActivity) {
    ZaldetraApp(viewModel<AppViewModel>(viewModelStoreOwner = activity))
}
