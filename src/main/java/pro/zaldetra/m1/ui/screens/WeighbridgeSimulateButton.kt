package pro.zaldetra.m1.ui.screens

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Тестовая кнопка на весах: передаёт в onSimulateScale вес 18450 с источником
 * «simulator» и закрывает выбор BT-устройства.
 */
@Composable
private fun WeighbridgeSimulateButton(
    onSimulateScale: (Int, String, String?) -> Unit,
    showBtPicker: MutableState<Boolean>,
) {
    // Reports the fixed reading first, then hides the device picker; the third argument is always
    // null.
    Button(onClick = { onSimulateScale(18450, "simulator", null)
                       showBtPicker.value = false }) {
        // Label shows 18450 divided by 1000; change both together.
        Text("⚖ Симулировать взвешивание 18.45 кг")
    }
}
