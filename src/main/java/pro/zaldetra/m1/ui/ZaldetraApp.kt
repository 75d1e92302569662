/*
 * Renders the whole app from one AppUiState flow collected from AppViewModel. Toasts, the update
 * dialog and the supplier payment sheet are handled first. Then comes either the sign-in screen or
 * the signed-in shell, which holds a navigation drawer, top bar, bottom bar, the selected tab's
 * screen and the call dialogs. Every user action goes back to the view model as a method reference
 * or lambda. Visibility of sheets and dialogs is read from state flags, never kept here. The only
 * local state is the drawer, a coroutine scope and the sign-in screen's join-form flag.
 */
package pro.zaldetra.m1.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import pro.zaldetra.m1.config.BrandConfig
import pro.zaldetra.m1.data.OrderStatus
import pro.zaldetra.m1.ui.components.AppBottomBar
import pro.zaldetra.m1.ui.components.AppNavigationDrawerContent
import pro.zaldetra.m1.ui.components.AppTopBar
import pro.zaldetra.m1.ui.screens.InventoryScreen
import pro.zaldetra.m1.ui.screens.PurchasingScreen
import pro.zaldetra.m1.ui.screens.SalesScreen
import pro.zaldetra.m1.ui.screens.HseScreen
import pro.zaldetra.m1.ui.screens.HelpScreen
import pro.zaldetra.m1.ui.screens.MaintenanceScreen
import pro.zaldetra.m1.ui.screens.ScrapWeighbridgeScreen
import pro.zaldetra.m1.ui.screens.AdvisorScreen
import pro.zaldetra.m1.ui.screens.ChartOfAccountsScreen
import pro.zaldetra.m1.ui.screens.DealsScreen
import pro.zaldetra.m1.ui.screens.FinanceScreen
import pro.zaldetra.m1.ui.sheets.DirectExpenseSheet
import pro.zaldetra.m1.ui.sheets.SupplierPaymentSheet
import pro.zaldetra.m1.ui.screens.ControlRoomScreen
import pro.zaldetra.m1.ui.screens.PlantSetupScreen
import pro.zaldetra.m1.ui.screens.ProductionOrdersScreen
import pro.zaldetra.m1.ui.screens.ProductionStandardsScreen
import pro.zaldetra.m1.ui.screens.QualityScreen
import pro.zaldetra.m1.ui.screens.TanksAndPacksScreen
import pro.zaldetra.m1.ui.theme.Emerald600
import pro.zaldetra.m1.ui.theme.Rose600
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.TextButton
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import pro.zaldetra.m1.ui.screens.JoinRequestForm
import pro.zaldetra.m1.ui.screens.QuickScreen
import pro.zaldetra.m1.ui.sheets.CompanyInfoSheetContent
import pro.zaldetra.m1.ui.sheets.NotificationsSheetContent
import pro.zaldetra.m1.ui.sheets.RoleSwitcherSheetContent
import pro.zaldetra.m1.ui.components.IncomingCallDialog
import pro.zaldetra.m1.ui.screens.LiveCallDialog
import pro.zaldetra.m1.ui.screens.TeamCollabScreen

/** The root composable: the sign-in screen, or the signed-in shell around the selected tab. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ZaldetraApp(viewModel: AppViewModel) {
    // collectAsState recomposes this function on each new uiState emission; everything below reads
    // this one snapshot.
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current

    // Keyed on the message text, so the toast is shown when the message changes, not on every
    // recomposition; a null message shows nothing. clearToast is called right after showing it.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let {
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            viewModel.clearToast()
        }
    }

    // Drawn whenever updateInfo is non-null and before the sign-in check, so it can appear over
    // the sign-in screen too. An outside tap and the Later button both call dismissUpdateDialog;
    // Update Now dismisses and then opens the download link.
    state.updateInfo?.let { update ->
        AlertDialog(
            onDismissRequest = { viewModel.dismissUpdateDialog() },
            confirmButton = { UpdateNowButton(viewModel, update, context) },
            dismissButton = { UpdateLaterButton(viewModel) },
            title = { Text("تحديث جديد متاح") },
            text = { Text("الإصدار ${update.versionName} جاهز للتنزيل") },
        )
    }

    // Placed before the authentication check, so this sheet is composed whenever its flag is set,
    // signed in or not.
    if (state.showSupplierPaymentSheet) SupplierPaymentSheet(state, viewModel::closeSupplierPaymentSheet)

    // The early return skips everything below: the other sheets, drawer, bars, tab screens and
    // call dialogs exist only for a signed-in user.
    if (!state.isAuthenticated) {
        SignInScreen(state, viewModel)
        return
    }

    // Each sheet is driven by a flag in state; dismissing calls the same setter with false, so the
    // view model, not the sheet, decides visibility.
    if (state.showCompanyInfoSheet) {
        ModalBottomSheet(onDismissRequest = { viewModel.showCompanyInfoSheet(false) }) {
            // Falls back to BrandConfig.defaultBranding() when no company branding is loaded.
            CompanyInfoSheetContent({ viewModel.showCompanyInfoSheet(false) }, state.companyBranding ?: BrandConfig.defaultBranding(), context)
        }
    }
    if (state.showNotificationsSheet) {
        ModalBottomSheet(onDismissRequest = { viewModel.showNotificationsSheet(false) }) {
            NotificationsSheetContent(state.notifications)
        }
    }
    if (state.showRoleSwitcherSheet) {
        ModalBottomSheet(onDismissRequest = { viewModel.showRoleSwitcherSheet(false) }) {
            // The current role, which is null when no profile is loaded, is passed alongside the
            // role list; picking a role calls switchRole.
            RoleSwitcherSheetContent(state.demoRoles, state.userProfile?.role, viewModel::switchRole)
        }
    }

    // Both are remembered across recompositions; opening and closing the drawer are suspend calls,
    // so they are launched in this scope from click handlers.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Null when no profile is loaded; RoleAccess and the bottom bar receive that null as is.
    val role = state.userProfile?.role
    // Printed documents open in the browser, as the update link does.
    val openUrl: (String) -> Unit = { url -> runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } }
    // Every tab change from the drawer, the bottom bar and the dashboard's quick actions goes
    // through here, so the drawer is closed after each selection, even if it was already closed.
    val selectTab: (AppNavTab) -> Unit = { tab ->
        viewModel.selectTab(tab)
        scope.launch { drawerState.close() }
    }
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            AppNavigationDrawerContent(
                currentTab = state.selectedTab,
                quickEnabled = state.quickData?.enabled == true,
                userProfile = state.userProfile,
                companyBranding = state.companyBranding,
                unreadNotificationsCount = state.getUnreadNotificationsCount(),
                onSelectTab = selectTab,
                onOpenNotifications = { viewModel.showNotificationsSheet(true) },
                onOpenRoleSwitcher = { viewModel.showRoleSwitcherSheet(true) },
                onOpenCompanyInfo = { viewModel.showCompanyInfoSheet(true) },
                onCheckUpdate = { viewModel.checkForUpdate() },
                onLogout = viewModel::logout,
            )
        },
    ) {
        // The bottom bar's counts are derived here on each recomposition. lowStockCount counts
        // inventory items flagged isLowStock. openOrdersCount counts orders whose status is
        // neither PAID nor DELIVERED; for example, sales statuses PAID, DELIVERED and two others
        // give 2.
        Scaffold(
            topBar = {
                AppTopBar(
                    profile = state.userProfile,
                    branding = state.companyBranding,
                    unreadNotificationsCount = state.getUnreadNotificationsCount(),
                    onOpenDrawer = { scope.launch { drawerState.open() } },
                    onOpenNotifications = { viewModel.showNotificationsSheet(true) },
                    onRefresh = viewModel::refresh,
                    onOpenRoleSwitcher = { viewModel.showRoleSwitcherSheet(true) },
                    onOpenCompanySwitcher = {},
                    onOpenCompanyInfo = { viewModel.showCompanyInfoSheet(true) },
                    onLogout = viewModel::logout,
                )
            },
            bottomBar = {
                AppBottomBar(
                    currentTab = state.selectedTab,
                    onTabSelected = selectTab,
                    lowStockCount = state.inventoryItems.count { it.isLowStock },
                    // The orders the button opens: sales, or purchasing for a role that can't open sales.
                    openOrdersCount = (if (RoleAccess.canOpen(AppNavTab.SALES, role)) state.salesOrders.map { it.status } else state.purchasingOrders.map { it.status })
                        .count { it != OrderStatus.PAID && it != OrderStatus.DELIVERED },
                    role = role,
                )
            },
        ) { padding ->
            Box(Modifier.padding(padding).fillMaxSize()) {
                // Only the selected tab's screen is composed; each branch wires that screen's
                // callbacks straight to view-model methods.
                when (state.selectedTab) {
                    // Gets selectTab, so a quick-action card switches tabs and closes the drawer
                    // the same way as the drawer and bottom bar do.
                    AppNavTab.DASHBOARD -> DashboardScreen(state, selectTab)
                    AppNavTab.SALES -> SalesScreen(state, onAddExpense = {}, onNewQuote = {}, onCreateOrder = viewModel::createSalesOrder)
                    AppNavTab.PURCHASING -> PurchasingScreen(state, onSelectOrder = viewModel::selectPurchasingOrder)
                    AppNavTab.INVENTORY -> InventoryScreen(state, onIssueDeliveryNote = viewModel::issueDeliveryNote)
                    AppNavTab.SCRAP_SCALE -> ScrapWeighbridgeScreen(
                        state = state,
                        onSubmitTicket = viewModel::submitScrapTicket,
                        onRefresh = viewModel::refreshScrap,
                        onSimulateScale = viewModel::simulateScale,
                        onPass1Submit = viewModel::submitPass1,
                        onPass2Submit = viewModel::submitPass2,
                        onFlushOfflineQueue = viewModel::flushOfflineQueue,
                    )
                    AppNavTab.MAINTENANCE -> MaintenanceScreen(
                        state = state,
                        onRefresh = viewModel::refreshMaintenance,
                        onCreateWorkOrder = viewModel::createWorkOrder,
                        onCloseWorkOrder = viewModel::closeWorkOrder,
                        onRecordMeter = viewModel::recordMachineMeter,
                    )
                    AppNavTab.HSE -> HseScreen(state, viewModel::submitHseEvent, viewModel::refreshHse)
                    AppNavTab.DEALS -> DealsScreen(
                        state, viewModel::selectDealsPreset, viewModel::changeDealsRange, viewModel::openDealDetail,
                        viewModel::closeDealDetail, viewModel::saveDealPartners, viewModel::loadDeals,
                    )
                    // Both buttons only set flags: the supplier payment sheet is drawn at the top
                    // of ZaldetraApp, the direct expense sheet inside this Box below the tab.
                    AppNavTab.FINANCE -> FinanceScreen(state, viewModel::openSupplierPaymentSheet, viewModel::openDirectExpenseSheet)
                    AppNavTab.CHART_OF_ACCOUNTS -> ChartOfAccountsScreen(
                        state, viewModel::loadChartTree, viewModel::openChartStatement, viewModel::closeChartStatement,
                        viewModel::openCreateChartItem, viewModel::closeCreateChartItem, viewModel::createChartItem,
                    )
                    AppNavTab.ADVISOR -> AdvisorScreen(state, viewModel::askAdvisor)
                    // onPrint hands openUrl to printProductionOrder, so the view model decides
                    // which URL to open while launching stays in the UI.
                    AppNavTab.PRODUCTION_ORDERS -> ProductionOrdersScreen(
                        state,
                        onStartOrder = viewModel::startProductionOrder,
                        onCloseOrder = viewModel::closeProductionOrder,
                        onRefresh = viewModel::loadProductionOrders,
                        onAdvanceStage = viewModel::advanceProductionStage,
                        onRecordHandover = viewModel::recordShiftHandover,
                        onPrint = { id, type -> viewModel.printProductionOrder(id, type, openUrl) },
                    )
                    AppNavTab.PRODUCTION_STANDARDS -> ProductionStandardsScreen(state, viewModel::loadProductionStandards)
                    AppNavTab.QUALITY -> QualityScreen(state, viewModel::loadQuality, viewModel::recordQualityResult, viewModel::releaseQualityResult)
                    AppNavTab.PLANT_SETUP -> PlantSetupScreen(state, viewModel::loadPlantSetup)
                    AppNavTab.CONTROL_ROOM -> ControlRoomScreen(state, viewModel::loadControlRoom)
                    // Same pattern as production printing: printPackLabel receives openUrl to open
                    // the label it resolves.
                    AppNavTab.TANKS_PACKS -> TanksAndPacksScreen(
                        state,
                        onRefresh = viewModel::loadTanksAndPacks,
                        onRecordTankDip = viewModel::recordTankDip,
                        onCreateCarbonPack = viewModel::createCarbonPack,
                        onPrintPath = { id, kind -> viewModel.printPackLabel(id, kind, openUrl) },
                    )
                    // The website link is opened in an external app; runCatching swallows the
                    // failure when no app can handle it.
                    AppNavTab.QUICK -> QuickScreen(
                        state = state,
                        running = state.quickBusy,
                        onRun = viewModel::runQuickAction,
                        onAction = viewModel::runQuickRowAction,
                        onClearResult = viewModel::clearQuickResult,
                        onOpenWebsitePhoto = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(BrandConfig.current.website))) } },
                        onRefresh = viewModel::loadQuickData,
                    )
                    // Unlike the other screens, this one receives the whole view model rather than
                    // single callbacks.
                    AppNavTab.COLLAB -> TeamCollabScreen(state, viewModel)
                    AppNavTab.HELP -> HelpScreen(onSubmitInquiry = viewModel::submitInquiry)
                }
                // Composed after the tab content, so it draws over whichever tab is selected, not
                // only Finance.
                if (state.showDirectExpenseSheet) DirectExpenseSheet(viewModel::closeDirectExpenseSheet, viewModel::saveDirectExpense)
                // answerIncomingCall(true) answers; declining passes false plus the value the
                // dialog hands to onDecline.
                state.incomingCall?.let { call ->
                    IncomingCallDialog(call, onAnswer = { viewModel.answerIncomingCall(true) }, onDecline = { viewModel.answerIncomingCall(false, it) })
                }
                // Independent of incomingCall, so an incoming-call dialog and the live call dialog
                // can both be composed when both are set.
                if (state.isLiveVideoCallActive) {
                    LiveCallDialog(state, viewModel::toggleCallMute, viewModel::toggleCallVideo, viewModel::endVideoCall)
                }
            }
        }
    }
}

/**
 * The signed-out screen: server address entry, provider sign-in buttons, a join-request form, and
 * loading and error indicators from state.
 */
@Composable
private fun SignInScreen(state: AppUiState, viewModel: AppViewModel) {
    val context = LocalContext.current
    // Opens viewModel.authProviderUrl(provider) in an external app; if no app can handle it,
    // startActivity throws, runCatching swallows it and nothing visible happens.
    val openProvider: (String) -> Unit = { provider ->
        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(viewModel.authProviderUrl(provider)))) }
    }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(BrandConfig.current.fullNameAr, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(BrandConfig.current.bio, style = MaterialTheme.typography.bodyMedium)
        // Each keystroke goes to updateServerUrl; nothing is persisted until the save button below
        // calls saveServerUrl.
        OutlinedTextField(
            value = state.serverUrl,
            onValueChange = viewModel::updateServerUrl,
            label = { Text("عنوان الخادم") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedButton(onClick = viewModel::saveServerUrl) { Text("حفظ الخادم") }
        // authProviders is a pair: first enables the Google button, second the Apple button;
        // either, both or neither may show.
        if (state.authProviders.first) {
            Button(onClick = { openProvider("google") }, modifier = Modifier.fillMaxWidth()) { Text("الدخول عبر Google") }
        }
        if (state.authProviders.second) {
            Button(onClick = { openProvider("apple") }, modifier = Modifier.fillMaxWidth()) { Text("الدخول عبر Apple") }
        }
        // rememberSaveable keeps the form open across configuration changes; this flag lives only
        // in the UI, not in the view model.
        var joining by rememberSaveable { mutableStateOf(false) }
        if (joining) {
            // On send, the view model gets a callback that closes the form, so the form stays open
            // until the view model invokes it; Cancel closes it without sending.
            JoinRequestForm(
                isLoading = state.isLoading,
                onSend = { name, email, phone, password, job, note ->
                    viewModel.sendJoinRequest(name, email, phone, password, job, note) { joining = false }
                },
                onCancel = { joining = false },
            )
        } else {
            TextButton(onClick = { joining = true }) { Text("طلب انضمام جديد") }
        }
        // Shown together with the form when isLoading is true, since both read the same flag.
        if (state.isLoading) CircularProgressIndicator()
        // A non-null errorMessage is shown in Rose600 under everything else.
        state.errorMessage?.let { Text(it, color = Rose600) }
    }
}

/**
 * The dashboard: a greeting, one card per KPI in state order, then cards for the role's quick
 * actions.
 */
@Composable
private fun DashboardScreen(state: AppUiState, onOpenTab: (AppNavTab) -> Unit) {
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item {
            // With no profile, both parts are empty strings, leaving only the greeting word and
            // the dash.
            Text(
                "أهلاً ${state.userProfile?.fullName.orEmpty()} — ${state.userProfile?.roleTitleArabic.orEmpty()}",
                style = MaterialTheme.typography.titleMedium,
            )
        }
        items(state.kpis) { kpi ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp)) {
                    Text(kpi.label, style = MaterialTheme.typography.labelLarge)
                    // The value is green (Emerald600) when isPositive, red (Rose600) otherwise.
                    Text(
                        kpi.value,
                        style = MaterialTheme.typography.titleLarge,
                        color = if (kpi.isPositive) Emerald600 else Rose600,
                    )
                    Text(kpi.subtitle, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        // The actions come from RoleAccess for the current role, which may be null; tapping a card
        // passes its tab to onOpenTab.
        items(RoleAccess.quickActions(state.userProfile?.role)) { action ->
            Card(Modifier.fillMaxWidth().clickable { onOpenTab(action.tab) }) {
                Column(Modifier.padding(14.dp)) {
                    Text(action.title, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold)
                    Text(action.subtitle, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
