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
import org.json.JSONObject
import pro.zaldetra.m1.data.ApiClient
import pro.zaldetra.m1.data.OfflineQueueStore
import pro.zaldetra.m1.data.QuickResult

/**
 * Holds the one AppUiState that every screen reads; each screen callback is one method here that
 * updates it with copy() and calls the server through ApiClient.
 */
class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val api = ApiClient.getInstance(application)

    private val _uiState = MutableStateFlow(AppUiState(serverUrl = api.baseUrl, companyBranding = api.currentBranding))
    val uiState: StateFlow<AppUiState> = _uiState.asStateFlow()

    init {
        loadAuthProviders()
        // A token kept from an earlier sign-in opens the session again without the provider.
        if (!api.authToken.isNullOrBlank()) {
            viewModelScope.launch { api.fetchProfile().onSuccess { signedIn(it) } }
        }
    }

    fun updateServerUrl(url: String) = _uiState.update { it.copy(serverUrl = url) }

    fun saveServerUrl() {
        api.baseUrl = _uiState.value.serverUrl
        _uiState.update { it.copy(serverUrl = api.baseUrl) }
        loadAuthProviders()
    }

    private fun loadAuthProviders() {
        viewModelScope.launch {
            val providers = api.getAuthProviders()
            _uiState.update { it.copy(authProviders = providers) }
        }
    }

    fun authProviderUrl(provider: String): String = api.authProviderUrl(provider)

    fun exchangeOAuthCode(code: String) {
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            api.exchangeOAuthCode(code).fold(
                onSuccess = { signedIn(it) },
                onFailure = { e -> _uiState.update { it.copy(isLoading = false, errorMessage = e.message) } },
            )
        }
    }

    private suspend fun signedIn(profile: pro.zaldetra.m1.data.UserProfile) {
        val branding = api.fetchBranding(_uiState.value.selectedCompanyId)
        _uiState.update {
            val tab = if (RoleAccess.canOpen(it.selectedTab, profile.role)) it.selectedTab else AppNavTab.DASHBOARD
            it.copy(
                isAuthenticated = true, isLoading = false, errorMessage = null, userProfile = profile,
                companyBranding = branding, selectedTab = tab,
                kpis = RoleAccess.kpis(profile.role, it.salesOrders, it.purchasingOrders, it.inventoryItems, it.deliveryNotes, it.dealsSummary),
            )
        }
        loadNotifications()
        loadQuickData()
    }

    fun handleOAuthRequestSent() =
        _uiState.update { it.copy(toastMessage = "تم إرسال طلب الانضمام، وسيتم التواصل معك بعد مراجعته") }

    fun handleOAuthError(error: String) =
        _uiState.update { it.copy(isLoading = false, errorMessage = "تعذر تسجيل الدخول: $error") }

    /** Opens the tab that the URL's first path segment names, e.g. /production-orders/5. */
    fun navigateToUrl(url: String) {
        val segment = Uri.parse(url).pathSegments.firstOrNull() ?: return
        val tab = AppNavTab.entries.firstOrNull { it.name == segment.replace('-', '_').uppercase() } ?: return
        selectTab(tab)
    }

    fun selectTab(tab: AppNavTab) {
        if (!RoleAccess.canOpen(tab, _uiState.value.userProfile?.role)) return
        _uiState.update { it.copy(selectedTab = tab) }
        if (tab == AppNavTab.QUICK) loadTabData(tab)
    }

    fun dismissUpdateDialog() = _uiState.update { it.copy(updateInfo = null) }

    fun clearToast() = _uiState.update { it.copy(toastMessage = null) }

    // ── account and shell ──

    /** The one place where a tab's data is (re)loaded; each tab's loader is a branch here. */
    private fun loadTabData(tab: AppNavTab) {
        when (tab) {
            AppNavTab.QUICK -> loadQuickData()
            else -> Unit
        }
    }

    /** The top bar's refresh: the selected tab's data, and the notifications behind the badge. */
    fun refresh() {
        loadTabData(_uiState.value.selectedTab)
        loadNotifications()
    }

    fun sendJoinRequest(
        name: String,
        email: String,
        phone: String,
        password: String,
        requestedJob: String,
        note: String,
        onSent: () -> Unit,
    ) {
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        viewModelScope.launch {
            api.sendRegisterRequest(name.trim(), email.trim(), phone.trim(), password, requestedJob.trim(), note.trim()).fold(
                onSuccess = { msg ->
                    _uiState.update { it.copy(isLoading = false, toastMessage = msg) }
                    onSent()
                },
                onFailure = { e -> _uiState.update { it.copy(isLoading = false, errorMessage = e.message) } },
            )
        }
    }

    fun logout() {
        viewModelScope.launch {
            // The push token goes first, while the session that owns it is still valid.
            api.removeDeviceToken()
            api.authToken = null
            _uiState.update {
                AppUiState(serverUrl = api.baseUrl, companyBranding = api.currentBranding, authProviders = it.authProviders)
            }
        }
    }

    fun loadNotifications() {
        viewModelScope.launch {
            api.fetchNotifications().onSuccess { list -> _uiState.update { it.copy(notifications = list) } }
        }
    }

    fun showNotificationsSheet(show: Boolean) {
        _uiState.update { it.copy(showNotificationsSheet = show) }
        if (show) loadNotifications()
    }

    fun showCompanyInfoSheet(show: Boolean) = _uiState.update { it.copy(showCompanyInfoSheet = show) }

    fun showRoleSwitcherSheet(show: Boolean) {
        _uiState.update { it.copy(showRoleSwitcherSheet = show) }
        if (show) viewModelScope.launch {
            api.fetchDemoRoles().fold(
                onSuccess = { roles -> _uiState.update { it.copy(demoRoles = roles) } },
                onFailure = { e -> _uiState.update { it.copy(toastMessage = e.message) } },
            )
        }
    }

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

    fun checkForUpdate() {
        viewModelScope.launch {
            api.checkForUpdate().fold(
                onSuccess = { update ->
                    _uiState.update {
                        if (update != null) it.copy(updateInfo = update)
                        else it.copy(toastMessage = "أنت تستخدم أحدث إصدار من التطبيق")
                    }
                },
                onFailure = { e -> _uiState.update { it.copy(toastMessage = e.message) } },
            )
        }
    }

    // ── quick path ──

    private val offlineQueue = OfflineQueueStore(application)

    fun loadQuickData() {
        viewModelScope.launch {
            api.fetchQuickData().onSuccess { data -> _uiState.update { it.copy(quickData = data, offlineQueueCount = offlineQueue.count()) } }
                .onFailure { e -> _uiState.update { it.copy(quickError = e.message) } }
        }
    }

    /** Saves a quick form; when the server can't be reached the save waits in the offline queue. */
    fun runQuickAction(name: String, payload: JSONObject) {
        _uiState.update { it.copy(quickBusy = true, quickError = null) }
        viewModelScope.launch {
            api.postFastPath(name, payload).fold(
                onSuccess = { json -> _uiState.update { it.copy(quickBusy = false, quickResult = parseQuickResult(json)) } },
                onFailure = { e ->
                    if (api.unansweredKeys.containsKey("$name|$payload")) {
                        // No answer arrived: keep the save for the weighbridge screen's flush.
                        val label = _uiState.value.quickData?.actions?.firstOrNull { it.key == name }?.labelAr ?: name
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
        _uiState.update { it.copy(quickBusy = true, quickError = null) }
        viewModelScope.launch {
            val payload = JSONObject().put("id", row.optString("id")).put("value", value)
            api.postFastPath(action, payload).fold(
                onSuccess = { json -> _uiState.update { it.copy(quickBusy = false, toastMessage = json.optString("title").ifBlank { null }) } },
                onFailure = { e -> _uiState.update { it.copy(quickBusy = false, toastMessage = e.message) } },
            )
            loadQuickData()
        }
    }

    fun clearQuickResult() = _uiState.update { it.copy(quickResult = null, quickError = null) }

    private fun parseQuickResult(json: JSONObject): QuickResult {
        fun strings(name: String) = json.optJSONArray(name)?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()
        return QuickResult(json.optString("title", "تم الحفظ"), strings("docs"), strings("alerts"), strings("pending"))
    }
}
