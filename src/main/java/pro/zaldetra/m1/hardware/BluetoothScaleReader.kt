package pro.zaldetra.m1.hardware

import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Reads the RLT-400 weight indicator through its BT578 serial adapter: paired devices from the
 * system's BluetoothAdapter, an RFCOMM (SPP) socket, and each text line parsed into [liveFrame].
 * Without an adapter or the Bluetooth permission it reports that in [statusText] and never throws.
 */
class BluetoothScaleReader(context: Context) {
    data class Frame(val weightKg: Int, val stable: Boolean, val raw: String?)

    private val adapter = try {
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    } catch (_: Exception) { null }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var socket: BluetoothSocket? = null

    private val _liveFrame = MutableStateFlow<Frame?>(null)
    val liveFrame: StateFlow<Frame?> = _liveFrame.asStateFlow()
    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()
    private val _statusText = MutableStateFlow<String?>(null)
    val statusText: StateFlow<String?> = _statusText.asStateFlow()

    /** (name, MAC) of the bonded devices; empty when Bluetooth is missing, off or not permitted. */
    fun listPairedDevices(): List<Pair<String, String>> {
        if (adapter == null) {
            _statusText.value = "البلوتوث غير متاح على هذا الجهاز"
            return emptyList()
        }
        return try {
            adapter.bondedDevices.orEmpty().map { (it.name ?: it.address) to it.address }
        } catch (_: SecurityException) {
            _statusText.value = "لم يُمنح إذن البلوتوث للتطبيق"
            emptyList()
        }
    }

    /** Connects to [address] over SPP and reads frames until the link drops or [disconnect]. */
    fun connectSpp(address: String) {
        disconnect()
        _statusText.value = "جاري الاتصال بـ $address…"
        scope.launch {
            try {
                val bt = adapter ?: throw IllegalStateException("البلوتوث غير متاح على هذا الجهاز")
                val device = bt.getRemoteDevice(address)
                val s = device.createRfcommSocketToServiceRecord(SPP_UUID)
                socket = s
                s.connect()
                _isConnected.value = true
                _statusText.value = "متصل بالميزان ${device.name ?: address}"
                s.inputStream.bufferedReader(Charsets.US_ASCII).forEachLine { line ->
                    parseFrame(line)?.let { _liveFrame.value = it }
                }
                _statusText.value = "انقطع الاتصال بالميزان"
            } catch (e: SecurityException) {
                _statusText.value = "لم يُمنح إذن البلوتوث للتطبيق"
            } catch (e: Exception) {
                // A closed socket after disconnect() is not a failure to report.
                if (socket != null) _statusText.value = "تعذر الاتصال بالميزان $address: ${e.message ?: e.javaClass.simpleName}"
            } finally {
                _isConnected.value = false
            }
        }
    }

    fun disconnect() {
        val s = socket ?: return
        socket = null
        try { s.close() } catch (_: Exception) {}
        _isConnected.value = false
        _statusText.value = "تم فصل الميزان"
    }

    fun close() {
        disconnect()
        scope.cancel()
    }

    companion object {
        private val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
        private val WEIGHT = Regex("""([+-]?\d+(?:\.\d+)?)""")

        /**
         * One indicator line, e.g. "ST,GS,+0014850kg" (stable) or "US,GS,+0014790kg" (in motion).
         * A line without a status prefix counts as stable; a line without a number is skipped.
         */
        fun parseFrame(line: String): Frame? {
            val raw = line.trim()
            val number = WEIGHT.find(raw.substringAfterLast(','))?.value ?: return null
            val kg = number.toDoubleOrNull()?.let { Math.round(it).toInt() } ?: return null
            val stable = !raw.startsWith("US", ignoreCase = true) && !raw.startsWith("OL", ignoreCase = true)
            return Frame(kg, stable, raw)
        }
    }
}
