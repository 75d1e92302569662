/*
 * Decides, from an ERP role string, which navigation tabs the user may open, which shortcut cards
 * they see and which KPI cards summarise their data. Every check first runs the role through
 * normalize, so case and surrounding spaces don't matter. Finance roles are tested first, then
 * sales, purchasing and store keeper, and the first match picks the quick actions and KPIs. KPIs
 * come from order, inventory and delivery lists the caller has already loaded, plus an optional
 * deals summary that may be null when it hasn't been fetched.
 */
package pro.zaldetra.m1.ui

import java.util.Locale
import pro.zaldetra.m1.data.DealsSummary
import pro.zaldetra.m1.data.DeliveryNoteItem
import pro.zaldetra.m1.data.InventoryItem
import pro.zaldetra.m1.data.KpiMetric
import pro.zaldetra.m1.data.OrderStatus
import pro.zaldetra.m1.data.PurchasingOrder
import pro.zaldetra.m1.data.SalesOrder

/**
ERP role → UI gating: which tabs a role may open, its quick actions and its KPIs.
*/
object RoleAccess {
    /**
     * One shortcut card: Arabic title and subtitle, the tab it opens, and an icon key the UI
     * resolves. Nothing here checks that the role may open the tab, but every action listed below
     * points to a tab that canOpen allows for the same role.
     */
    data class QuickAction(
        val title: String,
        val subtitle: String,
        val tab: AppNavTab,
        val iconKey: String,
    )

    /**
     * Example: " sales_rep " becomes "SALES_REP". A null role becomes an empty string, which
     * matches no role name.
     */
    fun normalize(role: String?): String = role?.trim()?.uppercase().orEmpty()

    /**
     * Role names are compared after normalize, so these sets must stay upper case with no spaces.
     * FINANCE and SALES share no member, so branch order in quickActions and kpis doesn't hide any
     * role.
     */
    private val FINANCE = setOf("OWNER", "GROUP_FINANCE", "COMPANY_ADMIN", "COMPANY_ACCOUNTANT", "CFO")
    private val SALES = setOf("SALES_MANAGER", "SALES_REP")

    fun isFinance(role: String?) = normalize(role) in FINANCE
    fun isSales(role: String?) = normalize(role) in SALES
    fun isPurchasing(role: String?) = normalize(role) == "PURCHASING"
    fun isStore(role: String?) = normalize(role) == "STORE_KEEPER"

    /**
     * The when is exhaustive over AppNavTab, so adding a tab fails to compile until it gets a rule
     * here. A null or blank role can still open DASHBOARD, HELP, COLLAB and QUICK, but no tab
     * gated by a role set.
     */
    fun canOpen(tab: AppNavTab, role: String?): Boolean = when (tab) {
        AppNavTab.DASHBOARD, AppNavTab.HELP -> true
        // Customers and suppliers are kept out of these tabs.
        AppNavTab.COLLAB, AppNavTab.QUICK ->
            normalize(role) !in setOf("CUSTOMER", "SUPPLIER")
        AppNavTab.DEALS, AppNavTab.CHART_OF_ACCOUNTS, AppNavTab.ADVISOR, AppNavTab.FINANCE -> isFinance(role)
        AppNavTab.SALES -> isFinance(role) || isSales(role)
        AppNavTab.PURCHASING -> isFinance(role) || isPurchasing(role)
        // Inventory is the widest business tab: finance, store, purchasing and sales roles may all
        // open it.
        AppNavTab.INVENTORY -> isFinance(role) || isStore(role) || isPurchasing(role) || isSales(role)
        // Plant tabs also require the plant app.
        AppNavTab.PLANT_SETUP -> isPlantApp() && normalize(role) in PLANT_ADMIN
        // Each plant tab adds its own roles to PLANT_ADMIN with set plus, building a new set on
        // every call. For example, PLANT_MANAGER may open PRODUCTION_STANDARDS but not
        // PLANT_SETUP.
        AppNavTab.PRODUCTION_STANDARDS ->
            isPlantApp() && normalize(role) in (PLANT_ADMIN + "PLANT_MANAGER")
        AppNavTab.PRODUCTION_ORDERS, AppNavTab.QUALITY ->
            isPlantApp() && normalize(role) in (PLANT_ADMIN + "PLANT_MANAGER" + "PRODUCTION_OPERATOR")
        AppNavTab.SCRAP_SCALE ->
            isPlantApp() && normalize(role) in (PLANT_ADMIN + "PLANT_MANAGER" + "WEIGHBRIDGE_CLERK")
        AppNavTab.MAINTENANCE, AppNavTab.HSE ->
            isPlantApp() && normalize(role) in (PLANT_ADMIN + "PLANT_MANAGER" + "MAINTENANCE_TECH")
        AppNavTab.CONTROL_ROOM ->
            isPlantApp() && normalize(role) in (PLANT_ADMIN + "PLANT_MANAGER" + "PRODUCTION_OPERATOR" + "MAINTENANCE_TECH")
        AppNavTab.TANKS_PACKS ->
            isPlantApp() && normalize(role) in (PLANT_ADMIN + "PLANT_MANAGER" + "PRODUCTION_OPERATOR")
    }

    private fun isPlantApp(): Boolean = true

    private val PLANT_ADMIN = setOf("OWNER", "COMPANY_ADMIN")

    /**
     * The plant tabs in display order, declared apart from canOpen, so a new plant tab must be
     * added both here and there.
     */
    val PLANT_TABS: List<AppNavTab> = listOf(
        AppNavTab.PLANT_SETUP,
        AppNavTab.CONTROL_ROOM,
        AppNavTab.PRODUCTION_ORDERS,
        AppNavTab.TANKS_PACKS,
        AppNavTab.PRODUCTION_STANDARDS,
        AppNavTab.QUALITY,
        AppNavTab.SCRAP_SCALE,
        AppNavTab.MAINTENANCE,
        AppNavTab.HSE,
    )

    /** Quick actions offered to the given role. */
    fun quickActions(role: String?): List<QuickAction> = when {
        // Finance roles get deals, finance and chart-of-accounts shortcuts, all three of which
        // canOpen grants only to finance.
        isFinance(role) -> listOf(
            QuickAction("الصفقات والربحية", "كل شحنة: تكلفتها وربحها", AppNavTab.DEALS, "deals"),
            QuickAction("المالية والخزينة", "السندات والمدفوعات", AppNavTab.FINANCE, "finance"),
            QuickAction("المصروفات والإيرادات", "البنود وكشوفها", AppNavTab.CHART_OF_ACCOUNTS, "tree"),
        )
        isSales(role) -> listOf(
            QuickAction("أوامر التوريد", "عقود وطلبات العملاء", AppNavTab.SALES, "sales"),
            QuickAction("المخازن", "الأرصدة المتاحة للبيع", AppNavTab.INVENTORY, "inventory"),
            QuickAction("التواصل الميداني", "غرف العمليات", AppNavTab.COLLAB, "chat"),
        )
        isPurchasing(role) -> listOf(
            QuickAction("طلبات الشراء", "الموردين وأوامر الشراء", AppNavTab.PURCHASING, "purchasing"),
            QuickAction("المخازن", "الاستلام والأرصدة", AppNavTab.INVENTORY, "inventory"),
            QuickAction("التواصل الميداني", "غرف العمليات", AppNavTab.COLLAB, "chat"),
        )
        isStore(role) -> listOf(
            QuickAction("المخازن والأصناف", "الأرصدة وأذون الصرف", AppNavTab.INVENTORY, "inventory"),
            QuickAction("التواصل الميداني", "غرف العمليات", AppNavTab.COLLAB, "chat"),
            QuickAction("المساعدة", "الدليل والدعم", AppNavTab.HELP, "help"),
        )
        else -> listOf(
            QuickAction("التواصل الميداني", "غرف العمليات", AppNavTab.COLLAB, "chat"),
            QuickAction("المساعدة", "الدليل والدعم", AppNavTab.HELP, "help"),
        )
    }

    /**
     * Uses Locale.US so grouping and decimal marks don't follow the device locale. Example:
     * 1234567.5 becomes "1,234,567.50" followed by the currency suffix.
     */
    private fun money(v: Double): String = String.format(Locale.US, "%,.2f ج.م", v)

    fun kpis(
        role: String?,
        sales: List<SalesOrder>,
        purchases: List<PurchasingOrder>,
        inventory: List<InventoryItem>,
        deliveries: List<DeliveryNoteItem>,
        dealsSummary: DealsSummary?,
    ): List<KpiMetric> {
        // An order counts as open unless it is PAID or DELIVERED.
        val openSales = sales.count { it.status != OrderStatus.PAID && it.status != OrderStatus.DELIVERED }
        // Summed once and shared by the finance and purchasing payable cards.
        val remainingPurchases = purchases.sumOf { it.remainingAmount }
        val lowStockCount = inventory.count { it.isLowStock }

        // A role outside the four groups gets no KPI cards at all.
        return when {
            isFinance(role) -> buildList {
                add(
                    KpiMetric(
                        key = "sales",
                        label = "أوامر التوريد (المبيعات)",
                        value = money(sales.sumOf { it.totalAmount }),
                        subtitle = "${sales.size} أمر",
                        isPositive = true,
                    ),
                )
                add(
                    KpiMetric(
                        key = "po",
                        label = "مشتريات من الموردين",
                        value = money(purchases.sumOf { it.totalAmount }),
                        subtitle = "${purchases.size} أمر شراء",
                        isPositive = true,
                    ),
                )
                // isPositive marks the card good only when nothing is left to pay. A total of 0.0
                // or below counts as good.
                add(
                    KpiMetric(
                        key = "payable",
                        label = "المستحق للموردين",
                        value = money(remainingPurchases),
                        subtitle = "${purchases.count { it.remainingAmount > 0 }} أمر لم يُسدَّد بالكامل",
                        isPositive = remainingPurchases <= 0.0,
                    ),
                )
                // Deal figures are in minor units and are divided by 100 before formatting.
                // Example: a profitMinor of 123456 shows as 1,234.56, and a profit of zero still
                // counts as positive.
                add(
                    if (dealsSummary != null) {
                        KpiMetric(
                            key = "profit",
                            label = "صافي ربح الصفقات",
                            value = money(dealsSummary.profitMinor / 100.0),
                            subtitle = "${dealsSummary.dealsCount} صفقة • المخزون المتبقي ${money(dealsSummary.remainingValueMinor / 100.0)}",
                            isPositive = dealsSummary.profitMinor >= 0,
                        )
                    } else {
                        // With no summary loaded the card keeps the same key and shows a dash, so
                        // the finance list always has four cards.
                        KpiMetric(
                            key = "profit",
                            label = "صافي ربح الصفقات",
                            value = "—",
                            subtitle = "افتح «الصفقات والربحية» لتحميل الأرقام",
                            isPositive = true,
                        )
                    },
                )
            }
            // Sales cards use the positional KpiMetric constructor: key, label, value, subtitle,
            // isPositive. The open-orders and low-stock cards count as good only at zero.
            isSales(role) -> listOf(
                KpiMetric("sales", "أوامر التوريد", "${sales.size}", "قيمتها ${money(sales.sumOf { it.totalAmount })}", true),
                KpiMetric("open", "أوامر قيد التنفيذ", "$openSales", "لم تُسلَّم بعد", openSales == 0),
                KpiMetric("dn", "أذون الصرف", "${deliveries.size}", "تم تسليمها للعملاء", true),
                KpiMetric(
                    "stock",
                    "أصناف تحت الحد الأدنى",
                    "$lowStockCount",
                    "راجع المخزون قبل الوعد بالتسليم",
                    lowStockCount == 0,
                ),
            )
            // The payable card here repeats the finance rule: orders with remainingAmount above
            // zero are counted, and the card is good only when the total left to pay is not above
            // zero.
            isPurchasing(role) -> listOf(
                KpiMetric("po", "أوامر الشراء", "${purchases.size}", "قيمتها ${money(purchases.sumOf { it.totalAmount })}", true),
                KpiMetric(
                    "payable",
                    "المستحق للموردين",
                    money(remainingPurchases),
                    "${purchases.count { it.remainingAmount > 0 }} أمر لم يُسدَّد",
                    remainingPurchases <= 0.0,
                ),
                KpiMetric("stock", "أصناف تحت الحد الأدنى", "$lowStockCount", "تحتاج إعادة توريد", lowStockCount == 0),
                KpiMetric("items", "عدد الأصناف", "${inventory.size}", "في كل المخازن", true),
            )
            // The pending-receipt count includes every order whose status is not PAID, whatever
            // its other status, and that card is always marked positive.
            isStore(role) -> listOf(
                KpiMetric("stock", "أصناف تحت الحد الأدنى", "$lowStockCount", "تحتاج إعادة توريد", lowStockCount == 0),
                KpiMetric("items", "عدد الأصناف", "${inventory.size}", "في المخزن", true),
                KpiMetric("dn", "أذون الصرف", "${deliveries.size}", "تم صرفها", true),
                KpiMetric(
                    "po",
                    "أوامر شراء بانتظار الاستلام",
                    "${purchases.count { it.status != OrderStatus.PAID }}",
                    "راجع الشحنات الواردة",
                    true,
                ),
            )
            else -> emptyList()
        }
    }
}
