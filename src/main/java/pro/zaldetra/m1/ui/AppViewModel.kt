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
import pro.zaldetra.m1.data.closeProductionOrder
import pro.zaldetra.m1.data.getControlRoomSnapshot
import pro.zaldetra.m1.data.getFinishedPackUnits
import pro.zaldetra.m1.data.getPlantSetup
import pro.zaldetra.m1.data.getPlantTanks
import pro.zaldetra.m1.data.getProductionOrders
import pro.zaldetra.m1.data.getProductionStandards
import pro.zaldetra.m1.data.getQualityData
import pro.zaldetra.m1.data.postPlantJson
import pro.zaldetra.m1.data.recordQualityResult
import pro.zaldetra.m1.data.releaseQualityResult
import pro.zaldetra.m1.data.startProductionOrder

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
        loadPlantTab(tab)
    }

    fun dismissUpdateDialog() = _uiState.update { it.copy(updateInfo = null) }

    fun clearToast() = _uiState.update { it.copy(toastMessage = null) }

    // ── plant production: orders, standards, quality, setup, control room, tanks and packs ──
    private fun loadPlantTab(tab: AppNavTab) {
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
        viewModelScope.launch {
            call().fold(
                onSuccess = { _uiState.update { it.copy(toastMessage = done) }; reload() },
                onFailure = { e -> _uiState.update { it.copy(toastMessage = e.message ?: "تعذر تنفيذ العملية") } },
            )
        }
    }

    fun startProductionOrder(id: String, inputKg: Int) =
        plantAction("تم بدء أمر الإنتاج", { api.startProductionOrder(id, inputKg) }, ::loadProductionOrders)

    fun closeProductionOrder(id: String, outputs: List<Pair<String, Int>>) =
        plantAction("تم إغلاق أمر الإنتاج", { api.closeProductionOrder(id, outputs) }, ::loadProductionOrders)

    fun advanceProductionStage(id: String, stage: String, hseAcknowledged: Boolean, gasTempC: Double?, pressureBar: Double?) {
        val payload = JSONObject().put("stage", stage).put("hseAcknowledged", hseAcknowledged)
            .put("gasTempC", gasTempC ?: JSONObject.NULL).put("pressureBar", pressureBar ?: JSONObject.NULL)
        plantAction("تم نقل المرحلة", { api.postPlantJson("/api/production/orders/$id/stage", payload) }, ::loadProductionOrders)
    }

    fun recordShiftHandover(id: String, notes: String, gasTempC: Double?, pressureBar: Double?) {
        val payload = JSONObject().put("notes", notes)
            .put("gasTempC", gasTempC ?: JSONObject.NULL).put("pressureBar", pressureBar ?: JSONObject.NULL)
        plantAction("تم تسجيل تسليم الوردية", { api.postPlantJson("/api/production/orders/$id/handover", payload) }, ::loadProductionOrders)
    }

    /** Asks the server for the document and hands the URL it answers with to [open] (the screen's context). */
    private fun openPlantDocument(endpoint: String, payload: JSONObject, open: (String) -> Unit) {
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

    fun printProductionOrder(id: String, type: String, open: (String) -> Unit) =
        openPlantDocument("/api/production/orders/$id/print", JSONObject().put("type", type), open)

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
        _uiState.update { it.copy(isLoadingQuality = true, qualityError = null) }
        viewModelScope.launch {
            api.getProductionOrders().onSuccess { list -> _uiState.update { it.copy(productionOrders = list) } }
            api.getQualityData().fold(
                onSuccess = { d -> _uiState.update { it.copy(qualityData = d, isLoadingQuality = false) } },
                onFailure = { e -> _uiState.update { it.copy(isLoadingQuality = false, qualityError = e.message) } },
            )
        }
    }

    fun recordQualityResult(orderId: String, itemId: String, values: Map<String, Double>, labRef: String?) =
        plantAction("تم تسجيل نتيجة الفحص", { api.recordQualityResult(orderId, itemId, values, labRef) }, ::loadQuality)

    fun releaseQualityResult(id: String) =
        plantAction("تم اعتماد النتيجة", { api.releaseQualityResult(id) }, ::loadQuality)

    fun loadPlantSetup() {
        _uiState.update { it.copy(isLoadingPlantSetup = true, plantSetupError = null) }
        viewModelScope.launch {
            api.getPlantSetup().fold(
                onSuccess = { s -> _uiState.update { it.copy(plantSetup = s, isLoadingPlantSetup = false) } },
                onFailure = { e -> _uiState.update { it.copy(isLoadingPlantSetup = false, plantSetupError = e.message) } },
            )
        }
    }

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

    fun recordTankDip(tankId: String, levelCm: Double, kind: String) =
        plantAction("تم تسجيل القياس", {
            api.postPlantJson("/api/plant-ops/tanks/$tankId/dip", JSONObject().put("levelCm", levelCm).put("kind", kind))
        }, ::loadTanksAndPacks)

    fun createCarbonPack(orderId: String, itemId: String, bayId: String, grossKg: Int, netKg: Int) {
        val payload = JSONObject().put("orderId", orderId).put("itemId", itemId).put("bayId", bayId)
            .put("grossKg", grossKg).put("netKg", netKg)
        plantAction("تم إنشاء الشكارة", { api.postPlantJson("/api/plant-ops/packs", payload) }, ::loadTanksAndPacks)
    }

    fun printPackLabel(packId: String, kind: String, open: (String) -> Unit) =
        openPlantDocument("/api/plant-ops/packs/$packId/print", JSONObject().put("kind", kind), open)
}
