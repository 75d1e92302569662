/*
 * Draws the app's bottom navigation bar and reports taps through onTabSelected, so the caller owns
 * which tab is current and passes it back in as currentTab. The role string decides which items
 * appear: portal roles lose the quick tab, and RoleAccess decides whether the middle slot opens
 * sales or purchasing, falls back to inventory, or is left out. The bar therefore holds three to
 * five items. The dashboard, advisor and collaboration items are shown for every role. Three items
 * carry count badges, and each label switches to a different text while its tab is selected.
 */
package pro.zaldetra.m1.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import pro.zaldetra.m1.ui.AppNavTab
import pro.zaldetra.m1.ui.RoleAccess
import pro.zaldetra.m1.ui.theme.CoolGray
import pro.zaldetra.m1.ui.theme.PureWhite
import pro.zaldetra.m1.ui.theme.VodafoneRed
import pro.zaldetra.m1.ui.theme.VodafoneSoftRed

/**
 * The badge counts are only displayed, never changed here; the caller must recompose with new
 * values for badges to update.
 */
@Composable
fun AppBottomBar(
    currentTab: AppNavTab,
    onTabSelected: (AppNavTab) -> Unit,
    lowStockCount: Int = 2,
    openOrdersCount: Int = 3,
    collabUnreadCount: Int = 0,
    /** CUSTOMER_PORTAL / SUPPLIER_PORTAL — تبويبات محدودة */
    role: String? = null,
) {
    // The nullable String equals extension returns false for a null role here, so a null role
    // counts as a non-portal user; for example "customer_portal" matches because case is ignored.
    val portalUser = role.equals("CUSTOMER_PORTAL", ignoreCase = true) ||
        role.equals("SUPPLIER_PORTAL", ignoreCase = true)

    // One colors object is built per composition and shared by every item, so all items use the
    // same selected and unselected styling.
    val colors = NavigationBarItemDefaults.colors(
        selectedIconColor = VodafoneRed,
        selectedTextColor = VodafoneRed,
        indicatorColor = VodafoneSoftRed,
        unselectedIconColor = CoolGray,
        unselectedTextColor = CoolGray,
    )

    NavigationBar(
        containerColor = PureWhite,
        tonalElevation = 6.dp,
    ) {
        // The dashboard item has no role check and appears for every user.
        NavigationBarItem(
            selected = currentTab == AppNavTab.DASHBOARD,
            onClick = { onTabSelected(AppNavTab.DASHBOARD) },
            icon = { Icon(Icons.Filled.Dashboard, contentDescription = null) },
            label = { Text(if (currentTab == AppNavTab.DASHBOARD) "ملخص" else "الرئيسية") },
            colors = colors,
        )

        // Only the two portal roles are kept off the quick tab; all other roles, including null,
        // see it.
        if (!portalUser) {
            NavigationBarItem(
                selected = currentTab == AppNavTab.QUICK,
                onClick = { onTabSelected(AppNavTab.QUICK) },
                icon = { Icon(Icons.Filled.Bolt, contentDescription = null) },
                label = { Text(if (currentTab == AppNavTab.QUICK) "عمليات سريعة" else "سريع") },
                colors = colors,
            )
        }

        // At most one of the two branches runs, so sales and purchasing share a single slot and
        // inventory only gets it when neither of them can be opened.
        if (RoleAccess.canOpen(AppNavTab.SALES, role) || RoleAccess.canOpen(AppNavTab.PURCHASING, role)) {
            // The item is highlighted for either tab, so a user whose current tab is PURCHASING
            // still sees it selected even if a tap would open SALES.
            NavigationBarItem(
                selected = currentTab == AppNavTab.SALES || currentTab == AppNavTab.PURCHASING,
                onClick = {
                    onTabSelected(
                        if (RoleAccess.canOpen(AppNavTab.SALES, role)) {
                            AppNavTab.SALES
                        } else {
                            AppNavTab.PURCHASING
                        }
                    )
                },
                icon = {
                    BadgedBox(
                        badge = {
                            if (openOrdersCount > 0) {
                                // A count of zero or less shows no badge. The defaults of 3 open
                                // orders and 2 low-stock items still show badges unless the caller
                                // passes real counts.
                                Badge { Text(openOrdersCount.toString()) }
                            }
                        },
                    ) {
                        Icon(Icons.Filled.PointOfSale, contentDescription = null)
                    }
                },
                label = { Text(if (currentTab == AppNavTab.SALES || currentTab == AppNavTab.PURCHASING) "المطلوبات" else "مطلوبات") },
                colors = colors,
            )
        } else if (RoleAccess.canOpen(AppNavTab.INVENTORY, role)) {
            // The lowStockCount badge only appears in this fallback branch, so users who get the
            // sales or purchasing item never see the low-stock count.
            NavigationBarItem(
                selected = currentTab == AppNavTab.INVENTORY,
                onClick = { onTabSelected(AppNavTab.INVENTORY) },
                icon = {
                    BadgedBox(
                        badge = {
                            if (lowStockCount > 0) {
                                Badge { Text(lowStockCount.toString()) }
                            }
                        },
                    ) {
                        Icon(Icons.Filled.Inventory2, contentDescription = null)
                    }
                },
                label = { Text(if (currentTab == AppNavTab.INVENTORY) "الأصناف" else "مخزن") },
                colors = colors,
            )
        }

        // The advisor item has no role check and always appears.
        NavigationBarItem(
            selected = currentTab == AppNavTab.ADVISOR,
            onClick = { onTabSelected(AppNavTab.ADVISOR) },
            icon = { Icon(Icons.Filled.SmartToy, contentDescription = null) },
            label = { Text(if (currentTab == AppNavTab.ADVISOR) "المستشار" else "ذكاء") },
            colors = colors,
        )

        // The unread badge defaults to 0, so it stays hidden unless the caller passes a positive
        // count.
        NavigationBarItem(
            selected = currentTab == AppNavTab.COLLAB,
            onClick = { onTabSelected(AppNavTab.COLLAB) },
            icon = {
                BadgedBox(
                    badge = {
                        if (collabUnreadCount > 0) {
                            Badge { Text(collabUnreadCount.toString()) }
                        }
                    },
                ) {
                    Icon(Icons.Filled.Forum, contentDescription = null)
                }
            },
            label = { Text(if (currentTab == AppNavTab.COLLAB) "التعاون" else "تعاون") },
            colors = colors,
        )
    }
}
