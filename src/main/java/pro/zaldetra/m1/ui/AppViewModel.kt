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
        loadFinanceTab(tab)
    }

    fun dismissUpdateDialog() = _uiState.update { it.copy(updateInfo = null) }

    fun clearToast() = _uiState.update { it.copy(toastMessage = null) }

    // ── deals, finance, chart of accounts, advisor ──

    private fun loadFinanceTab(tab: AppNavTab) {
        when (tab) {
            AppNavTab.DEALS -> loadDeals()
            AppNavTab.FINANCE -> loadVouchers()
            AppNavTab.CHART_OF_ACCOUNTS -> loadChartTree(_uiState.value.chartTreeType)
            else -> Unit
        }
    }

    /** The list, summary and trade report of the range in state; the first failure shows in the banner. */
    fun loadDeals() {
        val from = _uiState.value.dealsFrom
        val to = _uiState.value.dealsTo
        _uiState.update { it.copy(isLoadingDeals = true, dealsErrorMessage = null) }
        viewModelScope.launch {
            val deals = api.fetchDeals(from, to)
            val summary = api.fetchDealsSummary(from, to)
            val trade = api.fetchTradeReport(from, to)
            val error = listOf(deals, summary, trade).firstNotNullOfOrNull { it.exceptionOrNull()?.message }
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
        val today = java.time.LocalDate.now()
        val range = when (preset) {
            "all" -> AppUiState().dealsFrom to AppUiState().dealsTo
            "month" -> today.withDayOfMonth(1).toString() to today.toString()
            "year" -> today.withDayOfYear(1).toString() to today.toString()
            else -> null
        }
        _uiState.update { s -> s.copy(dealsPreset = preset, dealsFrom = range?.first ?: s.dealsFrom, dealsTo = range?.second ?: s.dealsTo) }
        if (range != null) loadDeals()
    }

    fun changeDealsRange(from: String, to: String) {
        _uiState.update { it.copy(dealsFrom = from, dealsTo = to) }
        loadDeals()
    }

    fun openDealDetail(dealId: String) {
        viewModelScope.launch {
            api.fetchDealDetail(dealId).fold(
                onSuccess = { d -> _uiState.update { it.copy(selectedDealDetail = d) } },
                onFailure = { e -> _uiState.update { it.copy(dealsErrorMessage = e.message) } },
            )
        }
    }

    fun closeDealDetail() = _uiState.update { it.copy(selectedDealDetail = null, dealsSuccessMessage = null) }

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

    fun loadVouchers() {
        viewModelScope.launch {
            api.fetchFinanceVouchers().fold(
                onSuccess = { v -> _uiState.update { it.copy(financeVouchers = v) } },
                onFailure = { e -> _uiState.update { it.copy(toastMessage = e.message) } },
            )
        }
    }

    fun openSupplierPaymentSheet() {
        _uiState.update { it.copy(showSupplierPaymentSheet = true) }
        viewModelScope.launch {
            api.fetchSupplierPayments().fold(
                onSuccess = { lines -> _uiState.update { it.copy(supplierPayments = lines) } },
                onFailure = { e -> _uiState.update { it.copy(toastMessage = e.message) } },
            )
        }
    }

    fun closeSupplierPaymentSheet() = _uiState.update { it.copy(showSupplierPaymentSheet = false) }

    fun openDirectExpenseSheet() = _uiState.update { it.copy(showDirectExpenseSheet = true) }

    fun closeDirectExpenseSheet() = _uiState.update { it.copy(showDirectExpenseSheet = false) }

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

    fun openCreateChartItem(parent: pro.zaldetra.m1.data.ChartTreeNode?) =
        _uiState.update { it.copy(showCreateChartItemDialog = true, chartParentItemForCreate = parent) }

    fun closeCreateChartItem() = _uiState.update { it.copy(showCreateChartItemDialog = false, chartParentItemForCreate = null) }

    fun createChartItem(nameAr: String) {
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

    fun askAdvisor(question: String) {
        val asked = pro.zaldetra.m1.data.AdvisorChatMessage(sender = "user", text = question)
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
}
