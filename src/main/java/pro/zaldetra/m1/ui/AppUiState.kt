package pro.zaldetra.m1.ui

import pro.zaldetra.m1.config.BrandConfig
import pro.zaldetra.m1.data.AdvisorChatMessage
import pro.zaldetra.m1.data.AppNotification
import pro.zaldetra.m1.data.AppUpdateInfo
import pro.zaldetra.m1.data.ChartItemStatementResponse
import pro.zaldetra.m1.data.ChartTreeNode
import pro.zaldetra.m1.data.Company
import pro.zaldetra.m1.data.CompanyBranding
import pro.zaldetra.m1.data.ControlRoomSnapshotDto
import pro.zaldetra.m1.data.DealDetail
import pro.zaldetra.m1.data.DealItem
import pro.zaldetra.m1.data.DealsSummary
import pro.zaldetra.m1.data.DeliveryNoteItem
import pro.zaldetra.m1.data.DemoRole
import pro.zaldetra.m1.data.DocActionModalData
import pro.zaldetra.m1.data.DocumentaryStage
import pro.zaldetra.m1.data.FinanceVoucher
import pro.zaldetra.m1.data.FinishedPackUnitDto
import pro.zaldetra.m1.data.HseEventDto
import pro.zaldetra.m1.data.IncomingCallSession
import pro.zaldetra.m1.data.InventoryItem
import pro.zaldetra.m1.data.KpiMetric
import pro.zaldetra.m1.data.MaintenanceDataResponse
import pro.zaldetra.m1.data.PlantSetupResponse
import pro.zaldetra.m1.data.PlantTankDto
import pro.zaldetra.m1.data.ProductionOrderDto
import pro.zaldetra.m1.data.ProductionStandardDto
import pro.zaldetra.m1.data.PurchasingOrder
import pro.zaldetra.m1.data.QualityDataResponse
import pro.zaldetra.m1.data.QuickData
import pro.zaldetra.m1.data.QuickResult
import pro.zaldetra.m1.data.RecipientPerson
import pro.zaldetra.m1.data.SalesOrder
import pro.zaldetra.m1.data.ScrapPurchaseTicket
import pro.zaldetra.m1.data.SearchDocItem
import pro.zaldetra.m1.data.TeamChannel
import pro.zaldetra.m1.data.TeamMessage
import pro.zaldetra.m1.data.TradeReport
import pro.zaldetra.m1.data.UserProfile
import pro.zaldetra.m1.data.WeighbridgeYardResponse

/**
 * Every parameter has a default, so AppUiState() with no arguments is a complete starting state:
 * not authenticated, on the dashboard tab, every list empty, every nullable detail, result and
 * message null, every loading and sheet flag false and the offline queue count zero. Lists default
 * to emptyList rather than null, so screens can iterate them without null checks; an empty list
 * alone cannot show whether data was never loaded or came back with no rows, which the paired
 * loading flags and error strings separate. selectedCompanyId takes BrandConfig.defaultCompanyId
 * whenever an instance is built without that argument.
 */
data class AppUiState(
    val quickData: QuickData? = null,
    val quickBusy: Boolean = false,
    val quickResult: QuickResult? = null,
    val quickError: String? = null,
    val isAuthenticated: Boolean = false,
    val selectedTab: AppNavTab = AppNavTab.DASHBOARD,
    val userProfile: UserProfile? = null,
    val companyBranding: CompanyBranding? = null,
    
    // Company, roles and documentary cycle
    val selectedCompanyId: String = BrandConfig.defaultCompanyId,
    val availableCompanies: List<Company> = emptyList(),
    val demoRoles: List<DemoRole> = emptyList(),
    val recipientPeople: List<RecipientPerson> = emptyList(),
    val documentaryStages: List<DocumentaryStage> = emptyList(),

    val serverUrl: String = "https://erp-server.example",
    // (google, apple) as the server at serverUrl reports them
    val authProviders: Pair<Boolean, Boolean> = Pair(false, false),
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    
    // Live ERP Data
    val kpis: List<KpiMetric> = emptyList(),
    val salesOrders: List<SalesOrder> = emptyList(),
    val purchasingOrders: List<PurchasingOrder> = emptyList(),
    val inventoryItems: List<InventoryItem> = emptyList(),
    val deliveryNotes: List<DeliveryNoteItem> = emptyList(),
    val financeVouchers: List<FinanceVoucher> = emptyList(),
    val supplierPayments: List<pro.zaldetra.m1.data.SupplierPaymentLine> = emptyList(),
    val deals: List<DealItem> = emptyList(),
    val dealsSummary: DealsSummary? = null,
    val selectedDealDetail: DealDetail? = null,
    val tradeReport: TradeReport? = null,
    val dealsPreset: String = "all",
    val dealsFrom: String = "2000-01-01",
    val dealsTo: String = "2026-12-31",
    val isLoadingDeals: Boolean = false,
    val dealsErrorMessage: String? = null,
    val dealsSuccessMessage: String? = null,

    // Advisor Chat
    val advisorChatHistory: List<AdvisorChatMessage> = emptyList(),
    val isLoadingAdvisor: Boolean = false,
    val advisorErrorMessage: String? = null,

    // Hierarchical Chart of Accounts
    val chartTreeRoots: List<ChartTreeNode> = emptyList(),
    val chartTreeType: String = "expense",
    val chartTotalMinor: Long = 0,
    val chartPrevTotalMinor: Long = 0,
    val isLoadingChart: Boolean = false,
    val chartErrorMessage: String? = null,

    // Chart Item Statement and Create Dialog
    val selectedChartStatement: ChartItemStatementResponse? = null,
    val isLoadingChartStatement: Boolean = false,
    val showCreateChartItemDialog: Boolean = false,
    val chartParentItemForCreate: ChartTreeNode? = null,
    
    // Team Chat & Notifications
    val notifications: List<AppNotification> = emptyList(),
    val teamChannels: List<TeamChannel> = emptyList(),
    val selectedChannelId: String = "chan_general",
    val selectedOperationFilter: String = "ALL",
    val showDirectChatDialog: Boolean = false,
    val currentOperationTagType: String? = null,
    val currentOperationTagCode: String? = null,
    val teamMessages: List<TeamMessage> = emptyList(),
    val teamDirectory: List<pro.zaldetra.m1.data.TeamMember> = emptyList(),

    val searchQuery: String = "",

    val showCompanySwitcherSheet: Boolean = false,
    val showRoleSwitcherSheet: Boolean = false,
    val showCompanyInfoSheet: Boolean = false,
    val showDocumentaryCycleSheet: Boolean = false,
    val showDirectExpenseSheet: Boolean = false,
    val showSupplierPaymentSheet: Boolean = false,
    val showNotificationsSheet: Boolean = false,
    val isRecordingVoice: Boolean = false,
    val isLiveVideoCallActive: Boolean = false,
    val activeCallParticipant: String = "م. سامر حداد (مسؤول الموقع الميداني)",
    val isCallMuted: Boolean = false,
    val isCallVideoEnabled: Boolean = true,

    // Detailed Order Selections
    val selectedPurchasingOrder: PurchasingOrder? = null,
    val selectedSalesOrder: SalesOrder? = null,

    // Toast Feedback
    val toastMessage: String? = null,

    // Auto-update
    val updateInfo: AppUpdateInfo? = null,
    val isDownloadingUpdate: Boolean = false,

    // Plant Operations State
    val plantSetup: PlantSetupResponse? = null,
    val isLoadingPlantSetup: Boolean = false,
    val plantSetupError: String? = null,

    val productionOrders: List<ProductionOrderDto> = emptyList(),
    val isLoadingProductionOrders: Boolean = false,
    val productionOrdersError: String? = null,

    val productionStandards: List<ProductionStandardDto> = emptyList(),
    val isLoadingProductionStandards: Boolean = false,
    val productionStandardsError: String? = null,

    val qualityData: QualityDataResponse? = null,
    val isLoadingQuality: Boolean = false,
    val qualityError: String? = null,

    val scrapPurchases: List<ScrapPurchaseTicket> = emptyList(),
    val isLoadingScrap: Boolean = false,
    val scrapError: String? = null,

    val maintenanceData: MaintenanceDataResponse? = null,
    val isLoadingMaintenance: Boolean = false,
    val maintenanceError: String? = null,

    val hseEvents: List<HseEventDto> = emptyList(),
    val isLoadingHse: Boolean = false,
    val hseError: String? = null,

    val weighbridgeYard: WeighbridgeYardResponse? = null,
    val controlRoom: ControlRoomSnapshotDto? = null,
    val isLoadingControlRoom: Boolean = false,

    val plantTanks: List<PlantTankDto> = emptyList(),
    val finishedPacks: List<FinishedPackUnitDto> = emptyList(),
    val isLoadingTanks: Boolean = false,

    // Offline queue size
    val offlineQueueCount: Int = 0,

    // Conversations and Messages Loading State
    val isLoadingConversations: Boolean = false,
    val conversationsError: String? = null,
    val isLoadingMessages: Boolean = false,
    val messagesError: String? = null,

    // Incoming Call
    val incomingCall: IncomingCallSession? = null,

    // Document Action Modal state
    val docActionModalData: DocActionModalData? = null,
    val showDocPickerDialog: Boolean = false,
    val docSearchResults: List<SearchDocItem> = emptyList(),
    val isSearchingDocs: Boolean = false
) {
    // Counts by walking notifications on each call instead of keeping a stored counter, so the
    // result always matches the current list and no second field has to be kept in step when
    // notifications change; for example, three notifications whose isUnread values are true, false
    // and true give 2, and an empty list gives 0.
    fun getUnreadNotificationsCount(): Int = notifications.count { it.isUnread }
}
