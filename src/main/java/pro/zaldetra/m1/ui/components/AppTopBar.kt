/*
 * Draws the app's top bar: a title with a company initial tile and name, a leading menu icon, and
 * three action icons whose taps go to callbacks supplied by the caller. The one piece of state
 * kept here is a remembered flag that decides whether a logout confirmation dialog is shown. The
 * unread count, the branding and the navigation actions all come from the caller. Logout runs only
 * from the dialog's confirm button, which clears the flag before calling onLogout. Small private
 * composables supply the dialog labels and the icons.
 */
package pro.zaldetra.m1.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.zaldetra.m1.config.BrandConfig
import pro.zaldetra.m1.data.CompanyBranding
import pro.zaldetra.m1.data.UserProfile
import pro.zaldetra.m1.ui.theme.CardHairline
import pro.zaldetra.m1.ui.theme.VodafoneRed

/**
 * The opt-in is required because TopAppBar and TopAppBarDefaults are marked experimental in
 * Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppTopBar(
    profile: UserProfile?,
    branding: CompanyBranding? = null,
    unreadNotificationsCount: Int = 0,
    onOpenDrawer: () -> Unit,
    onOpenNotifications: () -> Unit,
    onRefresh: () -> Unit,
    onOpenRoleSwitcher: () -> Unit,
    onOpenCompanySwitcher: () -> Unit,
    onOpenCompanyInfo: () -> Unit,
    onLogout: () -> Unit
) {
    // Because this uses remember, the flag survives recomposition but is lost when the bar leaves
    // composition. It starts false, so no dialog shows on first draw.
    var showLogoutDialog by remember { mutableStateOf(false) }
    // A null branding, a null name, or a blank name such as three spaces falls back to
    // BrandConfig.current.shortName. The chosen name feeds both the title text and the logo
    // initial.
    val displayCompanyName = branding?.name?.takeIf { it.isNotBlank() } ?: BrandConfig.current.shortName

    // The dialog is only composed while the flag is true. An outside tap, back press or the cancel
    // button just resets the flag and never reaches onLogout.
    if (showLogoutDialog) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        showLogoutDialog = false
                        onLogout()
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = VodafoneRed)
                ) {
                    LogoutConfirmText()
                }
            },
            dismissButton = {
                TextButton(onClick = { showLogoutDialog = false }) {
                    CancelText()
                }
            },
            title = { DialogTitle() },
            text = { DialogText() }
        )
    }

    // Only the container color is overridden, to the theme's surface color. Every other bar color
    // keeps its TopAppBarDefaults value.
    val colors = TopAppBarDefaults.topAppBarColors(
        containerColor = MaterialTheme.colorScheme.surface
    )

    TopAppBar(
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // clip comes before clickable and uses the same 10dp radius as the shape, so the
                // tap ripple stays inside the rounded tile. Tapping the tile calls
                // onOpenCompanyInfo.
                Surface(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { onOpenCompanyInfo() },
                    shape = RoundedCornerShape(10.dp),
                    color = Color.White,
                    border = BorderStroke(1.dp, CardHairline)
                ) {
                    CompanyLogo(displayCompanyName)
                }
                Spacer(Modifier.width(10.dp))
                // maxLines = 1 keeps a long company name on a single line inside the bar.
                Text(
                    text = displayCompanyName,
                    maxLines = 1,
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.2.sp
                    )
                )
            }
        },
        navigationIcon = {
            IconButton(onClick = onOpenDrawer) { MenuIcon() }
        },
        actions = {
            IconButton(onClick = onOpenNotifications) { NotificationsIcon(unreadNotificationsCount) }
            IconButton(onClick = onRefresh) { RefreshIcon() }
            // الثلاث نقاط → تسجيل خروج
            IconButton(onClick = { showLogoutDialog = true }) { MoreIcon() }
        },
        colors = colors
    )
}

/**
 * These are the dialog labels. The confirm button and the title show the same string.
 */
@Composable
private fun LogoutConfirmText() = Text("تسجيل الخروج")

@Composable
private fun CancelText() = Text("إلغاء")

@Composable
private fun DialogTitle() = Text("تسجيل الخروج")

@Composable
private fun DialogText() = Text("هل تريد إنهاء الجلسة والرجوع لشاشة تسجيل الدخول؟")

/** The company's initial on the logo tile. */
@Composable
private fun CompanyLogo(name: String) {
    // fillMaxSize stretches the box over the 36dp tile, so the initial is centred within it.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // take(1) gives the first character, so "Zeta" shows "Z". An empty name yields empty text
        // rather than throwing.
        Text(name.take(1), color = VodafoneRed, fontWeight = FontWeight.Bold)
    }
}

/**
 * Each icon's contentDescription gives screen readers a label, since these buttons have no visible
 * text.
 */
@Composable
private fun MenuIcon() = Icon(Icons.Filled.Menu, contentDescription = "القائمة")

@Composable
private fun NotificationsIcon(unreadCount: Int) {
    // The badge appears only when the count is above zero, so zero or a negative count hides it.
    // The number is shown uncapped, so 120 displays as "120".
    BadgedBox(badge = { if (unreadCount > 0) Badge { Text(unreadCount.toString()) } }) {
        Icon(Icons.Filled.Notifications, contentDescription = "التنبيهات")
    }
}

@Composable
private fun RefreshIcon() = Icon(Icons.Filled.Refresh, contentDescription = "تحديث")

@Composable
private fun MoreIcon() = Icon(Icons.Filled.MoreVert, contentDescription = "المزيد")
