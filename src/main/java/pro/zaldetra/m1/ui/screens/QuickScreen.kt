/*
 * Holds the shared helpers for the quick screen's action list and money display. NATIVE_FORMS is
 * the set of action keys that get a native form. actionVisual gives each key its icon and tint.
 * The two money helpers convert between pound text and whole minor units (hundredths), so amounts
 * are kept as Long values and only turned back into decimals for display. None of these hold
 * state, so they can be called from any composable in any order.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.FactCheck
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.NorthEast
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RemoveCircle
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.Scale
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.SouthWest
import androidx.compose.material.icons.filled.Undo
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material.icons.filled.Warning
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import java.util.Locale
import kotlin.math.roundToLong

// Action keys that have a native form on the quick screen.
val NATIVE_FORMS = setOf("sale", "purchase", "in", "out", "scrap_purchase",
    "start_order", "close_order", "run_hours_calculator", "report_stop", "meter_reading",
    "quality_result", "maintenance_wo", "approve_standard", "review_alerts", "waste_today",
    "stock_correction", "customer_return", "supplier_return",
    "wallet_collect", "wallet_pay", "cheque_deposit", "cheque_collect", "cheque_bounce",
    "bank_statement_photo", "pending_approvals")

// Parses a pound amount (thousands commas allowed) into minor units; unparsable input gives 0.
private fun toMinor(pounds: String): Long =
    ((pounds.replace(",", "").toDoubleOrNull() ?: 0.0) * 100).roundToLong()

/**
 * Maps an action key to its icon and ARGB tint by exact, case-sensitive match. Every key in
 * NATIVE_FORMS has its own branch. Any other key falls to the camera icon in slate, so it never
 * throws. Some keys share an icon and differ only by colour, such as the two returns, and wallet
 * collect versus wallet pay.
 */
fun actionVisual(key: String): Pair<ImageVector, Color> = when (key) {
    "sale" -> Icons.Filled.NorthEast to Color(0xFF059669)
    "purchase" -> Icons.Filled.SouthWest to Color(0xFF0284C7)
    "in" -> Icons.Filled.AddCircle to Color(0xFF0D9488)
    "out" -> Icons.Filled.RemoveCircle to Color(0xFFD97706)
    "start_order" -> Icons.Filled.PlayArrow to Color(0xFF059669)
    "close_order" -> Icons.Filled.Flag to Color(0xFF0D9488)
    "meter_reading" -> Icons.Filled.Bolt to Color(0xFFD97706)
    "report_stop" -> Icons.Filled.ReportProblem to Color(0xFFE11D48)
    "waste_today" -> Icons.Filled.Analytics to Color(0xFF1E293B)
    "quality_result" -> Icons.Filled.Science to Color(0xFF0891B2)
    "maintenance_wo" -> Icons.Filled.Build to Color(0xFFEA580C)
    "scrap_purchase" -> Icons.Filled.Scale to Color(0xFF4F46E5)
    "customer_return" -> Icons.Filled.Undo to Color(0xFFE11D48)
    "supplier_return" -> Icons.Filled.Undo to Color(0xFFEA580C)
    "stock_correction" -> Icons.Filled.EditNote to Color(0xFFD97706)
    "review_alerts" -> Icons.Filled.Notifications to Color(0xFFDC2626)
    "bank_statement_photo" -> Icons.Filled.PhotoCamera to Color(0xFF4338CA)
    "run_hours_calculator" -> Icons.Filled.Schedule to Color(0xFF0284C7)
    "approve_standard" -> Icons.Filled.Verified to Color(0xFF7C3AED)
    // Treasury actions.
    "wallet_collect" -> Icons.Filled.AccountBalanceWallet to Color(0xFF059669)
    "wallet_pay" -> Icons.Filled.AccountBalanceWallet to Color(0xFFB45309)
    "cheque_deposit" -> Icons.Filled.AccountBalance to Color(0xFF2563EB)
    "cheque_collect" -> Icons.Filled.CheckCircle to Color(0xFF0D9488)
    "cheque_bounce" -> Icons.Filled.Warning to Color(0xFFBE123C)
    "pending_approvals" -> Icons.Filled.FactCheck to Color(0xFF6D28D9)
    else -> Icons.Filled.PhotoCamera to Color(0xFF334155)
}
