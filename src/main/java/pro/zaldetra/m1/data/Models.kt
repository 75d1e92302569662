package pro.zaldetra.m1.data

import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

// The app's data models. Money is Long minor units (piastres) unless a caller does Double
// arithmetic on it; quantities are Double. The plant DTOs live in PlantApiClient.kt.

// ---------------------------------------------------------------------------------------------
// Session, company and shell
// ---------------------------------------------------------------------------------------------

/** The signed-in user. Optional fields are nullable because the drawer falls back on them. */
data class UserProfile(
    val id: String = "",
    val username: String = "",
    val fullName: String? = null,
    val role: String? = null,
    val roleTitleArabic: String? = null,
    val email: String? = null,
    val companyId: String? = null,
    val phone: String? = null,
)

/**
 * A company's branding as the server (or the brand defaults) gives it.
 */
data class CompanyBranding(
    val companyId: String,
    val name: String,
    val nameEn: String? = null,
    val logoUrl: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val website: String? = null,
    val addressLine: String? = null,
    val bio: String? = null,
    val printFooterNote: String? = null,
) {
}

/** A company the user may switch to ("group" is the aggregate view). */
data class Company(
    val id: String,
    val name: String,
    val nameEn: String? = null,
    val code: String = "",
    val isActive: Boolean = true,
)

/** A role offered by the role switcher; `role` uses RoleAccess's codes. */
data class DemoRole(
    val role: String,
    val titleArabic: String,
    val description: String = "",
)

/** Someone a document can be sent to in the documentary cycle. */
data class RecipientPerson(
    val id: String,
    val name: String,
    val role: String = "",
    val roleTitleArabic: String = "",
    val phone: String? = null,
)

/** One stage of the documentary cycle guide. */
data class DocumentaryStage(
    val number: Int,
    val key: String,
    val titleAr: String,
    val descriptionAr: String = "",
    val responsibleRole: String? = null,
    val docType: String? = null,
)

/** A dashboard card; RoleAccess calls it both by name and by position, in this order. */
data class KpiMetric(
    val key: String,
    val label: String,
    val value: String,
    val subtitle: String = "",
    val isPositive: Boolean = true,
)

/** An in-app notification; `category` feeds the sheet's filter chips (APPROVALS, URGENT, ...). */
data class AppNotification(
    val id: String,
    val title: String,
    val body: String = "",
    val createdAt: String = "",
    val isUnread: Boolean = true,
    val category: String = "GENERAL",
    val targetUrl: String? = null,
)

/** A newer build the server offers; the update dialog opens `downloadUrl`. */
data class AppUpdateInfo(
    val downloadUrl: String,
    val versionName: String = "",
    val versionCode: Int = 0,
    val releaseNotes: String = "",
    val isMandatory: Boolean = false,
)

/** A request kept on the device until the server can take it (OfflineQueueStore). */
data class OfflineQueuedAction(
    val id: String,
    val labelAr: String,
    val endpoint: String,
    val payloadJson: String,
    val createdAt: String,
)

// ---------------------------------------------------------------------------------------------
// Commercial documents
// ---------------------------------------------------------------------------------------------

/**
 * Order status for sales and purchasing. `label` is what the chips and badges show; the declared
 * order is the chip order.
 */
enum class OrderStatus(val label: String) {
    QUOTE("عرض سعر"),
    COMPARISON("مقارنة أسعار"),
    PENDING("قيد الانتظار"),
    APPROVED("معتمد"),
    SHIPPED("تم الشحن"),
    DELIVERED("تم التسليم"),
    INVOICED("مفوتر"),
    PARTIALLY_PAID("مدفوع جزئياً"),
    PAID("مدفوع"),
    COMPLETED("مكتمل"),
    CANCELLED("ملغي");

    companion object {
        /** Reads a server status code such as "partially_paid"; unknown codes count as pending. */
        fun fromCode(code: String?): OrderStatus =
            entries.firstOrNull { it.name.equals(code?.trim(), ignoreCase = true) } ?: PENDING
    }
}

/**
 * A sales order. `totalAmount` is a Double in pounds because RoleAccess sums it into money().
 */
data class SalesOrder(
    val id: String,
    val code: String = "",
    val customerName: String = "",
    val partyId: String = "",
    val status: OrderStatus = OrderStatus.PENDING,
    val totalAmount: Double = 0.0,
    val date: String = "",
)

/** One line of a purchase order; the line total is in pounds like the order's. */
data class PurchasingOrderLine(
    val itemName: String,
    val quantity: Double = 0.0,
    val unit: String = "",
    val lineTotal: Double = 0.0,
)

/** A purchase order; amounts in pounds as Doubles, like SalesOrder. */
data class PurchasingOrder(
    val id: String,
    val code: String = "",
    val supplierName: String = "",
    val partyId: String = "",
    val status: OrderStatus = OrderStatus.PENDING,
    val totalAmount: Double = 0.0,
    val remainingAmount: Double = 0.0,
    val date: String = "",
    val lines: List<PurchasingOrderLine> = emptyList(),
)

data class InventoryItem(
    val id: String,
    val nameArabic: String,
    val currentStock: Double = 0.0,
    val unit: String = "",
    val isLowStock: Boolean = false,
    val minStock: Double = 0.0,
    val code: String = "",
    val siteName: String? = null,
    // The quick sales order prices its line with this; the delivery note issues from siteId.
    val priceMinor: Long = 0L,
    val siteId: String? = null,
)

data class DeliveryNoteItem(
    val id: String,
    val number: String = "",
    val partyName: String = "",
    val date: String = "",
    val status: String = "",
    val siteName: String? = null,
    val salesOrderId: String? = null,
    val linesCount: Int = 0,
)

/** A cash/bank voucher in the finance list. */
data class FinanceVoucher(
    val id: String,
    val number: String = "",
    val kind: String = "",
    val kindAr: String = "",
    val amountMinor: Long = 0L,
    val date: String = "",
    val partyName: String? = null,
    val description: String = "",
    val method: String? = null,
    val statusAr: String? = null,
)

/** What the company owes one supplier, split between oils and the other products. */
data class SupplierPaymentLine(
    val partyName: String,
    val owedMinor: Long = 0L,
    val oilsMinor: Long = 0L,
    val otherMinor: Long = 0L,
)

/** A document found by the chat's document search (DocsSearcher). */
data class SearchDocItem(
    val type: String,
    val typeAr: String,
    val id: String,
    val number: String,
    val date: String? = null,
    val statusAr: String? = null,
)

// ---------------------------------------------------------------------------------------------
// Deals (purchase batches) and their profit partners
// ---------------------------------------------------------------------------------------------

/** Remaining quantity of a deal at one site; a non-blank company wins over the site name. */
data class DealSiteRemaining(
    val siteName: String,
    val qty: Double = 0.0,
    val company: String? = null,
)

/**
 * A profit partner of a deal. The share is kept once, in basis points; DealsScreen's whole-percent
 * `splitPercent` is a view of `shareBp`.
 */
data class DealPartner(
    val id: String,
    val partnerName: String,
    val kind: String,
    val shareBp: Int,
    val capitalMinor: Long = 0L,
    val profitShareMinor: Long = 0L,
) {
    // DealsScreen's named form. The order differs from the primary on purpose, so a positional
    // (id, partnerName, kind, shareBp, ...) call can never land here.
    constructor(
        id: String,
        partnerName: String,
        splitPercent: Int,
        kind: String,
        capitalMinor: Long = 0L,
    ) : this(
        id = id,
        partnerName = partnerName,
        kind = kind,
        shareBp = splitPercent * 100,
        capitalMinor = capitalMinor,
    )

    /** Whole percent, truncated: 1250 bp reads as 12. */
    val splitPercent: Int get() = shareBp / 100
}

/** A partner's profit on one deal, matched to the partner by id. */
data class DealShare(
    val partnerId: String,
    val realizedMinor: Long = 0L,
    val projectedMinor: Long = 0L,
)

/** One deal: a purchase batch followed from receipt to sale. Quantities are Double. */
data class DealItem(
    val id: String,
    val status: String = "open",
    val kind: String = "",
    val itemName: String = "",
    val poNumber: String = "",
    val supplierName: String = "",
    val phaseAr: String = "",
    val receivedQty: Double = 0.0,
    val soldQty: Double = 0.0,
    val billedQty: Double = 0.0,
    val unbilledQty: Double = 0.0,
    val soldQtyLifetime: Double = 0.0,
    val remainingQty: Double = 0.0,
    val totalCostMinor: Long = 0L,
    val revenueMinor: Long = 0L,
    val remainingValueMinor: Long = 0L,
    val profitMinor: Long = 0L,
    val marginPct: Double = 0.0,
    val contributionPct: Double = 0.0,
    val remainingBySite: List<DealSiteRemaining> = emptyList(),
    val landedCostMinor: Long = 0L,
    val sellingCostMinor: Long = 0L,
    val avgCostPerUnitMinor: Long = 0L,
    val avgLandedUnitCostMinor: Long = 0L,
    val landedTotalCostMinor: Long = 0L,
    // Null means the server sent none, and the dialog works profit out itself.
    val landedProfitMinor: Long? = null,
    val logisticsNotice: String? = null,
    val soldDiscountGap: Long = 0L,
    val discountImpactMinor: Long = 0L,
    val operationalReceivedSite: String? = null,
    val operationalReceivedCompany: String? = null,
    val operationalReceivedName: String? = null,
    val operationalReceivedProtocol: String? = null,
    val operationalReceivedAvg: Long = 0L,
    val operationalReceivedQty: Double = 0.0,
    val partners: List<DealPartner> = emptyList(),
)

data class DealDetail(
    val deal: DealItem,
    val partners: List<DealPartner> = emptyList(),
    val shares: List<DealShare> = emptyList(),
)

/** Totals over the deals of the chosen period. */
data class DealsSummary(
    val dealsCount: Int = 0,
    val openDealsCount: Int = 0,
    val totalCostMinor: Long = 0L,
    val revenueMinor: Long = 0L,
    val profitMinor: Long = 0L,
    val remainingValueMinor: Long = 0L,
)

data class TradeExpense(
    val nameAr: String,
    val amountMinor: Long = 0L,
    val kind: String = "",
)

data class TradeCostByKind(
    val kind: String,
    val amountMinor: Long = 0L,
)

/** The trip (trade) report of the chosen period. */
data class TradeReport(
    val fromDate: String = "",
    val toDate: String = "",
    val revenueMinor: Long = 0L,
    val costMinor: Long = 0L,
    val expensesTotalMinor: Long = 0L,
    val profitMinor: Long = 0L,
    val expenses: List<TradeExpense> = emptyList(),
    val landedCostsByKind: List<TradeCostByKind> = emptyList(),
    val sellingCostsByKind: List<TradeCostByKind> = emptyList(),
)

// ---------------------------------------------------------------------------------------------
// Chart of accounts
// ---------------------------------------------------------------------------------------------

/** A node of the chart tree; totals are whole minor units for the period and the one before. */
data class ChartTreeNode(
    val id: String,
    val code: String = "",
    val nameAr: String = "",
    val type: String = "expense",
    val parentId: String? = null,
    val level: Int = 0,
    val totalMinor: Long = 0L,
    val prevTotalMinor: Long = 0L,
    val children: List<ChartTreeNode> = emptyList(),
)

data class ChartStatementLine(
    val date: String,
    val docNumber: String = "",
    val description: String = "",
    val debitMinor: Long = 0L,
    val creditMinor: Long = 0L,
    val balanceMinor: Long = 0L,
    val docType: String? = null,
)

/** The statement of one chart item. */
data class ChartItemStatementResponse(
    val itemId: String,
    val code: String = "",
    val nameAr: String = "",
    val fromDate: String = "",
    val toDate: String = "",
    val openingBalanceMinor: Long = 0L,
    val totalDebitMinor: Long = 0L,
    val totalCreditMinor: Long = 0L,
    val closingBalanceMinor: Long = 0L,
    val lines: List<ChartStatementLine> = emptyList(),
)

// ---------------------------------------------------------------------------------------------
// Advisor and team collaboration
// ---------------------------------------------------------------------------------------------

/** One advisor chat line; `sender == "user"` marks the user's own. The id keys the list. */
data class AdvisorChatMessage(
    val id: String = UUID.randomUUID().toString(),
    val sender: String,
    val text: String,
    val timestamp: String = SimpleDateFormat("HH:mm", Locale.US).format(Date()),
    val blockedByRbac: Boolean = false,
    val isFallback: Boolean = false,
)

/** A team channel; `members == "عام"` means open to everyone. */
data class TeamChannel(
    val id: String,
    val name: String,
    val category: String = "",
    val members: String = "عام",
    val unreadCount: Int = 0,
)

// Exactly these four: the message bubble's `when` over them has no else.
enum class MessageType { TEXT, VOICE, IMAGE, VIDEO }

/** A document shared into a chat message; a hidden card keeps its slot but shows nothing. */
data class DocCardData(
    val docType: String,
    val docTypeAr: String = "",
    val docId: String,
    val number: String = "",
    val date: String? = null,
    val statusAr: String? = null,
    val amountMinor: Long? = null,
    val hidden: Boolean = false,
)

data class TeamMessage(
    val id: String,
    val channelId: String = "chan_general",
    val senderName: String = "",
    val senderRole: String? = null,
    val text: String = "",
    val type: MessageType = MessageType.TEXT,
    val timestamp: String = "",
    val isMine: Boolean = false,
    val operationType: String? = null,
    val operationCode: String? = null,
    val card: DocCardData? = null,
    val voiceDurationSeconds: Int = 0,
    val attachmentUri: String? = null,
    val attachmentTitle: String? = null,
    // The operation behind an operation card: its status at the server, who may act on it, who
    // signed its receipt, its figures and the last action's note.
    val operationStatus: String = "pending",
    val requiredRole: String? = null,
    val requiredRoleTitle: String? = null,
    val signedBy: String? = null,
    val operationRows: List<Pair<String, String>> = emptyList(),
    val operationNote: String? = null,
)

/** A person in the team directory, whom a direct chat can be started with. */
data class TeamMember(
    val id: String,
    val name: String,
    val role: String,
    val roleTitle: String = "",
)

/** The action chosen on a shared document card, held while its modal is open. */
data class DocActionModalData(
    val action: String,
    val docType: String,
    val docId: String,
    val card: DocCardData? = null,
)

/** A call ringing on this device. */
data class IncomingCallSession(
    val id: String,
    val callerName: String,
    val callerRole: String? = null,
    val channelId: String? = null,
    val isVideo: Boolean = true,
    val startedAt: String = "",
)

// ---------------------------------------------------------------------------------------------
// Quick path (fast forms)
// ---------------------------------------------------------------------------------------------

/** What a fast-path post produced: a title, the documents issued, alerts and what still waits. */
data class QuickResult(
    val title: String,
    val docs: List<String> = emptyList(),
    val alerts: List<String> = emptyList(),
    val pending: List<String> = emptyList(),
)

/** A customer or supplier; a party added in the field has a blank id until the server saves it. */
data class QuickParty(
    val id: String,
    val name: String,
    val phone: String = "",
    val taxNumber: String = "",
)

/** One quick action the user may run; `key` names the form and the fast-path route. */
data class QuickActionDef(
    val key: String,
    val labelAr: String,
    val descriptionAr: String = "",
    val group: String = "",
)

/** A pickable row: an id plus what the picker shows. */
data class QuickRef(
    val id: String,
    val label: String = "",
    val subtitle: String = "",
)

data class QuickSite(
    val id: String,
    val name: String = "",
    val kind: String = "",
)

data class QuickItem(
    val itemId: String,
    val itemName: String = "",
    val unit: String = "",
)

/** Stock of one item at one site. */
data class QuickStockRow(
    val siteId: String,
    val itemId: String,
    val itemName: String = "",
    val qty: Double = 0.0,
)

data class QuickStrip(
    val title: String = "",
    val message: String = "",
    val tone: String = "info",
)

data class QuickSetupStep(
    val key: String,
    val labelAr: String,
    val done: Boolean = false,
)

/** Something the home screen says needs doing now; tapping it opens `actionKey`. */
data class QuickNeededItem(
    val actionKey: String,
    val labelAr: String,
    val count: Int = 0,
)

data class QuickHomeData(
    val strip: QuickStrip? = null,
    val isEmptyCompany: Boolean = false,
    val setupSteps: List<QuickSetupStep> = emptyList(),
    val neededNow: List<QuickNeededItem> = emptyList(),
    val myRecentDocuments: List<SearchDocItem> = emptyList(),
)

data class QuickPulseMetric(
    val labelAr: String,
    val value: String,
    val isPositive: Boolean = true,
)

/** Today's figures, shown when the home has no strip. */
data class QuickPulse(
    val title: String = "",
    val metrics: List<QuickPulseMetric> = emptyList(),
)

/**
 * What still needs finishing. Rows stay JSON objects because the completion list hands a row back
 * as-is through onAction(action, row, value).
 */
data class QuickCompletion(
    val staleOrders: List<JSONObject> = emptyList(),
    val qcHoldOutputs: List<JSONObject> = emptyList(),
    val unpaidTickets: List<JSONObject> = emptyList(),
    val myUnacknowledgedAlerts: List<JSONObject> = emptyList(),
    val uninvoiced: List<JSONObject> = emptyList(),
    val onAccount: List<JSONObject> = emptyList(),
    val drafts: List<JSONObject> = emptyList(),
    val selfApprovals: List<JSONObject> = emptyList(),
)

/** An open production order with the standard it runs. */
data class QuickOrderDetail(
    val id: String,
    val standardId: String,
    val orderNumber: String = "",
    val inputKg: Double = 0.0,
)

data class QuickStandardOutput(
    val itemId: String,
    val itemName: String = "",
    val yieldPct: Double = 0.0,
)

data class QuickStandardDetail(
    val id: String,
    val name: String = "",
    val outputs: List<QuickStandardOutput> = emptyList(),
)

/** Plant defaults and pick lists for the production forms. */
data class QuickPlantContext(
    val defaultStandardId: String = "",
    val defaultReactorId: String = "",
    val defaultShiftCode: String = "",
    val plantSiteId: String? = null,
    val warehouseSiteId: String? = null,
    val standards: List<QuickRef> = emptyList(),
    val reactors: List<QuickRef> = emptyList(),
    val openOrders: List<QuickRef> = emptyList(),
    val draftStandards: List<QuickRef> = emptyList(),
    val openAlerts: List<QuickRef> = emptyList(),
    val machines: List<QuickRef> = emptyList(),
    val orderDetails: List<QuickOrderDetail> = emptyList(),
    val standardDetails: List<QuickStandardDetail> = emptyList(),
)

data class QuickDocLine(
    val itemId: String,
    val itemName: String = "",
    val qty: Double = 0.0,
)

/** A recent receipt or delivery note with its lines. */
data class QuickDoc(
    val id: String,
    val number: String = "",
    val lines: List<QuickDocLine> = emptyList(),
)

data class QuickCheque(
    val id: String,
    val number: String = "",
    val partyName: String = "",
    val amountMinor: Long = 0L,
    val dueDate: String = "",
    val bankName: String = "",
    val status: String = "",
)

data class QuickPendingApproval(
    val id: String,
    val kind: String = "",
    val titleAr: String = "",
    val requestedBy: String = "",
    val amountMinor: Long? = null,
    val createdAt: String = "",
)

/** The day's documents and money pick lists for the correction, return and cheque forms. */
data class QuickDailyContext(
    val recentReceipts: List<QuickRef> = emptyList(),
    val recentDeliveryNotes: List<QuickRef> = emptyList(),
    val receiptDocs: List<QuickDoc> = emptyList(),
    val deliveryDocs: List<QuickDoc> = emptyList(),
    val cheques: List<QuickCheque> = emptyList(),
    val bankAccounts: List<QuickRef> = emptyList(),
    val pendingApprovals: List<QuickPendingApproval> = emptyList(),
    val reasonCodes: List<QuickRef> = emptyList(),
)

/**
 * Everything the quick path needs. `dailyContext` is never null: the form reads it without a check.
 * The trading titles and badges serve the older home layout in QuickScreen.kt.
 */
data class QuickData(
    val enabled: Boolean = false,
    val actions: List<QuickActionDef> = emptyList(),
    val home: QuickHomeData? = null,
    val pulse: QuickPulse? = null,
    val completion: QuickCompletion? = null,
    val plantContext: QuickPlantContext? = null,
    val dailyContext: QuickDailyContext = QuickDailyContext(),
    val sites: List<QuickSite> = emptyList(),
    val items: List<QuickItem> = emptyList(),
    val stock: List<QuickStockRow> = emptyList(),
    val wallets: List<QuickRef> = emptyList(),
    val customers: List<QuickParty> = emptyList(),
    val suppliers: List<QuickParty> = emptyList(),
    val purchaseInvoiceTitle: String = "فاتورة شراء",
    val saleInvoiceTitle: String = "فاتورة بيع",
    val paymentOutTitle: String = "دفعة صادرة",
    val paymentInTitle: String = "دفعة واردة",
    val transferTitle: String = "تحويل بين الحسابات",
    val expenseTitle: String = "مصروف",
    val completionTitle: String = "محتاج استكمال",
    val purchaseInvoiceBadge: String = "",
    val saleInvoiceBadge: String = "",
    val expenseBadge: String = "",
) {
    // A button shows only for an action the server granted this user.
    fun forOperator(key: String): Boolean = actions.any { it.key == key }
}
