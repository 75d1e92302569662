/*
 * Builds the app's side navigation drawer in Jetpack Compose: a branded header, a role switcher
 * row for the current user, and grouped navigation entries. AppNavigationDrawerContent keeps no
 * app state of its own beyond its scroll position. It reads the current tab, the user profile, the
 * company branding and the unread count from its caller, and it reports every tap back through
 * callbacks. Tab entries go through onSelectTab and the other actions through their own handlers.
 * Which entries appear is decided on each composition by the quickEnabled flag and by RoleAccess
 * checks against the profile's role. DrawerItem draws each entry and DrawerSectionHeader titles
 * each group, so styling changes belong in those two functions.
 */
package pro.zaldetra.m1.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.*
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pro.zaldetra.m1.R
import pro.zaldetra.m1.config.BrandConfig
import pro.zaldetra.m1.data.CompanyBranding
import pro.zaldetra.m1.data.UserProfile
import pro.zaldetra.m1.ui.AppNavTab
import pro.zaldetra.m1.ui.RoleAccess
import pro.zaldetra.m1.ui.theme.Amber500
import pro.zaldetra.m1.ui.theme.Emerald600
import pro.zaldetra.m1.ui.theme.VodafoneDeepRed
import pro.zaldetra.m1.ui.theme.VodafoneRed

/**
 * Renders the whole drawer body from its parameters. Selection highlighting comes only from
 * currentTab and is never changed here, so after onSelectTab fires the caller must recompose with
 * the new tab for the highlight to move. quickEnabled defaults to false, which leaves the quick
 * entry out unless the caller turns it on.
 */
@Composable
fun AppNavigationDrawerContent(
    currentTab: AppNavTab,
    quickEnabled: Boolean = false,
    userProfile: UserProfile?,
    companyBranding: CompanyBranding?,
    unreadNotificationsCount: Int,
    onSelectTab: (AppNavTab) -> Unit,
    onOpenNotifications: () -> Unit,
    onOpenRoleSwitcher: () -> Unit,
    onOpenCompanyInfo: () -> Unit,
    onCheckUpdate: () -> Unit,
    onLogout: () -> Unit
) {
    // The sheet has a fixed 320 dp width, the theme surface colour and 4 dp tonal elevation.
    // Everything below sits in one vertically scrolling Column, so long role-dependent lists stay
    // reachable on short screens, and the header scrolls away with the entries.
    ModalDrawerSheet(
        modifier = Modifier.width(320.dp),
        drawerContainerColor = MaterialTheme.colorScheme.surface,
        drawerTonalElevation = 4.dp
    ) {
        // ── Drawer Header — Vodafone Red gradient ──
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            // Logo & header banner
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        brush = Brush.horizontalGradient(
                            listOf(
                                VodafoneDeepRed,
                                VodafoneRed
                            )
                        )
                    )
                    .padding(20.dp)
            ) {
                Column {
                    // The logo badge sits at the start with the brand texts beside it. Vertical
                    // centring keeps the 52 dp badge aligned with the text block however many
                    // lines the name and bio take.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Square Logo Badge
                        Surface(
                            modifier = Modifier
                                .size(52.dp)
                                .clip(RoundedCornerShape(14.dp)),
                            shape = RoundedCornerShape(14.dp),
                            color = Color.White
                        ) {
                            // Company logo — driven by BrandConfig
                            Image(
                                painter = painterResource(R.drawable.ic_brand_mark),
                                contentDescription = BrandConfig.current.shortName,
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                        Spacer(modifier = Modifier.width(12.dp))
                        Column {
                            // Prefers the company name from companyBranding. A null branding, a
                            // null name or a blank name such as "  " all fall back to
                            // BrandConfig.current.fullNameAr.
                            Text(
                                text = companyBranding?.name?.takeIf { it.isNotBlank() }
                                    ?: BrandConfig.current.fullNameAr,
                                style = MaterialTheme.typography.titleMedium.copy(
                                    color = Color.White,
                                    fontWeight = FontWeight.Bold
                                )
                            )
                            // The bio follows the same fallback rule with BrandConfig.current.bio.
                            // It is capped at two lines so a long bio cannot make the header
                            // banner grow further.
                            Text(
                                text = companyBranding?.bio?.takeIf { it.isNotBlank() } ?: BrandConfig.current.bio,
                                maxLines = 2,
                                style = MaterialTheme.typography.bodySmall.copy(
                                    color = Color.White.copy(alpha = 0.85f)
                                )
                            )
                            // Badge
                            Surface(
                                modifier = Modifier.padding(top = 4.dp),
                                shape = RoundedCornerShape(6.dp),
                                color = Color.White.copy(alpha = 0.2f)
                            ) {}
                        }
                    }
                }
            }

            // Gap between the header banner and the user section. The divider and row background
            // colours below are fixed hex values rather than theme colours, so they do not follow
            // theme changes.
            Spacer(modifier = Modifier.height(16.dp))

            // User identity section
            HorizontalDivider(color = Color(0xFF1E293B))
            Spacer(modifier = Modifier.height(14.dp))

            // User role switcher
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xFF131D31))
                    .clickable { onOpenRoleSwitcher() }
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The whole outer row is the click target that calls onOpenRoleSwitcher. This
                // inner row groups the avatar and the texts at the start, while SpaceBetween on
                // the outer row pushes the swap icon to the far end.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A circular 32 dp avatar shows a translucent amber fill behind an amber
                    // person icon. Its contentDescription is null, so accessibility relies on the
                    // name text beside it.
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .clip(CircleShape)
                            .background(Amber500.copy(alpha = 0.2f)),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Person,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = Amber500
                        )
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    Column {
                        // Whenever userProfile or the field itself is null, a fixed Arabic
                        // placeholder is shown for the name, and likewise for the role title
                        // below. This way the row keeps its two-line shape.
                        Text(
                            text = userProfile?.fullName ?: "المهندس المسؤول",
                            style = MaterialTheme.typography.labelMedium.copy(
                                color = Color.White,
                                fontWeight = FontWeight.Bold
                            )
                        )
                        Text(
                            text = userProfile?.roleTitleArabic ?: "المالك العام",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = Amber500, fontSize = 11.sp
                            )
                        )
                    }
                }
                // Only this swap icon carries a content description. The tap is handled by the
                // clickable on the enclosing row, not by the icon.
                Icon(
                    imageVector = Icons.Filled.SwapHoriz,
                    contentDescription = "تبديل الدور",
                    modifier = Modifier.size(18.dp),
                    tint = Color(0xFF94A3B8)
                )
            }

            Spacer(modifier = Modifier.height(12.dp))

            // ── Main Sections & Operational Navigation Items ──

            DrawerSectionHeader("الأنظمة والعمليات الأساسية")
            // The quick entry is guarded only by the quickEnabled flag, not by RoleAccess, so the
            // caller alone decides who sees it.
            if (quickEnabled) {
                DrawerItem(
                    title = "المسار السريع",
                    subtitle = "سجّل اللي حصل، والنظام يعمل المستندات",
                    icon = Icons.Filled.Bolt,
                    isSelected = currentTab == AppNavTab.QUICK,
                    onClick = { onSelectTab(AppNavTab.QUICK) }
                )
            }
            // The dashboard entry has no guard, so it is shown for every user, including when
            // userProfile is null.
            DrawerItem(
                title = "لوحة التحكم والمؤشرات",
                subtitle = "نظرة عامة ومؤشرات التوريد اللحظية",
                icon = Icons.Filled.Dashboard,
                isSelected = currentTab == AppNavTab.DASHBOARD,
                onClick = { onSelectTab(AppNavTab.DASHBOARD) }
            )
            // Each of these four entries is gated by RoleAccess.canOpen for its own tab, using the
            // raw and possibly null role. A failed check emits nothing, so the following entries
            // simply move up with no gap.
            if (RoleAccess.canOpen(AppNavTab.SALES, userProfile?.role)) {
                DrawerItem(
                    title = "أوامر التوريد والمبيعات",
                    subtitle = "عروض الأسعار، طلبات العملاء (CRFQ)",
                    icon = Icons.Filled.ShoppingCart,
                    isSelected = currentTab == AppNavTab.SALES,
                    onClick = { onSelectTab(AppNavTab.SALES) }
                )
            }
            if (RoleAccess.canOpen(AppNavTab.PURCHASING, userProfile?.role)) {
                DrawerItem(
                    title = "المشتريات والموردين",
                    subtitle = "أوامر الشراء (PO)، مقارنة عروض الأسعار",
                    icon = Icons.Filled.LocalShipping,
                    isSelected = currentTab == AppNavTab.PURCHASING,
                    onClick = { onSelectTab(AppNavTab.PURCHASING) }
                )
            }
            if (RoleAccess.canOpen(AppNavTab.INVENTORY, userProfile?.role)) {
                DrawerItem(
                    title = "إدارة المخازن والأصناف",
                    subtitle = "الأرصدة، الجرد، فحص واستلام البضاعة",
                    icon = Icons.Filled.Inventory2,
                    isSelected = currentTab == AppNavTab.INVENTORY,
                    onClick = { onSelectTab(AppNavTab.INVENTORY) }
                )
            }
            if (RoleAccess.canOpen(AppNavTab.FINANCE, userProfile?.role)) {
                DrawerItem(
                    title = "المالية والخزينة والمصروفات",
                    subtitle = "تكاليف الشحن والمناولة (Landed Cost)، سداد الموردين",
                    icon = Icons.Filled.AccountBalance,
                    isSelected = currentTab == AppNavTab.FINANCE,
                    onClick = { onSelectTab(AppNavTab.FINANCE) }
                )
            }
            // المسارات المالية العليا — للأدوار المالية فقط
            val drawerRole = RoleAccess.normalize(userProfile?.role)
            // These three entries use a different test from the ones above. The role is first
            // passed through RoleAccess.normalize and then through RoleAccess.isFinance, and all
            // three share that single check instead of a per-tab canOpen.
            if (RoleAccess.isFinance(drawerRole)) {
                // The deals entry and the advisor entry carry a fixed green badge through
                // badgeText and Emerald600. The chart of accounts entry between them has no badge.
                DrawerItem(
                    title = "الصفقات والربحية",
                    subtitle = "ربحية كل أمر شراء، مساهمة الربح، وتوزيع الشركاء",
                    icon = Icons.Filled.Handshake,
                    isSelected = currentTab == AppNavTab.DEALS,
                    badgeText = "أرباح",
                    badgeColor = Emerald600,
                    onClick = { onSelectTab(AppNavTab.DEALS) }
                )
                DrawerItem(
                    title = "شجرة المصروفات والإيرادات",
                    subtitle = "دليل بنود المصروفات والإيرادات وكشوف القيود",
                    icon = Icons.Filled.AccountTree,
                    isSelected = currentTab == AppNavTab.CHART_OF_ACCOUNTS,
                    onClick = { onSelectTab(AppNavTab.CHART_OF_ACCOUNTS) }
                )
                DrawerItem(
                    title = "اسأل المستشار المالي",
                    subtitle = "تحليل ذكي للربحية والمخزون وحركة السيولة",
                    icon = Icons.Filled.Psychology,
                    isSelected = currentTab == AppNavTab.ADVISOR,
                    badgeText = "ذكاء مالي",
                    badgeColor = Emerald600,
                    onClick = { onSelectTab(AppNavTab.ADVISOR) }
                )
            }

            // وحدة الإنتاج والتصنيع — تظهر لمن له صلاحية فتح تبويب تصنيع واحد على الأقل
            if (RoleAccess.PLANT_TABS.any { RoleAccess.canOpen(it, userProfile?.role) }) {
                // Inside the section each entry is checked again with canOpen for its own tab. The
                // header and dividers can therefore appear above any subset of these nine entries
                // that the role allows.
                Spacer(modifier = Modifier.height(8.dp))
                // The divider is inset 16 dp on both sides and framed by 8 dp spacers. The same
                // spacer, divider, spacer pattern separates every later section.
                HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
                Spacer(modifier = Modifier.height(8.dp))
                DrawerSectionHeader("عمليات المصنع والتشغيل")
                if (RoleAccess.canOpen(AppNavTab.PLANT_SETUP, userProfile?.role)) {
                    DrawerItem(
                        title = "تجهيز المصنع والمرافق",
                        subtitle = "خطوات الجاهزية ونسبة الإنجاز",
                        icon = Icons.Filled.PrecisionManufacturing,
                        isSelected = currentTab == AppNavTab.PLANT_SETUP,
                        onClick = { onSelectTab(AppNavTab.PLANT_SETUP) }
                    )
                }
                if (RoleAccess.canOpen(AppNavTab.CONTROL_ROOM, userProfile?.role)) {
                    DrawerItem(
                        title = "غرفة التحكم الحية (SCADA)",
                        subtitle = "حرارة وضغط وأمبير المفاعلات والإنذارات",
                        icon = Icons.Filled.Sensors,
                        isSelected = currentTab == AppNavTab.CONTROL_ROOM,
                        onClick = { onSelectTab(AppNavTab.CONTROL_ROOM) }
                    )
                }
                if (RoleAccess.canOpen(AppNavTab.PRODUCTION_ORDERS, userProfile?.role)) {
                    DrawerItem(
                        title = "أوامر الإنتاج والتشغيل",
                        subtitle = "بدء وإغلاق الأوامر ومتابعة الخطوط",
                        icon = Icons.Filled.Factory,
                        isSelected = currentTab == AppNavTab.PRODUCTION_ORDERS,
                        onClick = { onSelectTab(AppNavTab.PRODUCTION_ORDERS) }
                    )
                }
                if (RoleAccess.canOpen(AppNavTab.TANKS_PACKS, userProfile?.role)) {
                    DrawerItem(
                        title = "تانكات الزيت وشكائر الكربون",
                        subtitle = "قياس الارتفاع بالمقاس وملصقات QR",
                        icon = Icons.Filled.WaterDrop,
                        isSelected = currentTab == AppNavTab.TANKS_PACKS,
                        onClick = { onSelectTab(AppNavTab.TANKS_PACKS) }
                    )
                }
                if (RoleAccess.canOpen(AppNavTab.PRODUCTION_STANDARDS, userProfile?.role)) {
                    DrawerItem(
                        title = "معايير الإنتاج القياسية",
                        subtitle = "مواصفات المنتجات ومعدلات الاستهلاك",
                        icon = Icons.Filled.Rule,
                        isSelected = currentTab == AppNavTab.PRODUCTION_STANDARDS,
                        onClick = { onSelectTab(AppNavTab.PRODUCTION_STANDARDS) }
                    )
                }
                if (RoleAccess.canOpen(AppNavTab.QUALITY, userProfile?.role)) {
                    DrawerItem(
                        title = "مراقبة وضمان الجودة",
                        subtitle = "تسجيل نتائج الفحص والاعتماد النهائي",
                        icon = Icons.Filled.Verified,
                        isSelected = currentTab == AppNavTab.QUALITY,
                        onClick = { onSelectTab(AppNavTab.QUALITY) }
                    )
                }
                if (RoleAccess.canOpen(AppNavTab.SCRAP_SCALE, userProfile?.role)) {
                    DrawerItem(
                        title = "ميزان بسكول خردة الإطارات",
                        subtitle = "تذاكر الوزن وحساب الصافي والشوائب",
                        icon = Icons.Filled.Scale,
                        isSelected = currentTab == AppNavTab.SCRAP_SCALE,
                        onClick = { onSelectTab(AppNavTab.SCRAP_SCALE) }
                    )
                }
                if (RoleAccess.canOpen(AppNavTab.MAINTENANCE, userProfile?.role)) {
                    DrawerItem(
                        title = "الصيانة الدورية وأوامر الشغل",
                        subtitle = "أوامر الإصلاح وقراءة عدادات الآلات",
                        icon = Icons.Filled.Build,
                        isSelected = currentTab == AppNavTab.MAINTENANCE,
                        onClick = { onSelectTab(AppNavTab.MAINTENANCE) }
                    )
                }
                // HSE is the last plant entry. A new plant tab needs its own DrawerItem with its
                // own canOpen guard here, because the PLANT_TABS test above only decides whether
                // the section is shown and renders no entries itself.
                if (RoleAccess.canOpen(AppNavTab.HSE, userProfile?.role)) {
                    DrawerItem(
                        title = "السلامة والصحة المهنية (HSE)",
                        subtitle = "سجل الحوادث والقراءات البيئية الدورية",
                        icon = Icons.Filled.HealthAndSafety,
                        isSelected = currentTab == AppNavTab.HSE,
                        onClick = { onSelectTab(AppNavTab.HSE) }
                    )
                }
            }

            // These separators sit outside the plant block, so they appear whether or not the
            // plant section is shown.
            Spacer(modifier = Modifier.height(8.dp))
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
            Spacer(modifier = Modifier.height(8.dp))

            DrawerSectionHeader("التواصل والعمليات الميدانية")
            // The collaboration entry is shown to all users and always shows its green badge text,
            // independent of any unread state.
            DrawerItem(
                title = "فريق العمل والتواصل الميداني",
                subtitle = "رسائل صوتية، مقاطع فيديو، اتصال مباشر",
                icon = Icons.Filled.Forum,
                isSelected = currentTab == AppNavTab.COLLAB,
                badgeText = "جديد",
                badgeColor = Emerald600,
                onClick = { onSelectTab(AppNavTab.COLLAB) }
            )
            // Notifications open through their own callback instead of a tab, so isSelected is
            // fixed to false. The badge text is built from unreadNotificationsCount. A count of 3
            // gives "3 " followed by a fixed Arabic word, while 0 or any negative count yields
            // null, and DrawerItem then draws no badge.
            DrawerItem(
                title = "مركز التنبيهات والاعتمادات",
                subtitle = "موافقات الأسعار وأذون الصرف والتسليم",
                icon = Icons.Filled.NotificationsActive,
                isSelected = false,
                badgeText = if (unreadNotificationsCount > 0) "$unreadNotificationsCount جديد" else null,
                badgeColor = Amber500,
                onClick = onOpenNotifications
            )

            Spacer(modifier = Modifier.height(8.dp))
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
            Spacer(modifier = Modifier.height(8.dp))

            DrawerSectionHeader("الدعم والمساعدة والتوثيق")
            // Help is a real tab, so it highlights through currentTab like the entries above.
            DrawerItem(
                title = "مركز المساعدة والدورة المستندية",
                subtitle = "13 مرحلة تفاعلية، دليل الاستخدام، ولايف شات",
                icon = Icons.Filled.SupportAgent,
                isSelected = currentTab == AppNavTab.HELP,
                onClick = { onSelectTab(AppNavTab.HELP) }
            )
            // The title embeds BrandConfig.current.shortName through a string template, so it
            // follows the configured brand. Like notifications, it calls a callback and is never
            // shown selected.
            DrawerItem(
                title = "بيانات وسجل ${BrandConfig.current.shortName}",
                subtitle = "السجل التجاري، البطاقة الضريبية، الفروع",
                icon = Icons.Filled.Business,
                isSelected = false,
                onClick = onOpenCompanyInfo
            )

            Spacer(modifier = Modifier.height(8.dp))
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
            Spacer(modifier = Modifier.height(8.dp))

            DrawerSectionHeader("إدارة التطبيق والنظام")
            // The subtitle is a literal string and is not read from build information. It only
            // changes when this text is edited.
            DrawerItem(
                title = "التحقق من التحديثات",
                subtitle = "الإصدار v1.3.0 (BUILD 5)",
                icon = Icons.Filled.SystemUpdate,
                isSelected = false,
                onClick = onCheckUpdate
            )
            // Passing the theme error colour as textColor tints both the title and the unselected
            // icon of this entry. The subtitle keeps onSurfaceVariant because DrawerItem does not
            // apply textColor to it.
            DrawerItem(
                title = "تسجيل الخروج",
                subtitle = "إنهاء الجلسة والرجوع لتسجيل الدخول",
                icon = Icons.AutoMirrored.Filled.ExitToApp,
                isSelected = false,
                textColor = MaterialTheme.colorScheme.error,
                onClick = onLogout
            )

            // Bottom space so the logout entry does not sit flush against the drawer edge when the
            // list is scrolled to the end.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

/**
 * Draws a group title as a bold small label in the theme primary colour. Its 20 dp horizontal
 * inset places it 4 dp closer to the edge than DrawerItem content, which starts at 12 dp outer
 * plus 12 dp inner padding, that is 24 dp.
 */
@Composable
fun DrawerSectionHeader(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelSmall.copy(
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Bold
        )
    )
}

/**
 * Draws one tappable row made of an icon tile, a title, a one-line subtitle and an optional badge.
 * Selection changes only colours and font weight, so a row keeps the same layout whether or not it
 * is selected. textColor defaults to the theme onSurface, which is allowed because default values
 * of a composable's parameters are evaluated in composable context.
 */
@Composable
fun DrawerItem(
    title: String,
    subtitle: String,
    icon: ImageVector,
    isSelected: Boolean,
    badgeText: String? = null,
    badgeColor: Color = Amber500,
    textColor: Color = MaterialTheme.colorScheme.onSurface,
    onClick: () -> Unit
) {
    // Modifier order matters here. The outer padding comes before clip and clickable, so the 12 dp
    // and 2 dp margins are not tappable, and the ripple is clipped to the rounded 12 dp shape.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable { onClick() },
        color = if (isSelected) Amber500.copy(alpha = 0.15f) else Color.Transparent
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Unselected tiles follow the theme through surfaceVariant. A selected tile always
            // uses the fixed amber accent, whatever the theme.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .background(
                        if (isSelected) Amber500.copy(alpha = 0.2f)
                        else MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // Unselected icons take textColor at 0.8 alpha, so a colour passed by the caller,
                // such as the logout error colour, reaches the icon as well.
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = if (isSelected) Amber500 else textColor.copy(alpha = 0.8f)
                )
            }
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left after the tile and the badge.
            // This pushes the badge to the row end and makes a long title wrap instead of
            // squeezing the badge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = if (isSelected) Amber500 else textColor,
                        fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
                    )
                )
                // The subtitle is limited to one line, so longer text is cut at the line end
                // instead of making the row taller.
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp
                    ),
                    maxLines = 1
                )
            }
            // A null badgeText draws nothing at all. Otherwise badgeColor is used at full strength
            // for the text and at 0.2 alpha for the pill behind it.
            if (badgeText != null) {
                Surface(
                    modifier = Modifier.padding(start = 6.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = badgeColor.copy(alpha = 0.2f)
                ) {
                    Text(
                        text = badgeText,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelSmall.copy(
                            color = badgeColor,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }
            }
        }
    }
}
