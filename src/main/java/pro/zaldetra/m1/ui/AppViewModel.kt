/*
 * Turns screen events into server calls and folds each result back into one shared AppUiState
 * flow. Startup loads the sign-in providers and, if a token is stored, resumes the session.
 * signedIn then fixes the tab, recomputes the KPI cards and starts the notification, call,
 * quick-path and dashboard loads. selectTab checks RoleAccess before loadTabData hands the tab to
 * five area loaders, and each loader acts only on its own tabs. Every change goes through
 * _uiState.update, so coroutines that finish in any order still leave each other's fields intact.
 * Quick saves and scrap tickets that get no answer wait in OfflineQueueStore until
 * flushOfflineQueue sends them.
 */
package pro.zaldetra.m1.ui

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import pro.zaldetra.m1.data.ApiClient
import pro.zaldetra.m1.data.PurchasingOrder
import org.json.JSONObject
import pro.zaldetra.m1.data.OfflineQueueStore
import pro.zaldetra.m1.data.closeWorkOrder
import pro.zaldetra.m1.data.createHseEvent
import pro.zaldetra.m1.data.createScrapPurchase
import pro.zaldetra.m1.data.createWorkOrder
import pro.zaldetra.m1.data.getHseEvents
import pro.zaldetra.m1.data.getMaintenanceData
import pro.zaldetra.m1.data.getScrapPurchases
import pro.zaldetra.m1.data.getWeighbridgeYard
import pro.zaldetra.m1.data.postLiveScaleReading
import pro.zaldetra.m1.data.postPlantJson
import pro.zaldetra.m1.data.recordMachineMeter
import pro.zaldetra.m1.data.closeProductionOrder
import pro.zaldetra.m1.data.getControlRoomSnapshot
import pro.zaldetra.m1.data.getFinishedPackUnits
import pro.zaldetra.m1.data.getPlantSetup
import pro.zaldetra.m1.data.getPlantTanks
import pro.zaldetra.m1.data.getProductionOrders
import pro.zaldetra.m1.data.getProductionStandards
import pro.zaldetra.m1.data.getQualityData
import pro.zaldetra.m1.data.recordQualityResult
import pro.zaldetra.m1.data.releaseQualityResult
import pro.zaldetra.m1.data.startProductionOrder
import pro.zaldetra.m1.data.QuickResult

/**
 * Holds the one AppUiState that every screen reads; each screen callback is one method here that
 * updates it with copy() and calls the server through ApiClient.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The client that is fetched here holds baseUrl, authToken and currentBranding. State reads
     * those values from it and never keeps its own copy of the token.
     */
    private val api = ApiClient.getInstance(application)

    /**
     * The first state is seeded with the client's saved server URL and branding, so the sign-in
     * screen shows them before anyone signs in. logout rebuilds the state the same way.
     */
    private val _uiState = MutableStateFlow(AppUiState(serverUrl = api.baseUrl, companyBranding = api.currentBranding))
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()

    /**
     * Providers load on every start, whether or not a session is resumed, because the sign-in
     * screen needs them if the resume does not succeed.
     */
    init {
        loadAuthProviders()
        // A token kept from an earlier sign-in opens the session again without the provider.
        if (!api.authToken.isNullOrBlank()) {
            // Only success is handled. If the stored token is refused or the server can't be
            // reached, the state stays unauthenticated and the sign-in screen is shown, with no
            // error.
            viewModelScope.launch { api.fetchProfile().onSuccess { signedIn(it) } }
        }
    }

    /**
     * This changes only the edit field; the client keeps using its old base URL until
     * saveServerUrl is called.
     */
    fun updateServerUrl(url: String) = _uiState.update { it.copy(serverUrl = url) }

    /**
     * The client is written first and then read back into state, so the field shows whatever the
     * client now holds. Providers reload because they come from the newly chosen server.
     */
    fun saveServerUrl() {
        api.baseUrl = _uiState.value.serverUrl
        _uiState.update { it.copy(serverUrl = api.baseUrl) }
        loadAuthProviders()
    }

    /**
     * getAuthProviders gives a plain value, not a Result, so it is stored as-is with no failure
     * branch.
     */
    private fun loadAuthProviders() {
        viewModelScope.launch {
            val providers = api.getAuthProviders()
            _uiState.update { it.copy(authProviders = providers) }
        }
    }

    /**
     * The provider's sign-in URL comes straight from the client; the screen opens it and later
     * returns the code to exchangeOAuthCode.
     */
    fun authProviderUrl(provider: String): String = api.authProviderUrl(provider)

    /**
     * isLoading is set before the launch so the spinner appears at once. On success signedIn
     * clears it; on failure the fold clears it along with the error.
     */
    fun exchangeOAuthCode(code: String) {
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            api.exchangeOAuthCode(code).fold(
                onSuccess = { signedIn(it) },
                onFailure = { e -> _uiState.update { it.copy(isLoading = false, errorMessage = e.message) } },
            )
        }
    }

    /**
     * Branding is fetched for the company selected at call time, before the state flips to
     * authenticated. The KPIs are built from whatever lists are already in state. On a fresh
     * sign-in those lists are empty, and loadCommercialLists recomputes the cards when its lists
     * arrive.
     */
    private suspend fun signedIn(profile: pro.zaldetra.m1.data.UserProfile) {
        val branding = api.fetchBranding(_uiState.value.selectedCompanyId)
        _uiState.update {
            // The current tab survives only if the new role may open it. For example, a user on
            // FINANCE whose role RoleAccess refuses for FINANCE lands on DASHBOARD.
            val tab = if (RoleAccess.canOpen(it.selectedTab, profile.role)) it.selectedTab else AppNavTab.DASHBOARD
            it.copy(
                isAuthenticated = true, isLoading = false, errorMessage = null, userProfile = profile,
                companyBranding = branding, selectedTab = tab,
                kpis = RoleAccess.kpis(profile.role, it.salesOrders, it.purchasingOrders, it.inventoryItems, it.deliveryNotes, it.dealsSummary),
            )
        }
        // Each of these four loaders launches its own coroutine, so signedIn returns once they
        // have started, and their results arrive in any order.
        loadNotifications()
        loadIncomingCall()
        loadQuickData()
        // The dashboard's lists are requested whatever tab is selected, because DASHBOARD is where
        // a refused tab falls back to. loadCommercialTab still skips them for roles without
        // commercial cards.
        loadCommercialTab(AppNavTab.DASHBOARD)
    }

    /**
     * Only a toast is set here. A join request does not sign the user in, so the authentication
     * state stays unchanged.
     */
    fun handleOAuthRequestSent() =
        _uiState.update { it.copy(toastMessage = "تم إرسال طلب الانضمام، وسيتم التواصل معك بعد مراجعته") }

    /**
     * The provider's error text is shown after a fixed prefix, and any spinner left running by
     * exchangeOAuthCode is stopped.
     */
    fun handleOAuthError(error: String) =
        _uiState.update { it.copy(isLoading = false, errorMessage = "تعذر تسجيل الدخول: $error") }

    /** Opens the tab that the URL's first path segment names, e.g. /production-orders/5. */
    fun navigateToUrl(url: String) {
        // For a URL with no path segment the method returns silently. Hyphens become underscores
        // and the text is upper-cased, so "production-orders" becomes "PRODUCTION_ORDERS".
        val segment = Uri.parse(url).pathSegments.firstOrNull() ?: return
        // A segment that names no AppNavTab entry is ignored without a message, as is a tab the
        // role can't open (see selectTab).
        val tab = AppNavTab.entries.firstOrNull { it.name == segment.replace('-', '_').uppercase() } ?: return
        // Going through selectTab means a notification link gets the same role check and data load
        // as a tap in the menu.
        selectTab(tab)
    }

    fun selectTab(tab: AppNavTab) {
        // A refused tab is a silent no-op: the tab, the state and the data all stay as they were.
        if (!RoleAccess.canOpen(tab, _uiState.value.userProfile?.role)) return
        _uiState.update { it.copy(selectedTab = tab) }
        // Data reloads on every selection, including a tap on the tab that is already selected.
        loadTabData(tab)
    }

    fun dismissUpdateDialog() = _uiState.update { it.copy(updateInfo = null) }

    fun clearToast() = _uiState.update { it.copy(toastMessage = null) }

    // ── account and shell ──

    /** The one place where a tab's data is (re)loaded; each tab's loader is a branch here. */
    private fun loadTabData(tab: AppNavTab) {
        // All five loaders are called for every tab, and each one ignores the tabs it does not
        // own. A new tab therefore needs a branch in exactly one loader.
        loadCommercialTab(tab)
        loadPlantOpsTab(tab)
        loadFinanceTab(tab)
        loadPlantTab(tab)
        loadCollabTab(tab)
        when (tab) {
            // QUICK is the only tab handled here directly, since loadQuickData is also called from
            // signedIn.
            AppNavTab.QUICK -> loadQuickData()
            else -> Unit
        }
    }

    /** The top bar's refresh: the selected tab's data, and the notifications behind the badge. */
    fun refresh() {
        // The tab is read at call time, so refresh reloads whichever tab is shown. The
        // notification and incoming-call loads are not part of loadTabData.
        loadTabData(_uiState.value.selectedTab)
        loadNotifications()
        loadIncomingCall()
    }

    /**
     * onSent runs only after a successful send, and after the toast has been set.
     */
    fun sendJoinRequest(
        name: String,
        email: String,
        phone: String,
        password: String,
        requestedJob: String,
        note: String,
        onSent: () -> Unit,
    ) {
        // The same isLoading and errorMessage fields as sign-in are used, so the join form shares
        // the sign-in screen's spinner and error line.
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            // Every field except the password is trimmed, so a password with leading or trailing
            // spaces is sent exactly as typed.
            api.sendRegisterRequest(name.trim(), email.trim(), phone.trim(), password, requestedJob.trim(), note.trim()).fold(
                onSuccess = { msg ->
                    _uiState.update { it.copy(isLoading = false, toastMessage = msg) }
                    onSent()
                },
                onFailure = { e -> _uiState.update { it.copy(isLoading = false, errorMessage = e.message) } },
            )
        }
    }

    /**
     * removeDeviceToken's result is not checked. The token is cleared and the state reset even if
     * that call fails.
     */
    fun logout() {
        viewModelScope.launch {
            // The push token goes first, while the session that owns it is still valid.
            api.removeDeviceToken()
            // With the token null, the init block on the next start finds nothing to resume.
            api.authToken = null
            // Only the providers carry over, so the sign-in buttons don't need to load again.
            // Lists, selections, sheets and the offline badge all return to their defaults.
            _uiState.update {
                AppUiState(serverUrl = api.baseUrl, companyBranding = api.currentBranding, authProviders = it.authProviders)
            }
        }
    }

    /**
     * A failure keeps the current list and shows nothing. This loader runs from sign-in, refresh
     * and the sheet.
     */
    fun loadNotifications() {
        viewModelScope.launch {
            api.fetchNotifications().onSuccess { list -> _uiState.update { it.copy(notifications = list) } }
        }
    }

    /**
     * Opening the sheet reloads the list; closing it only hides the sheet.
     */
    fun showNotificationsSheet(show: Boolean) {
        _uiState.update { it.copy(showNotificationsSheet = show) }
        if (show) loadNotifications()
    }

    fun showCompanyInfoSheet(show: Boolean) = _uiState.update { it.copy(showCompanyInfoSheet = show) }

    /**
     * Roles are fetched on every open, not cached; a failure shows as a toast while the sheet
     * stays open.
     */
    fun showRoleSwitcherSheet(show: Boolean) {
        _uiState.update { it.copy(showRoleSwitcherSheet = show) }
        if (show) viewModelScope.launch {
            api.fetchDemoRoles().fold(
                onSuccess = { roles -> _uiState.update { it.copy(demoRoles = roles) } },
                onFailure = { e -> _uiState.update { it.copy(toastMessage = e.message) } },
            )
        }
    }

    /**
     * signedIn runs again with the new profile, which re-checks the tab and rebuilds the KPIs.
     * Then the tab chosen by that check is reloaded so its data matches the new role.
     */
    fun switchRole(role: String) {
        viewModelScope.launch {
            api.switchRole(role).fold(
                onSuccess = { profile ->
                    _uiState.update { it.copy(showRoleSwitcherSheet = false) }
                    signedIn(profile)
                    loadTabData(_uiState.value.selectedTab)
                },
                onFailure = { e -> _uiState.update { it.copy(toastMessage = e.message) } },
            )
        }
    }

    /**
     * A successful answer of null means there is no newer build, and only a toast is shown. A
     * non-null answer opens the update dialog through updateInfo.
     */
    fun checkForUpdate() {
        viewModelScope.launch {
            api.checkForUpdate().fold(
                onSuccess = { update ->
                    _uiState.update {
                        // When an update is found the toast field is left untouched.
                        if (update != null) it.copy(updateInfo = update)
                        else it.copy(toastMessage = "أنت تستخدم أحدث إصدار من التطبيق")
                    }
                },
                onFailure = { e -> _uiState.update { it.copy(toastMessage = e.message) } },
            )
        }
    }

    // ── sales, purchasing, inventory ──

    /** The commercial tabs show these lists, and the dashboard's KPI cards of these roles are computed from them. */
    private fun loadCommercialTab(tab: AppNavTab) {
        // The role is read when the method is called. During signedIn the profile has already been
        // stored, so the new role applies.
        val role = _uiState.value.userProfile?.role
        when (tab) {
            AppNavTab.SALES, AppNavTab.PURCHASING, AppNavTab.INVENTORY -> loadCommercialLists()
            // A dashboard visit loads the lists only for finance, sales, purchasing and store
            // roles. For any other role the dashboard triggers no commercial requests.
            AppNavTab.DASHBOARD ->
                if (RoleAccess.isFinance(role) || RoleAccess.isSales(role) || RoleAccess.isPurchasing(role) || RoleAccess.isStore(role)) {
                    loadCommercialLists()
                }
            else -> Unit
        }
    }

    /**
     * The four requests run one after another inside one coroutine, and state is written once at
     * the end. The lists and the KPIs built from them therefore change together.
     */
    private fun loadCommercialLists() {
        viewModelScope.launch {
            val sales = api.getSalesOrders()
            val purchases = api.getPurchaseOrders()
            val items = api.getInventoryItems()
            val notes = api.getDeliveryNotes()
            // The first failure in the order sales, purchases, items, notes supplies the toast. If
            // purchases and notes both fail, purchases' message is the one shown.
            val error = listOf(sales, purchases, items, notes).firstNotNullOfOrNull { it.exceptionOrNull()?.message }
            _uiState.update {
                // A list that failed keeps what it had; the selection follows the reloaded order.
                val loaded = it.copy(
                    salesOrders = sales.getOrDefault(it.salesOrders),
                    purchasingOrders = purchases.getOrDefault(it.purchasingOrders),
                    inventoryItems = items.getOrDefault(it.inventoryItems),
                    deliveryNotes = notes.getOrDefault(it.deliveryNotes),
                    toastMessage = error ?: it.toastMessage,
                )
                // The selected order is replaced by the freshly loaded order with the same id, so
                // its detail shows the new figures. If that id is no longer in the list, the
                // selection becomes null.
                loaded.copy(
                    selectedPurchasingOrder = loaded.selectedPurchasingOrder?.let { sel -> loaded.purchasingOrders.firstOrNull { o -> o.id == sel.id } },
                    kpis = RoleAccess.kpis(
                        loaded.userProfile?.role, loaded.salesOrders, loaded.purchasingOrders,
                        loaded.inventoryItems, loaded.deliveryNotes, loaded.dealsSummary,
                    ),
                )
            }
        }
    }

    /**
     * Each line is an (itemId, quantity, priceMinor) triple. With item A priced at 1500, the pair
     * ("A", 2.0) becomes ("A", 2.0, 1500). An id that is not in inventoryItems is priced at 0.
     */
    fun createSalesOrder(partyId: String, itemPairs: List<Pair<String, Double>>) {
        val items = _uiState.value.inventoryItems
        // The quick order sends no price: each line is priced at its item's list price.
        val lines = itemPairs.map { (itemId, qty) -> Triple(itemId, qty, items.firstOrNull { it.id == itemId }?.priceMinor ?: 0L) }
        viewModelScope.launch {
            // On success the lists are reloaded so the new order appears. On failure nothing is
            // reloaded.
            api.createSalesOrder(lines, partyId, null).fold(
                onSuccess = { msg ->
                    _uiState.update { it.copy(toastMessage = msg) }
                    loadCommercialLists()
                },
                onFailure = { e -> _uiState.update { it.copy(toastMessage = e.message) } },
            )
        }
    }

    /**
     * Passing null clears the selection. loadCommercialLists also replaces the selection after
     * each reload.
     */
    fun selectPurchasingOrder(order: PurchasingOrder?) = _uiState.update { it.copy(selectedPurchasingOrder = order) }

    /**
     * Success reloads the commercial lists, since the note may change stock and the notes list. On
     * failure only a toast is shown.
     */
    fun issueDeliveryNote(
        lines: List<Pair<String, Double>>,
        siteId: String?,
        partyId: String?,
        salesOrderId: String?,
        expenseAmountMinor: Long,
    ) {
        viewModelScope.launch {
            api.createDeliveryNote(lines, siteId, partyId, salesOrderId, expenseAmountMinor, null, null).fold(
                onSuccess = { msg ->
                    _uiState.update { it.copy(toastMessage = msg) }
                    loadCommercialLists()
                },
                onFailure = { e -> _uiState.update { it.copy(toastMessage = e.message) } },
            )
        }
    }

    // ── weighbridge, maintenance, HSE, offline queue ──
    private val offlineQueue = OfflineQueueStore(application)

    /**
     * Each of these three tabs reloads its own area; every other tab falls through.
     */
    private fun loadPlantOpsTab(tab: AppNavTab) {
        when (tab) {
            AppNavTab.SCRAP_SCALE -> refreshScrap()
            AppNavTab.MAINTENANCE -> refreshMaintenance()
            AppNavTab.HSE -> refreshHse()
            else -> Unit
        }
    }

    /**
     * The queue count is read from the local store before any network call, so the pending badge
     * is current even with no connection.
     */
    fun refreshScrap() {
        _uiState.update { it.copy(isLoadingScrap = true, scrapError = null, offlineQueueCount = offlineQueue.count()) }
        viewModelScope.launch {
            // The two requests run in sequence. A list that fails keeps its previous content, and
            // the purchases error is preferred over the yard error.
            val purchases = api.getScrapPurchases()
            val yard = api.getWeighbridgeYard()
            _uiState.update {
                it.copy(
                    isLoadingScrap = false,
                    scrapPurchases = purchases.getOrDefault(it.scrapPurchases),
                    weighbridgeYard = yard.getOrDefault(it.weighbridgeYard),
                    scrapError = (purchases.exceptionOrNull() ?: yard.exceptionOrNull())?.message,
                )
            }
        }
    }

    /**
     * Weights are whole kilograms, and impurity is in basis points, as the parameter names state.
     */
    fun submitScrapTicket(
        siteId: String, supplierId: String, itemId: String, truckPlate: String, driverName: String?,
        grossKg: Int, tareKg: Int, impurityBps: Int, pricePerTonMinor: Long, payment: String, notes: String?,
    ) {
        // Success shows a toast and reloads scrap, so the new ticket appears in the list.
        viewModelScope.launch {
            api.createScrapPurchase(siteId, supplierId, itemId, truckPlate, driverName, grossKg, tareKg, impurityBps, pricePerTonMinor, payment, notes)
                .onSuccess {
                    _uiState.update { it.copy(toastMessage = "تم تسجيل تذكرة الميزان") }
                    refreshScrap()
                }
                .onFailure { e ->
                    // With no connection the ticket waits in the offline queue; a server refusal is shown.
                    if (e is java.io.IOException) {
                        // The queued payload stores siteId under "warehouseSiteId". The driver
                        // name and notes are left out when blank, not sent as empty strings.
                        val payload = JSONObject().apply {
                            put("warehouseSiteId", siteId); put("supplierId", supplierId); put("itemId", itemId)
                            put("truckPlate", truckPlate); if (!driverName.isNullOrBlank()) put("driverName", driverName)
                            put("grossKg", grossKg); put("tareKg", tareKg); put("impurityBps", impurityBps)
                            put("pricePerTonMinor", pricePerTonMinor); put("payment", payment)
                            if (!notes.isNullOrBlank()) put("notes", notes)
                        }
                        // The label includes the truck plate so the queue can tell tickets apart.
                        // enqueue returns the new queue size, and that goes straight to the badge.
                        val count = offlineQueue.enqueue("تذكرة ميزان $truckPlate", "/api/scrap-purchases", payload)
                        _uiState.update { it.copy(offlineQueueCount = count, toastMessage = "لا يوجد اتصال: حُفظت التذكرة في طابور المزامنة") }
                    } else {
                        // A failure that is not an IOException is treated as a server refusal: it
                        // goes to scrapError and is not queued.
                        _uiState.update { it.copy(scrapError = e.message) }
                    }
                }
        }
    }

    /** Scale readings arrive without a stability flag: the screen forwards only stable ones. */
    fun simulateScale(weightKg: Int, source: String, rawFrame: String?) {
        // On success scrap reloads so the yard shows the new reading. A failure goes to
        // scrapError, not to a toast.
        viewModelScope.launch {
            api.postLiveScaleReading(weightKg, true, source, rawFrame)
                .onSuccess { refreshScrap() }
                .onFailure { e -> _uiState.update { it.copy(scrapError = e.message) } }
        }
    }

    /**
     * grossKg is optional. When null the key is left out of the JSON, not sent as null.
     */
    fun submitPass1(scaleDeviceId: String, truckPlate: String, materialReceived: Boolean, grossKg: Int?) {
        val payload = JSONObject().put("scaleDeviceId", scaleDeviceId).put("truckPlate", truckPlate)
            .put("materialReceived", materialReceived).apply { if (grossKg != null) put("grossKg", grossKg) }
        postYard("/api/weighbridge/pass1", payload, "تم تسجيل الوزنة الأولى")
    }

    /**
     * impurityBps and amountMinor are left out when null. exitKg is always sent.
     */
    fun submitPass2(ticketId: String, digitalSlipDelivered: Boolean, impurityBps: Int?, exitKg: Int, amountMinor: Long?) {
        val payload = JSONObject().put("ticketId", ticketId).put("digitalSlipDelivered", digitalSlipDelivered).put("exitKg", exitKg)
            .apply { if (impurityBps != null) put("impurityBps", impurityBps); if (amountMinor != null) put("amountMinor", amountMinor) }
        postYard("/api/weighbridge/pass2", payload, "تم إقفال التذكرة بوزنة الخروج")
    }

    /**
     * This is shared by both weighbridge passes. Success shows the given text and reloads scrap;
     * failure goes to scrapError.
     */
    private fun postYard(endpoint: String, payload: JSONObject, done: String) {
        viewModelScope.launch {
            api.postPlantJson(endpoint, payload)
                .onSuccess {
                    _uiState.update { it.copy(toastMessage = done) }
                    refreshScrap()
                }
                .onFailure { e -> _uiState.update { it.copy(scrapError = e.message) } }
        }
    }

    /**
     * flushAll gives back the sent and remaining counts. With 5 queued and 3 sent, the toast
     * reports 3 and 2 and the badge shows 2. Quick-path saves are in the same queue, so they flush
     * here too.
     */
    fun flushOfflineQueue() {
        viewModelScope.launch {
            val (sent, remaining) = offlineQueue.flushAll(api)
            _uiState.update { it.copy(offlineQueueCount = remaining, toastMessage = "تمت مزامنة $sent عملية، ومتبقٍ $remaining") }
            // Scrap is reloaded so that tickets the flush created show up in the list.
            refreshScrap()
        }
    }

    /**
     * The flag and the error are reset before the call. On failure the previous maintenanceData
     * stays in place.
     */
    fun refreshMaintenance() {
        _uiState.update { it.copy(isLoadingMaintenance = true, maintenanceError = null) }
        viewModelScope.launch {
            api.getMaintenanceData().fold(
                onSuccess = { d -> _uiState.update { it.copy(isLoadingMaintenance = false, maintenanceData = d) } },
                onFailure = { e -> _uiState.update { it.copy(isLoadingMaintenance = false, maintenanceError = e.message) } },
            )
        }
    }

    /**
     * Each maintenance write goes through maintenanceAction, which handles the toast, the reload
     * and the error in one place.
     */
    fun createWorkOrder(assetId: String, title: String, priority: String, description: String) =
        maintenanceAction("تم إنشاء أمر الشغل") { api.createWorkOrder(assetId, title, priority, description) }

    /**
     * downtimeMinutes and notes are nullable; what the server does with null is up to the client
     * call.
     */
    fun closeWorkOrder(id: String, notes: String?, downtimeMinutes: Int?) =
        maintenanceAction("تم إغلاق أمر الشغل") { api.closeWorkOrder(id, notes, downtimeMinutes) }

    /**
     * The runtime is recorded in hours as a Double, so fractions of an hour are kept.
     */
    fun recordMachineMeter(machineId: String, runtimeHours: Double) =
        maintenanceAction("تم تسجيل قراءة العداد") { api.recordMachineMeter(machineId, runtimeHours) }

    /**
     * Success shows the given text and reloads maintenance. Failure goes to maintenanceError, and
     * no reload happens.
     */
    private fun maintenanceAction(done: String, call: suspend () -> Result<Unit>) {
        viewModelScope.launch {
            call().fold(
                onSuccess = {
                    _uiState.update { it.copy(toastMessage = done) }
                    refreshMaintenance()
                },
                onFailure = { e -> _uiState.update { it.copy(maintenanceError = e.message) } },
            )
        }
    }

    /**
     * On failure the current hseEvents list is kept, and the error shows in hseError.
     */
    fun refreshHse() {
        _uiState.update { it.copy(isLoadingHse = true, hseError = null) }
        viewModelScope.launch {
            api.getHseEvents().fold(
                onSuccess = { list -> _uiState.update { it.copy(isLoadingHse = false, hseEvents = list) } },
                onFailure = { e -> _uiState.update { it.copy(isLoadingHse = false, hseError = e.message) } },
            )
        }
    }

    /**
     * readingValue and readingLimit are nullable, so an event can be recorded without a
     * measurement.
     */
    fun submitHseEvent(
        siteId: String, kind: String, title: String, severity: String, description: String,
        readingParam: String, readingValue: Double?, readingLimit: Double?, actions: String,
    ) {
        // Success shows a toast and reloads the events. Failure goes to hseError.
        viewModelScope.launch {
            api.createHseEvent(siteId, kind, title, severity, description, readingParam, readingValue, readingLimit, actions).fold(
                onSuccess = {
                    _uiState.update { it.copy(toastMessage = "تم تسجيل الواقعة") }
                    refreshHse()
                },
                onFailure = { e -> _uiState.update { it.copy(hseError = e.message) } },
            )
        }
    }

    // ── deals, finance, chart of accounts, advisor ──

    private fun loadFinanceTab(tab: AppNavTab) {
        // The chart reloads with the type already in state, so returning to the tab keeps the type
        // the user last picked.
        when (tab) {
            AppNavTab.DEALS -> loadDeals()
            AppNavTab.FINANCE -> loadVouchers()
            AppNavTab.CHART_OF_ACCOUNTS -> loadChartTree(_uiState.value.chartTreeType)
            else -> Unit
        }
    }

    /** The list, summary and trade report of the range in state; the first failure shows in the banner. */
    fun loadDeals() {
        // The range is captured before the launch, so all three requests use the same dates even
        // if the user changes them mid-load.
        val from = _uiState.value.dealsFrom
        val to = _uiState.value.dealsTo
        _uiState.update { it.copy(isLoadingDeals = true, dealsErrorMessage = null) }
        viewModelScope.launch {
            // Unlike the commercial lists, a failure here clears the data: an empty deal list, and
            // a null summary or report.
            val deals = api.fetchDeals(from, to)
            val summary = api.fetchDealsSummary(from, to)
            val trade = api.fetchTradeReport(from, to)
            // The first failure in the order deals, summary, report becomes the banner text. With
            // no failure the banner is cleared.
            val error = listOf(deals, summary, trade).firstNotNullOfOrNull { it.exceptionOrNull()?.message }
            // The KPIs use the new summary when it loaded, and otherwise the previous one. A
            // failed summary therefore does not blank the dashboard's deals card.
            _uiState.update {
                it.copy(
                    isLoadingDeals = false, dealsErrorMessage = error,
                    deals = deals.getOrDefault(emptyList()), dealsSummary = summary.getOrNull(), tradeReport = trade.getOrNull(),
                    kpis = RoleAccess.kpis(it.userProfile?.role, it.salesOrders, it.purchasingOrders, it.inventoryItems, it.deliveryNotes, summary.getOrNull() ?: it.dealsSummary),
                )
            }
        }
    }

    /** Every preset but "custom" sets its own range; "custom" keeps the range until the user applies one. */
    fun selectDealsPreset(preset: String) {
        // The date is the device's local date.
        val today = java.time.LocalDate.now()
        // "all" takes the range from a fresh AppUiState's defaults. "month" runs from the first
        // day of the current month through today, and "year" from the first day of the current
        // year through today. Any other preset gives null.
        val range = when (preset) {
            "all" -> AppUiState().dealsFrom to AppUiState().dealsTo
            "month" -> today.withDayOfMonth(1).toString() to today.toString()
            "year" -> today.withDayOfYear(1).toString() to today.toString()
            else -> null
        }
        // With a null range the preset is still recorded but the dates are kept, and no reload
        // happens. This is how "custom" waits for changeDealsRange.
        _uiState.update { s -> s.copy(dealsPreset = preset, dealsFrom = range?.first ?: s.dealsFrom, dealsTo = range?.second ?: s.dealsTo) }
        if (range != null) loadDeals()
    }

    /**
     * The preset is left unchanged, so a custom range keeps whatever preset was recorded when it
     * was applied.
     */
    fun changeDealsRange(from: String, to: String) {
        _uiState.update { it.copy(dealsFrom = from, dealsTo = to) }
        loadDeals()
    }

    /**
     * A failure goes to the list's banner, and the current selectedDealDetail is kept.
     */
    fun openDealDetail(dealId: String) {
        viewModelScope.launch {
            api.fetchDealDetail(dealId).fold(
                onSuccess = { d -> _uiState.update { it.copy(selectedDealDetail = d) } },
                onFailure = { e -> _uiState.update { it.copy(dealsErrorMessage = e.message) } },
            )
        }
    }

    /**
     * The success message is cleared along with the detail, so the next dialog does not open with
     * an old message.
     */
    fun closeDealDetail() = _uiState.update { it.copy(selectedDealDetail = null, dealsSuccessMessage = null) }

    /**
     * After saving, the detail is fetched again. If that fetch fails, the success message still
     * shows and the old detail stays on screen.
     */
    fun saveDealPartners(dealId: String, partners: List<pro.zaldetra.m1.data.DealPartner>) {
        viewModelScope.launch {
            api.saveDealPartners(dealId, partners).fold(
                onSuccess = { msg ->
                    val detail = api.fetchDealDetail(dealId).getOrNull()
                    _uiState.update { it.copy(dealsSuccessMessage = msg, selectedDealDetail = detail ?: it.selectedDealDetail) }
                },
                // The list's banner lies behind the dialog, so the failure also goes to a toast.
                onFailure = { e -> _uiState.update { it.copy(dealsErrorMessage = e.message, toastMessage = e.message) } },
            )
        }
    }

    /**
     * A failure keeps the current voucher list and shows a toast.
     */
    fun loadVouchers() {
        viewModelScope.launch {
            api.fetchFinanceVouchers().fold(
                onSuccess = { v -> _uiState.update { it.copy(financeVouchers = v) } },
                onFailure = { e -> _uiState.update { it.copy(toastMessage = e.message) } },
            )
        }
    }

    /**
     * The sheet opens at once and its lines arrive later. Until then, lines from the previous open
     * are shown.
     */
    fun openSupplierPaymentSheet() {
        _uiState.update { it.copy(showSupplierPaymentSheet = true) }
        viewModelScope.launch {
            api.fetchSupplierPayments().fold(
                onSuccess = { lines -> _uiState.update { it.copy(supplierPayments = lines) } },
                onFailure = { e -> _uiState.update { it.copy(toastMessage = e.message) } },
            )
        }
    }

    /**
     * Closing keeps supplierPayments, which the next open shows until its reload lands.
     */
    fun closeSupplierPaymentSheet() = _uiState.update { it.copy(showSupplierPaymentSheet = false) }

    /**
     * No data is loaded here, because the expense sheet is a form only.
     */
    fun openDirectExpenseSheet() = _uiState.update { it.copy(showDirectExpenseSheet = true) }

    fun closeDirectExpenseSheet() = _uiState.update { it.copy(showDirectExpenseSheet = false) }

    /**
     * Success closes the sheet and reloads the vouchers, so the new expense is listed. On failure
     * the sheet stays open with its input.
     */
    fun saveDirectExpense(amountMinor: Long, description: String) {
        viewModelScope.launch {
            api.createDirectExpense(amountMinor, description).fold(
                onSuccess = { msg ->
                    _uiState.update { it.copy(showDirectExpenseSheet = false, toastMessage = msg) }
                    loadVouchers()
                },
                onFailure = { e -> _uiState.update { it.copy(toastMessage = e.message) } },
            )
        }
    }

    /**
     * The type is stored before the fetch, so the selector switches at once. The fetch result is a
     * triple of the roots, the period total and the previous period's total.
     */
    fun loadChartTree(type: String) {
        _uiState.update { it.copy(chartTreeType = type, isLoadingChart = true, chartErrorMessage = null) }
        viewModelScope.launch {
            api.fetchChartTree(type).fold(
                onSuccess = { (roots, total, prev) ->
                    _uiState.update { it.copy(isLoadingChart = false, chartTreeRoots = roots, chartTotalMinor = total, chartPrevTotalMinor = prev) }
                },
                onFailure = { e -> _uiState.update { it.copy(isLoadingChart = false, chartErrorMessage = e.message) } },
            )
        }
    }

    /**
     * The statement and the error are set together. Success clears chartErrorMessage, and failure
     * sets the statement to null.
     */
    fun openChartStatement(itemId: String) {
        _uiState.update { it.copy(isLoadingChartStatement = true) }
        viewModelScope.launch {
            val result = api.fetchChartStatement(itemId)
            _uiState.update {
                it.copy(isLoadingChartStatement = false, selectedChartStatement = result.getOrNull(), chartErrorMessage = result.exceptionOrNull()?.message)
            }
        }
    }

    fun closeChartStatement() = _uiState.update { it.copy(selectedChartStatement = null) }

    /**
     * A null parent creates a top-level item.
     */
    fun openCreateChartItem(parent: pro.zaldetra.m1.data.ChartTreeNode?) =
        _uiState.update { it.copy(showCreateChartItemDialog = true, chartParentItemForCreate = parent) }

    fun closeCreateChartItem() = _uiState.update { it.copy(showCreateChartItemDialog = false, chartParentItemForCreate = null) }

    fun createChartItem(nameAr: String) {
        // A snapshot is taken before the launch. The parent and type come from the dialog as it
        // was when the user confirmed, and the same type is reloaded afterwards.
        val state = _uiState.value
        viewModelScope.launch {
            api.createChartItem(state.chartParentItemForCreate?.id, nameAr, state.chartTreeType).fold(
                onSuccess = { msg ->
                    _uiState.update { it.copy(showCreateChartItemDialog = false, chartParentItemForCreate = null, toastMessage = msg) }
                    loadChartTree(state.chartTreeType)
                },
                onFailure = { e -> _uiState.update { it.copy(chartErrorMessage = e.message) } },
            )
        }
    }

    /**
     * The question is added before the request, so it appears at once, while isLoadingAdvisor
     * shows the wait.
     */
    fun askAdvisor(question: String) {
        // The message's defaults supply a random id and the current HH:mm time.
        val asked = pro.zaldetra.m1.data.AdvisorChatMessage(sender = "user", text = question)
        // Every history change appends to the value inside update, so a reply can never replace a
        // question that was added meanwhile.
        _uiState.update { it.copy(advisorChatHistory = it.advisorChatHistory + asked, isLoadingAdvisor = true, advisorErrorMessage = null) }
        viewModelScope.launch {
            api.askAdvisor(question).fold(
                onSuccess = { reply -> _uiState.update { it.copy(advisorChatHistory = it.advisorChatHistory + reply, isLoadingAdvisor = false) } },
                // The screen shows no error field, so the failure is answered in the chat itself.
                onFailure = { e ->
                    val failed = pro.zaldetra.m1.data.AdvisorChatMessage(sender = "advisor", text = e.message.orEmpty(), isFallback = true)
                    _uiState.update { it.copy(advisorChatHistory = it.advisorChatHistory + failed, isLoadingAdvisor = false, advisorErrorMessage = e.message) }
                },
            )
        }
    }

    // ── plant production: orders, standards, quality, setup, control room, tanks and packs ──
    private fun loadPlantTab(tab: AppNavTab) {
        // Each plant tab has its own loader; every other tab falls through.
        when (tab) {
            AppNavTab.PRODUCTION_ORDERS -> loadProductionOrders()
            AppNavTab.PRODUCTION_STANDARDS -> loadProductionStandards()
            AppNavTab.QUALITY -> loadQuality()
            AppNavTab.PLANT_SETUP -> loadPlantSetup()
            AppNavTab.CONTROL_ROOM -> loadControlRoom()
            AppNavTab.TANKS_PACKS -> loadTanksAndPacks()
            else -> Unit
        }
    }

    /** Orders, with the standards that name each order's main output for closing. */
    fun loadProductionOrders() {
        // The standards come first, and their failure is ignored. A failure of the orders goes
        // both to productionOrdersError and to a toast.
        _uiState.update { it.copy(isLoadingProductionOrders = true, productionOrdersError = null) }
        viewModelScope.launch {
            api.getProductionStandards().onSuccess { list -> _uiState.update { it.copy(productionStandards = list) } }
            api.getProductionOrders().fold(
                onSuccess = { list -> _uiState.update { it.copy(productionOrders = list, isLoadingProductionOrders = false) } },
                onFailure = { e -> _uiState.update { it.copy(isLoadingProductionOrders = false, productionOrdersError = e.message, toastMessage = e.message) } },
            )
        }
    }

    /** Runs one plant action, shows its outcome as a toast and reloads what it changed. */
    private fun <T> plantAction(done: String, call: suspend () -> Result<T>, reload: () -> Unit) {
        // The call's result value is discarded; only success or failure matters. A failure without
        // a message gets a fixed Arabic fallback.
        viewModelScope.launch {
            call().fold(
                onSuccess = { _uiState.update { it.copy(toastMessage = done) }; reload() },
                onFailure = { e -> _uiState.update { it.copy(toastMessage = e.message ?: "تعذر تنفيذ العملية") } },
            )
        }
    }

    /**
     * inputKg is whole kilograms. Success reloads the orders, and with them the standards.
     */
    fun startProductionOrder(id: String, inputKg: Int) =
        plantAction("تم بدء أمر الإنتاج", { api.startProductionOrder(id, inputKg) }, ::loadProductionOrders)

    /**
     * Each output is sent as the screen built it, a string with a whole-kilogram amount. The
     * orders reload afterwards.
     */
    fun closeProductionOrder(id: String, outputs: List<Pair<String, Int>>) =
        plantAction("تم إغلاق أمر الإنتاج", { api.closeProductionOrder(id, outputs) }, ::loadProductionOrders)

    fun advanceProductionStage(id: String, stage: String, hseAcknowledged: Boolean, gasTempC: Double?, pressureBar: Double?) {
        // Missing readings are written as JSONObject.NULL, not as Kotlin null. In org.json, put
        // with a null value removes the key, while NULL keeps the key and sends a JSON null.
        val payload = JSONObject().put("stage", stage).put("hseAcknowledged", hseAcknowledged)
            .put("gasTempC", gasTempC ?: JSONObject.NULL).put("pressureBar", pressureBar ?: JSONObject.NULL)
        // The order id goes into the path; the payload carries only the stage, the HSE flag and
        // the readings.
        plantAction("تم نقل المرحلة", { api.postPlantJson("/api/production/orders/$id/stage", payload) }, ::loadProductionOrders)
    }

    fun recordShiftHandover(id: String, notes: String, gasTempC: Double?, pressureBar: Double?) {
        // The handover uses the same NULL encoding as the stage advance, so both keys are always
        // present.
        val payload = JSONObject().put("notes", notes)
            .put("gasTempC", gasTempC ?: JSONObject.NULL).put("pressureBar", pressureBar ?: JSONObject.NULL)
        plantAction("تم تسجيل تسليم الوردية", { api.postPlantJson("/api/production/orders/$id/handover", payload) }, ::loadProductionOrders)
    }

    /** Asks the server for the document and hands the URL it answers with to [open] (the screen's context). */
    private fun openPlantDocument(endpoint: String, payload: JSONObject, open: (String) -> Unit) {
        // optString gives an empty string when "url" is missing, so a reply without a URL gets the
        // same toast as a blank one. open is called inside the coroutine with the URL.
        viewModelScope.launch {
            api.postPlantJson(endpoint, payload).fold(
                onSuccess = { json ->
                    val url = json.optString("url")
                    if (url.isBlank()) _uiState.update { it.copy(toastMessage = "تعذر تجهيز المستند للطباعة") } else open(url)
                },
                onFailure = { e -> _uiState.update { it.copy(toastMessage = e.message ?: "تعذر تجهيز المستند للطباعة") } },
            )
        }
    }

    /**
     * type goes into the request body, and the server picks the document from it.
     */
    fun printProductionOrder(id: String, type: String, open: (String) -> Unit) =
        openPlantDocument("/api/production/orders/$id/print", JSONObject().put("type", type), open)

    /**
     * On failure the current standards list is kept, and productionStandardsError is set.
     */
    fun loadProductionStandards() {
        _uiState.update { it.copy(isLoadingProductionStandards = true, productionStandardsError = null) }
        viewModelScope.launch {
            api.getProductionStandards().fold(
                onSuccess = { list -> _uiState.update { it.copy(productionStandards = list, isLoadingProductionStandards = false) } },
                onFailure = { e -> _uiState.update { it.copy(isLoadingProductionStandards = false, productionStandardsError = e.message) } },
            )
        }
    }

    /** Quality data, with the orders that the record form offers. */
    fun loadQuality() {
        // The orders are reloaded first, ignoring failure, so the record form has current orders
        // to offer. The quality data follows.
        _uiState.update { it.copy(isLoadingQuality = true, qualityError = null) }
        viewModelScope.launch {
            api.getProductionOrders().onSuccess { list -> _uiState.update { it.copy(productionOrders = list) } }
            api.getQualityData().fold(
                onSuccess = { d -> _uiState.update { it.copy(qualityData = d, isLoadingQuality = false) } },
                onFailure = { e -> _uiState.update { it.copy(isLoadingQuality = false, qualityError = e.message) } },
            )
        }
    }

    /**
     * values maps each measurement name to its reading. labRef is optional.
     */
    fun recordQualityResult(orderId: String, itemId: String, values: Map<String, Double>, labRef: String?) =
        plantAction("تم تسجيل نتيجة الفحص", { api.recordQualityResult(orderId, itemId, values, labRef) }, ::loadQuality)

    /**
     * Success reloads quality, so the released result shows its new state.
     */
    fun releaseQualityResult(id: String) =
        plantAction("تم اعتماد النتيجة", { api.releaseQualityResult(id) }, ::loadQuality)

    /**
     * A failure keeps the previous plantSetup and sets plantSetupError.
     */
    fun loadPlantSetup() {
        _uiState.update { it.copy(isLoadingPlantSetup = true, plantSetupError = null) }
        viewModelScope.launch {
            api.getPlantSetup().fold(
                onSuccess = { s -> _uiState.update { it.copy(plantSetup = s, isLoadingPlantSetup = false) } },
                onFailure = { e -> _uiState.update { it.copy(isLoadingPlantSetup = false, plantSetupError = e.message) } },
            )
        }
    }

    /**
     * The control room has no error field: a failure only stops the spinner and shows a toast.
     */
    fun loadControlRoom() {
        _uiState.update { it.copy(isLoadingControlRoom = true) }
        viewModelScope.launch {
            api.getControlRoomSnapshot().fold(
                onSuccess = { s -> _uiState.update { it.copy(controlRoom = s, isLoadingControlRoom = false) } },
                onFailure = { e -> _uiState.update { it.copy(isLoadingControlRoom = false, toastMessage = e.message) } },
            )
        }
    }

    /** Tanks and packs, with the orders that a new pack is made from. */
    fun loadTanksAndPacks() {
        // The orders are loaded first, and their failure is ignored. Each of tanks and packs keeps
        // its previous list if it fails, and the tanks error takes priority in the toast.
        _uiState.update { it.copy(isLoadingTanks = true) }
        viewModelScope.launch {
            api.getProductionOrders().onSuccess { list -> _uiState.update { it.copy(productionOrders = list) } }
            val tanks = api.getPlantTanks()
            val packs = api.getFinishedPackUnits()
            _uiState.update {
                it.copy(
                    plantTanks = tanks.getOrDefault(it.plantTanks), finishedPacks = packs.getOrDefault(it.finishedPacks),
                    isLoadingTanks = false, toastMessage = (tanks.exceptionOrNull() ?: packs.exceptionOrNull())?.message ?: it.toastMessage,
                )
            }
        }
    }

    /**
     * The dip reading is in centimetres, with a kind string. Success reloads tanks and packs.
     */
    fun recordTankDip(tankId: String, levelCm: Double, kind: String) =
        plantAction("تم تسجيل القياس", {
            api.postPlantJson("/api/plant-ops/tanks/$tankId/dip", JSONObject().put("levelCm", levelCm).put("kind", kind))
        }, ::loadTanksAndPacks)

    /**
     * Gross and net weights are whole kilograms. Success reloads tanks and packs, so the new pack
     * is listed.
     */
    fun createCarbonPack(orderId: String, itemId: String, bayId: String, grossKg: Int, netKg: Int) {
        val payload = JSONObject().put("orderId", orderId).put("itemId", itemId).put("bayId", bayId)
            .put("grossKg", grossKg).put("netKg", netKg)
        plantAction("تم إنشاء الشكارة", { api.postPlantJson("/api/plant-ops/packs", payload) }, ::loadTanksAndPacks)
    }

    /**
     * Goes through openPlantDocument, so a missing URL or a failure ends in the same toast.
     */
    fun printPackLabel(packId: String, kind: String, open: (String) -> Unit) =
        openPlantDocument("/api/plant-ops/packs/$packId/print", JSONObject().put("kind", kind), open)

    // ── quick path ──


    fun loadQuickData() {
        // On success the queue count is refreshed together with the data. On failure quickError is
        // set and the previous quickData stays.
        viewModelScope.launch {
            api.fetchQuickData().onSuccess { data -> _uiState.update { it.copy(quickData = data, offlineQueueCount = offlineQueue.count()) } }
                .onFailure { e -> _uiState.update { it.copy(quickError = e.message) } }
        }
    }

    /** Saves a quick form; when the server can't be reached the save waits in the offline queue. */
    fun runQuickAction(name: String, payload: JSONObject) {
        // quickBusy blocks the form, and the last error is cleared before the post.
        _uiState.update { it.copy(quickBusy = true, quickError = null) }
        viewModelScope.launch {
            // A failure is queued only when the client's unansweredKeys holds the key made of the
            // action name and the payload's text. Any other failure is shown and not queued.
            api.postFastPath(name, payload).fold(
                onSuccess = { json -> _uiState.update { it.copy(quickBusy = false, quickResult = parseQuickResult(json)) } },
                onFailure = { e ->
                    if (api.unansweredKeys.containsKey("$name|$payload")) {
                        // No answer arrived: keep the save for the weighbridge screen's flush.
                        val label = _uiState.value.quickData?.actions?.firstOrNull { it.key == name }?.labelAr ?: name
                        // The queue label is the Arabic label of the granted action, or the raw
                        // name when none matches. The queued endpoint is the fast-path route of
                        // that name.
                        val count = offlineQueue.enqueue(label, "/api/fast-path/$name", payload)
                        _uiState.update { it.copy(quickBusy = false, offlineQueueCount = count, quickError = "تعذر الاتصال بالخادم، حُفظت العملية في قائمة الانتظار ($count)") }
                    } else {
                        _uiState.update { it.copy(quickBusy = false, quickError = e.message) }
                    }
                },
            )
        }
    }

    /** A completion-list action (e.g. an approval request) on [row], then the list is reloaded. */
    fun runQuickRowAction(action: String, row: JSONObject, value: String) {
        // The row's "id" is sent with the chosen value; optString sends an empty id if the row has
        // none.
        _uiState.update { it.copy(quickBusy = true, quickError = null) }
        viewModelScope.launch {
            val payload = JSONObject().put("id", row.optString("id")).put("value", value)
            // A blank title in the reply leaves toastMessage null, so a successful action may show
            // no toast.
            api.postFastPath(action, payload).fold(
                onSuccess = { json -> _uiState.update { it.copy(quickBusy = false, toastMessage = json.optString("title").ifBlank { null }) } },
                onFailure = { e -> _uiState.update { it.copy(quickBusy = false, toastMessage = e.message) } },
            )
            // This reload runs after either outcome, because it sits outside the fold.
            loadQuickData()
        }
    }

    /**
     * Both the result and the error are cleared, so the form returns to its input state.
     */
    fun clearQuickResult() = _uiState.update { it.copy(quickResult = null, quickError = null) }

    private fun parseQuickResult(json: JSONObject): QuickResult {
        // A missing array gives an empty list, and each element is read with optString.
        fun strings(name: String) = json.optJSONArray(name)?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
        // If "title" is missing the fixed default is used. For example, {"docs":["A"]} becomes a
        // result with that default title, docs [A] and empty alerts and pending.
        return QuickResult(json.optString("title", "تم الحفظ"), strings("docs"), strings("alerts"), strings("pending"))
    }

    // ── team collaboration and calls ──
    private fun loadCollabTab(tab: AppNavTab) {
        // Only the collaboration tab loads here. The team directory loads alongside the channels,
        // and its failure is ignored.
        if (tab != AppNavTab.COLLAB) return
        loadTeamChannels()
        viewModelScope.launch { api.fetchTeamDirectory().onSuccess { list -> _uiState.update { it.copy(teamDirectory = list) } } }
    }

    /** The channels this user may see; the selected one stays if it is still among them. */
    fun loadTeamChannels() {
        // The conversation flag and error are reset before the channels load.
        _uiState.update { it.copy(isLoadingConversations = true, conversationsError = null) }
        viewModelScope.launch {
            api.fetchTeamChannels().fold(
                onSuccess = { list ->
                    _uiState.update { s ->
                        val selected = if (list.any { it.id == s.selectedChannelId }) s.selectedChannelId else list.firstOrNull()?.id ?: s.selectedChannelId
                        // The selected channel stays if it is still in the list, and otherwise the
                        // first channel is chosen. With an empty list the old id is kept. The
                        // messages then load for whichever channel is selected.
                        s.copy(teamChannels = list, selectedChannelId = selected, isLoadingConversations = false)
                    }
                    loadTeamMessages()
                },
                onFailure = { e -> _uiState.update { it.copy(isLoadingConversations = false, conversationsError = e.message) } },
            )
        }
    }

    /**
     * The old messages are cleared before the load, so the previous channel's messages never show
     * under the new one.
     */
    fun selectChannel(channelId: String) {
        _uiState.update { it.copy(selectedChannelId = channelId, teamMessages = emptyList()) }
        loadTeamMessages()
    }

    private fun loadTeamMessages() {
        // The channel is captured here, and a successful reply is applied only if that channel is
        // still selected. A slow reply for an earlier channel is dropped.
        val channelId = _uiState.value.selectedChannelId
        _uiState.update { it.copy(isLoadingMessages = true, messagesError = null) }
        viewModelScope.launch {
            api.fetchTeamMessages(channelId).fold(
                onSuccess = { list -> _uiState.update { if (it.selectedChannelId == channelId) it.copy(teamMessages = list, isLoadingMessages = false) else it } },
                onFailure = { e -> _uiState.update { it.copy(isLoadingMessages = false, messagesError = e.message) } },
            )
        }
    }

    /**
     * Only the filter is stored. Filtering happens where the messages are shown.
     */
    fun setOperationFilter(filter: String) = _uiState.update { it.copy(selectedOperationFilter = filter) }

    /**
     * The message goes to the channel selected at call time. On success the server's copy is
     * appended locally, with no reload.
     */
    fun sendTeamMessage(text: String, type: pro.zaldetra.m1.data.MessageType, card: pro.zaldetra.m1.data.DocCardData?) {
        viewModelScope.launch {
            api.sendTeamMessage(_uiState.value.selectedChannelId, text, type, card).fold(
                onSuccess = { msg -> _uiState.update { it.copy(teamMessages = it.teamMessages + msg) } },
                onFailure = { e -> _uiState.update { it.copy(toastMessage = e.message) } },
            )
        }
    }

    /**
     * A clip is sent as a VIDEO message with the caption as its text and no document card.
     */
    fun sendVideoClip(caption: String) = sendTeamMessage(caption, pro.zaldetra.m1.data.MessageType.VIDEO, null)

    /** An operation card's action; "open" also shows the document the server names. */
    fun teamOperationAction(messageId: String, action: String, signer: String? = null) {
        // The server returns the updated message and an optional document. The message replaces
        // the one with the same id. A document opens the action modal; without one, the current
        // modal stays.
        viewModelScope.launch {
            api.teamOperationAction(messageId, action, signer).fold(
                onSuccess = { (msg, doc) ->
                    _uiState.update { s ->
                        val modal = doc?.let { pro.zaldetra.m1.data.DocActionModalData(action, it.docType, it.docId, it) } ?: s.docActionModalData
                        s.copy(teamMessages = s.teamMessages.map { if (it.id == msg.id) msg else it }, docActionModalData = modal)
                    }
                },
                onFailure = { e -> _uiState.update { it.copy(toastMessage = e.message) } },
            )
        }
    }

    /**
     * The modal data keeps the card, so the modal can show the card's number and status.
     */
    fun openDocAction(action: String, docType: String, docId: String, card: pro.zaldetra.m1.data.DocCardData) =
        _uiState.update { it.copy(docActionModalData = pro.zaldetra.m1.data.DocActionModalData(action, docType, docId, card)) }

    /**
     * Only the modal data is cleared; the messages are unchanged.
     */
    fun closeDocAction() = _uiState.update { it.copy(docActionModalData = null) }

    /**
     * Closing the picker clears the search results. Opening it keeps the results from the last
     * search.
     */
    fun showDocPicker(show: Boolean) = _uiState.update { it.copy(showDocPickerDialog = show, docSearchResults = if (show) it.docSearchResults else emptyList()) }

    /**
     * A failure stops the spinner and shows a toast, keeping the earlier results.
     */
    fun searchDocs(query: String) {
        _uiState.update { it.copy(isSearchingDocs = true) }
        viewModelScope.launch {
            api.searchDocs(query).fold(
                onSuccess = { list -> _uiState.update { it.copy(docSearchResults = list, isSearchingDocs = false) } },
                onFailure = { e -> _uiState.update { it.copy(isSearchingDocs = false, toastMessage = e.message) } },
            )
        }
    }

    /**
     * The returned channel is added only if its id isn't already listed, and then selected, which
     * also loads its messages.
     */
    fun startDirectChat(userId: String) {
        viewModelScope.launch {
            api.openDirectChat(userId).fold(
                onSuccess = { channel ->
                    _uiState.update { s -> s.copy(teamChannels = if (s.teamChannels.any { it.id == channel.id }) s.teamChannels else s.teamChannels + channel) }
                    selectChannel(channel.id)
                },
                onFailure = { e -> _uiState.update { it.copy(toastMessage = e.message) } },
            )
        }
    }

    /**
     * Call state is local only: no server call happens here, and mute is reset for each call.
     */
    fun startVideoCall(participant: String, video: Boolean = true) =
        _uiState.update { it.copy(isLiveVideoCallActive = true, activeCallParticipant = participant, isCallMuted = false, isCallVideoEnabled = video) }

    /**
     * Flips the local mute flag of the current call.
     */
    fun toggleCallMute() = _uiState.update { it.copy(isCallMuted = !it.isCallMuted) }

    fun toggleCallVideo() = _uiState.update { it.copy(isCallVideoEnabled = !it.isCallVideoEnabled) }

    /**
     * Only the active flag is cleared; the participant and the mute and video flags stay until the
     * next startVideoCall.
     */
    fun endVideoCall() = _uiState.update { it.copy(isLiveVideoCallActive = false) }

    /**
     * A failure is ignored, and the current incomingCall is kept.
     */
    fun loadIncomingCall() {
        viewModelScope.launch { api.fetchIncomingCall().onSuccess { call -> _uiState.update { it.copy(incomingCall = call) } } }
    }

    /** Answering starts the call with the caller; declining sends the reason. Either way the ringing stops. */
    fun answerIncomingCall(accepted: Boolean, reason: String? = null) {
        // With no ringing call this does nothing. The ringing is cleared before the reply, so the
        // dialog closes at once.
        val call = _uiState.value.incomingCall ?: return
        _uiState.update { it.copy(incomingCall = null) }
        // An accepted call starts locally before respondToCall returns, so a failed reply shows a
        // toast but the call stays open.
        if (accepted) startVideoCall(call.callerName, call.isVideo)
        viewModelScope.launch {
            api.respondToCall(call.id, accepted, reason).fold(
                onSuccess = { if (!accepted) _uiState.update { it.copy(toastMessage = "تم إرسال الاعتذار إلى ${call.callerName}") } },
                onFailure = { e -> _uiState.update { it.copy(toastMessage = e.message) } },
            )
        }
    }

    // ── help and support ──

    fun submitInquiry(type: String, priority: String, notes: String) {
        // The toast shows the request number that the server returns; a failure shows the error as
        // a toast.
        viewModelScope.launch {
            api.submitInquiry(type, priority, notes).fold(
                onSuccess = { number -> _uiState.update { it.copy(toastMessage = "تم تسجيل الطلب رقم $number") } },
                onFailure = { e -> _uiState.update { it.copy(toastMessage = e.message) } },
            )
        }
    }
}
