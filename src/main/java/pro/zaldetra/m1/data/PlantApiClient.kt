/*
 * Wraps the plant's HTTP API as suspend extensions on ApiClient, and each one returns a Result.
 * Each call builds an OkHttp request against baseUrl, runs it blocking inside
 * withContext(Dispatchers.IO), reads the body once, and turns a non-2xx status into a failure
 * whose message comes from parseServerError. Read calls parse the JSON reply with org.json into
 * the data classes declared here, filling absent fields with fixed per-field defaults. Write calls
 * build a JSON body from their arguments and return Result<Unit> without reading the reply. The
 * functions share only the receiver's httpClient and baseUrl, and no call here reads anything left
 * behind by another.
 */
package pro.zaldetra.m1.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/** DTOs */
data class PlantSetupStep(
    val key: String,
    val titleAr: String,
    val done: Boolean,
    val detail: String = "",
    val href: String = "",
    val required: Boolean = true,
)

/**
 * Built by getPlantSetup, where progressPct falls back to 0 and ready to false when the server
 * omits them, so a bare {} reply gives an empty, not-ready checklist.
 */
data class PlantSetupResponse(
    val steps: List<PlantSetupStep>,
    val progressPct: Int,
    val ready: Boolean,
)

/**
 * One produced item inside a production order; the two cost fields stay null unless their key is
 * present in that output's JSON entry, and treatment falls back to main.
 */
data class ProductionOutputDto(
    val itemId: String,
    val qtyKg: Int,
    val treatment: String = "main",
    val allocatedCostMinor: Long? = null,
    val unitCostMinor: Long? = null,
)

/**
 * Built by getProductionOrders, where every kg and loss count defaults to 0, status defaults to
 * planned, and each nullable text field is null when the key is missing or carries a JSON null.
 */
data class ProductionOrderDto(
    val id: String,
    val orderNumber: String,
    val status: String,
    val standardId: String,
    val plantSiteId: String,
    val warehouseSiteId: String,
    val inputItemId: String,
    val plannedInputKg: Int,
    val inputKg: Int,
    val outputKg: Int,
    val lossKg: Int,
    val lossBps: Int,
    val startedAt: String? = null,
    val closedAt: String? = null,
    val notes: String? = null,
    val outputs: List<ProductionOutputDto> = emptyList(),
    val totalCostMinor: Long? = null,
    val rawCostMinor: Long? = null,
    val conversionStdMinor: Long? = null,
    val currentStage: String? = null,
    val reactorAssetId: String? = null,
)

/**
 * One expected output of a standard, parsed in getProductionStandards; nrvPerTonMinor is null
 * unless the key is present.
 */
data class StandardOutputDto(
    val itemId: String,
    val expectedYieldBps: Int,
    val treatment: String = "main",
    val nrvPerTonMinor: Long? = null,
)

/**
 * Built by getProductionStandards, where version falls back to 1, status to draft,
 * lossToleranceBps to 0 and qcRequired to false when the server leaves them out.
 */
data class ProductionStandardDto(
    val id: String,
    val code: String,
    val version: Int,
    val name: String,
    val status: String,
    val inputItemId: String,
    val lossToleranceBps: Int,
    val qcRequired: Boolean,
    val approvedAt: String? = null,
    // Cost engine inputs; null when the server does not send them
    val rawPricePerKgMinor: Long? = null,
    val electricityPerTonMinor: Long? = null,
    val laborPerTonMinor: Long? = null,
    val maintenancePerTonMinor: Long? = null,
    val packingPerTonMinor: Long? = null,
    val overheadPerTonMinor: Long? = null,
    val outputs: List<StandardOutputDto> = emptyList(),
)

/**
 * A single measurable parameter of a spec; a null min or max means the reply carried no such bound
 * for that key.
 */
data class QualityParamDto(
    val key: String,
    val nameAr: String,
    val unit: String,
    val min: Double? = null,
    val max: Double? = null,
)

/**
 * Groups the parameters that getQualityData reads from one entry of the specs array, with an empty
 * parameter list when that array is absent.
 */
data class QualitySpecDto(
    val id: String,
    val itemId: String,
    val nameAr: String,
    val parameters: List<QualityParamDto>,
)

/**
 * Built by getQualityData; values holds one entry per member of the result's values object, and
 * status falls back to pending.
 */
data class QualityResultDto(
    val id: String,
    val orderId: String,
    val itemId: String,
    val status: String,
    val values: Map<String, Double>,
    val labRef: String? = null,
    val notes: String? = null,
    val testedAt: String? = null,
    val releasedAt: String? = null,
)

/**
 * Holds the two independent lists read from one /api/quality reply; either may be empty without
 * affecting the other.
 */
data class QualityDataResponse(
    val results: List<QualityResultDto>,
    val specs: List<QualitySpecDto>,
)

/**
 * Built by getScrapPurchases; siteId is filled from the warehouseSiteId key, not a siteId key, and
 * missing weights and money amounts become 0.
 */
data class ScrapPurchaseTicket(
    val id: String,
    val ticketNumber: String,
    val createdAt: String,
    val supplier: String,
    val item: String,
    val truckPlate: String,
    val driverName: String? = null,
    val grossKg: Int,
    val tareKg: Int,
    val netKg: Int,
    val impurityBps: Int,
    val deductionKg: Int,
    val payableKg: Int,
    val pricePerTonMinor: Long,
    val amountMinor: Long,
    val payment: String,
    val status: String,
    val journalEntryNumber: String? = null,
    val voidReason: String? = null,
    val siteId: String = "",
)

/**
 * Built by getMaintenanceData; status falls back to running and runtimeHours to 0.0 when absent.
 */
data class MachineDto(
    val id: String,
    val name: String,
    val code: String,
    val category: String,
    val status: String,
    val runtimeHours: Double,
    val lastServiceDate: String? = null,
    val siteId: String,
)

/**
 * Either frequency may be null on its own, since each is read only when its key is present; isDue
 * falls back to false.
 */
data class MaintenancePlanDto(
    val id: String,
    val title: String,
    val frequencyDays: Int? = null,
    val frequencyHours: Double? = null,
    val isDue: Boolean = false,
)

/**
 * Built by getMaintenanceData, with priority medium, status open and kind preventive as fallbacks;
 * downtimeMinutes and costMinor are null unless their keys are present.
 */
data class WorkOrderDto(
    val id: String,
    val orderNumber: String,
    val title: String,
    val priority: String,
    val status: String,
    val kind: String,
    val assetId: String,
    val createdAt: String,
    val completedAt: String? = null,
    val downtimeMinutes: Int? = null,
    val costMinor: Long? = null,
    val journalEntryNumber: String? = null,
)

/**
 * Holds the machines, plans and work orders from a single maintenance reply, each list parsed
 * independently and empty when its array is missing.
 */
data class MaintenanceDataResponse(
    val machines: List<MachineDto>,
    val plans: List<MaintenancePlanDto>,
    val orders: List<WorkOrderDto>,
)

/**
 * Built by getHseEvents; the reading fields are null when the event carries no reading, and kind,
 * severity and status fall back to incident, low and open.
 */
data class HseEventDto(
    val id: String,
    val kind: String,
    val title: String,
    val severity: String,
    val occurredAt: String,
    val description: String? = null,
    val readingParam: String? = null,
    val readingValue: Double? = null,
    val readingLimit: Double? = null,
    val exceeds: Boolean? = null,
    val actions: String? = null,
    val status: String,
)

/**
 * Built from the liveScale object of the yard reply; ageSeconds is null when the key is missing or
 * JSON null, and source falls back to none.
 */
data class LiveScaleDto(
    val siteId: String? = null,
    val weightKg: Int,
    val stable: Boolean,
    val source: String,
    val isLive: Boolean,
    val ageSeconds: Int? = null,
)

/**
 * One weighbridge ticket, parsed by parseTickets for both the yard queue and the recent list, so
 * both lists share the same defaults.
 */
data class YardTicketDto(
    val id: String,
    val ticketNumber: String,
    val direction: String,
    val status: String,
    val truckPlate: String,
    val driverName: String? = null,
    val partyName: String,
    val itemName: String,
    val pass1Kg: Int,
    val grossKg: Int,
    val tareKg: Int,
    val netKg: Int,
    val payableKg: Int,
)

/**
 * liveScale is null whenever the reply has no liveScale object; requireLiveScale is false unless a
 * settings object says otherwise.
 */
data class WeighbridgeYardResponse(
    val liveScale: LiveScaleDto?,
    val yardQueue: List<YardTicketDto>,
    val recentTickets: List<YardTicketDto>,
    val requireLiveScale: Boolean,
)

/**
 * Flattens one reactor entry of the control-room reply: readings come from its latestReading
 * object and order fields from its activeOrder object, so each group is null or false when its
 * object is absent.
 */
data class ControlRoomReactorDto(
    val assetId: String,
    val name: String,
    val code: String,
    val siteId: String,
    val status: String,
    val disabledMode: String? = null,
    val reactorTempC: Double? = null,
    val condenserTempC: Double? = null,
    val pressure1Mpa: Double? = null,
    val ampsL1: Double? = null,
    val motorRunning: Boolean = false,
    val activeOrderId: String? = null,
    val activeOrderNumber: String? = null,
    val currentStage: String? = null,
    val activeAlarmCount: Int = 0,
)

/**
 * One open alarm from the control-room reply; severity falls back to warning.
 */
data class ControlRoomAlertDto(
    val id: String,
    val ruleCode: String,
    val severity: String,
    val title: String,
    val message: String,
)

/**
 * The two device counts are derived by getControlRoomSnapshot from the devices array rather than
 * read as numbers from the reply.
 */
data class ControlRoomSnapshotDto(
    val reactors: List<ControlRoomReactorDto>,
    val openAlarms: List<ControlRoomAlertDto>,
    val onlineDevices: Int,
    val offlineDevices: Int,
)

/**
 * Built by getPlantTanks; the volume, mass and fill figures fall back to 0.0, while currentLevelCm
 * alone stays null when missing or JSON null.
 */
data class PlantTankDto(
    val id: String,
    val code: String,
    val name: String,
    val siteId: String,
    val itemId: String,
    val itemName: String? = null,
    val capacityLiters: Double,
    val currentLevelCm: Double? = null,
    val currentLiters: Double,
    val currentKg: Double,
    val fillPct: Double,
)

/**
 * Built by getFinishedPackUnits; status falls back to quarantine, and bagNumber and netKg fall
 * back to 0.
 */
data class FinishedPackUnitDto(
    val id: String,
    val qrCode: String,
    val bagNumber: Int,
    val orderNumber: String? = null,
    val itemName: String? = null,
    val bayName: String? = null,
    val netKg: Int,
    val status: String,
)

/** Extracts the server's error message, falling back to an Arabic message that carries the HTTP code. */
private fun parseServerError(responseBody: String, code: Int): String {
    // Any body that JSONObject cannot parse lands in the catch branch, including the empty string
    // used when the response has no body, so an empty 502 yields the connection text carrying 502.
    return try {
        val json = JSONObject(responseBody)
        // The inner optString is evaluated first as the fallback: message wins, then error, then
        // the generic text. For example, body {"error":"locked"} with code 409 returns locked.
        json.optString("message", json.optString("error", "فشل الطلب من الخادم (رمز $code)"))
    } catch (_: Exception) {
        "خطأ في الاتصال بالخادم (رمز $code)"
    }
}

// ─── Plant setup status ─────────────────────────────────────────────────
suspend fun ApiClient.getPlantSetup(): Result<PlantSetupResponse> = withContext(Dispatchers.IO) {
    // Any exception thrown inside, whether from the network call or from JSONObject on a non-JSON
    // body, is caught at the end and returned as Result.failure, so the caller only ever inspects
    // the Result.
    try {
        val req = Request.Builder()
            .url(baseUrl + "/api/plant-setup")
            .get()
            .build()

        // execute() blocks the calling thread until the reply arrives, which is why the whole body
        // runs under Dispatchers.IO.
        val resp = httpClient.newCall(req).execute()
        // string() consumes the body, so it is read exactly once here and the same text feeds both
        // the error path and the parser; a missing body becomes an empty string.
        val body = resp.body?.string() ?: ""
        // A non-2xx status returns before any parsing, so a failed reply is never mistaken for an
        // empty result.
        if (!resp.isSuccessful) return@withContext Result.failure(Exception(parseServerError(body, resp.code)))

        val json = JSONObject(body)
        // A missing steps array is treated as an empty list, not as an error.
        val stepsArr = json.optJSONArray("steps") ?: JSONArray()
        val steps = (0 until stepsArr.length()).map { i ->
            val s = stepsArr.getJSONObject(i)
            // Missing key, titleAr, detail or href become empty strings; done defaults to false,
            // while required defaults to true, so a step without the flag counts as mandatory.
            PlantSetupStep(
                key = s.optString("key"),
                titleAr = s.optString("titleAr"),
                done = s.optBoolean("done", false),
                detail = s.optString("detail"),
                href = s.optString("href"),
                required = s.optBoolean("required", true),
            )
        }
        // The success value is built only after every step parsed; one malformed step object
        // throws and turns the whole call into a failure.
        Result.success(PlantSetupResponse(
            steps = steps,
            progressPct = json.optInt("progressPct", 0),
            ready = json.optBoolean("ready", false),
        ))
    } catch (e: Exception) { Result.failure(e) }
}

// ─── Production orders ──────────────────────────────────────────────────
suspend fun ApiClient.getProductionOrders(): Result<List<ProductionOrderDto>> = withContext(Dispatchers.IO) {
    // Same request, status and error pattern as getPlantSetup, returning the orders list.
    try {
        val req = Request.Builder()
            .url(baseUrl + "/api/production/orders")
            .get()
            .build()

        val resp = httpClient.newCall(req).execute()
        val body = resp.body?.string() ?: ""
        if (!resp.isSuccessful) return@withContext Result.failure(Exception(parseServerError(body, resp.code)))

        // The reply is expected to be an object wrapping an orders array; a missing array gives an
        // empty list.
        val arr = JSONObject(body).optJSONArray("orders") ?: JSONArray()
        Result.success(
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // Outputs are parsed per order, and an order without an outputs array gets an
                // empty list.
                val outputsArr = o.optJSONArray("outputs") ?: JSONArray()
                // Each nullable text field passes through takeIf, which discards both an empty
                // string and the literal text null, so a missing key and a JSON null both end up
                // as Kotlin null.
                ProductionOrderDto(
                    id = o.optString("id"),
                    orderNumber = o.optString("orderNumber"),
                    status = o.optString("status", "planned"),
                    standardId = o.optString("standardId"),
                    plantSiteId = o.optString("plantSiteId"),
                    warehouseSiteId = o.optString("warehouseSiteId"),
                    inputItemId = o.optString("inputItemId"),
                    plannedInputKg = o.optInt("plannedInputKg", 0),
                    inputKg = o.optInt("inputKg", 0),
                    outputKg = o.optInt("outputKg", 0),
                    lossKg = o.optInt("lossKg", 0),
                    lossBps = o.optInt("lossBps", 0),
                    startedAt = o.optString("startedAt").takeIf { it.isNotEmpty() && it != "null" },
                    closedAt = o.optString("closedAt").takeIf { it.isNotEmpty() && it != "null" },
                    notes = o.optString("notes").takeIf { it.isNotEmpty() && it != "null" },
                    outputs = (0 until outputsArr.length()).map { j ->
                        val out = outputsArr.getJSONObject(j)
                        // The cost fields use has() to choose between a number and null, so an
                        // output without cost data keeps null instead of 0.
                        ProductionOutputDto(
                            itemId = out.optString("itemId"),
                            qtyKg = out.optInt("qtyKg", 0),
                            treatment = out.optString("treatment", "main"),
                            allocatedCostMinor = if (out.has("allocatedCostMinor")) out.optLong("allocatedCostMinor") else null,
                            unitCostMinor = if (out.has("unitCostMinor")) out.optLong("unitCostMinor") else null,
                        )
                    },
                    totalCostMinor = if (o.has("totalCostMinor")) o.optLong("totalCostMinor") else null,
                    rawCostMinor = if (o.has("rawCostMinor")) o.optLong("rawCostMinor") else null,
                    conversionStdMinor = if (o.has("conversionStdMinor")) o.optLong("conversionStdMinor") else null,
                    currentStage = o.optString("currentStage").takeIf { it.isNotEmpty() && it != "null" },
                    reactorAssetId = o.optString("reactorAssetId").takeIf { it.isNotEmpty() && it != "null" },
                )
            }
        )
    } catch (e: Exception) { Result.failure(e) }
}

/**
 * Starts order id by posting {"inputKg": n}; the reply body is read only to build an error message
 * on failure.
 */
suspend fun ApiClient.startProductionOrder(id: String, inputKg: Int): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        // The weight is sent as an integer kg value exactly as given, with no range check on this
        // side.
        val payload = JSONObject().apply { put("inputKg", inputKg) }
        val req = Request.Builder()
            .url(baseUrl + "/api/production/orders/$id/start")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        // The body is still read on success, though only the status decides the result.
        val resp = httpClient.newCall(req).execute()
        val body = resp.body?.string() ?: ""
        if (!resp.isSuccessful) return@withContext Result.failure(Exception(parseServerError(body, resp.code)))
        // A 2xx status alone counts as success, and the reply content is ignored.
        Result.success(Unit)
    } catch (e: Exception) { Result.failure(e) }
}

/**
 * Closes order id with the produced outputs as (itemId, qtyKg) pairs; the pairs are sent in list
 * order and duplicates are not merged.
 */
suspend fun ApiClient.closeProductionOrder(
    id: String,
    outputs: List<Pair<String, Int>>,
    notes: String? = null,
): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        // Example: listOf("A" to 900, "B" to 50) becomes
        // [{"itemId":"A","qtyKg":900},{"itemId":"B","qtyKg":50}], and an empty list sends an empty
        // outputs array.
        val arr = JSONArray()
        outputs.forEach { (itemId, qtyKg) ->
            arr.put(JSONObject().apply {
                put("itemId", itemId)
                put("qtyKg", qtyKg)
            })
        }
        val payload = JSONObject().apply {
            put("outputs", arr)
            // Null, empty or whitespace-only notes leave the notes key out of the body entirely
            // rather than sending a blank value.
            if (!notes.isNullOrBlank()) put("notes", notes)
        }
        val req = Request.Builder()
            .url(baseUrl + "/api/production/orders/$id/close")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        val resp = httpClient.newCall(req).execute()
        val body = resp.body?.string() ?: ""
        if (!resp.isSuccessful) return@withContext Result.failure(Exception(parseServerError(body, resp.code)))
        Result.success(Unit)
    } catch (e: Exception) { Result.failure(e) }
}

/**
 * Fetches the standards list with the same request and error handling as the other read calls.
 */
suspend fun ApiClient.getProductionStandards(): Result<List<ProductionStandardDto>> = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url(baseUrl + "/api/production/standards")
            .get()
            .build()

        val resp = httpClient.newCall(req).execute()
        val body = resp.body?.string() ?: ""
        if (!resp.isSuccessful) return@withContext Result.failure(Exception(parseServerError(body, resp.code)))

        // The standards array sits under the standards key of the reply object; a missing array
        // gives an empty list.
        val arr = JSONObject(body).optJSONArray("standards") ?: JSONArray()
        Result.success(
            (0 until arr.length()).map { i ->
                val s = arr.getJSONObject(i)
                val outsArr = s.optJSONArray("outputs") ?: JSONArray()
                // Each of the cost-engine inputs is null unless its key is present, so the caller
                // can tell an absent rate from one that is zero.
                ProductionStandardDto(
                    id = s.optString("id"),
                    code = s.optString("code"),
                    version = s.optInt("version", 1),
                    name = s.optString("name"),
                    status = s.optString("status", "draft"),
                    inputItemId = s.optString("inputItemId"),
                    lossToleranceBps = s.optInt("lossToleranceBps", 0),
                    qcRequired = s.optBoolean("qcRequired", false),
                    approvedAt = s.optString("approvedAt").takeIf { it.isNotEmpty() && it != "null" },
                    rawPricePerKgMinor = if (s.has("rawPricePerKgMinor")) s.optLong("rawPricePerKgMinor") else null,
                    electricityPerTonMinor = if (s.has("electricityPerTonMinor")) s.optLong("electricityPerTonMinor") else null,
                    laborPerTonMinor = if (s.has("laborPerTonMinor")) s.optLong("laborPerTonMinor") else null,
                    maintenancePerTonMinor = if (s.has("maintenancePerTonMinor")) s.optLong("maintenancePerTonMinor") else null,
                    packingPerTonMinor = if (s.has("packingPerTonMinor")) s.optLong("packingPerTonMinor") else null,
                    overheadPerTonMinor = if (s.has("overheadPerTonMinor")) s.optLong("overheadPerTonMinor") else null,
                    outputs = (0 until outsArr.length()).map { j ->
                        val o = outsArr.getJSONObject(j)
                        // expectedYieldBps falls back to 0 when absent, and treatment falls back
                        // to main as it does for order outputs.
                        StandardOutputDto(
                            itemId = o.optString("itemId"),
                            expectedYieldBps = o.optInt("expectedYieldBps", 0),
                            treatment = o.optString("treatment", "main"),
                            nrvPerTonMinor = if (o.has("nrvPerTonMinor")) o.optLong("nrvPerTonMinor") else null,
                        )
                    },
                )
            }
        )
    } catch (e: Exception) { Result.failure(e) }
}

// ─── Quality (spec + results + release) ──────────────────────────────────
suspend fun ApiClient.getQualityData(): Result<QualityDataResponse> = withContext(Dispatchers.IO) {
    // Reads results and specs from one reply; the two arrays are parsed independently.
    try {
        val req = Request.Builder()
            .url(baseUrl + "/api/quality")
            .get()
            .build()

        val resp = httpClient.newCall(req).execute()
        val body = resp.body?.string() ?: ""
        if (!resp.isSuccessful) return@withContext Result.failure(Exception(parseServerError(body, resp.code)))

        val root = JSONObject(body)
        val resultsArr = root.optJSONArray("results") ?: JSONArray()
        val results = (0 until resultsArr.length()).map { i ->
            val r = resultsArr.getJSONObject(i)
            // optJSONObject gives null when values is missing or is not an object, which leaves
            // the map empty.
            val valuesObj = r.optJSONObject("values")
            val valuesMap = mutableMapOf<String, Double>()
            if (valuesObj != null) {
                val keys = valuesObj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    // A member that optDouble cannot read as a number becomes 0.0; for example,
                    // {"moisture":1.2,"grade":"A"} gives moisture 1.2 and grade 0.0.
                    valuesMap[k] = valuesObj.optDouble(k, 0.0)
                }
            }
            // status falls back to pending; the four nullable texts use the same empty-or-null
            // filter as the order parser.
            QualityResultDto(
                id = r.optString("id"),
                orderId = r.optString("orderId"),
                itemId = r.optString("itemId"),
                status = r.optString("status", "pending"),
                values = valuesMap,
                labRef = r.optString("labRef").takeIf { it.isNotEmpty() && it != "null" },
                notes = r.optString("notes").takeIf { it.isNotEmpty() && it != "null" },
                testedAt = r.optString("testedAt").takeIf { it.isNotEmpty() && it != "null" },
                releasedAt = r.optString("releasedAt").takeIf { it.isNotEmpty() && it != "null" },
            )
        }
        val specsArr = root.optJSONArray("specs") ?: JSONArray()
        val specs = (0 until specsArr.length()).map { i ->
            val spec = specsArr.getJSONObject(i)
            // A spec without a parameters array gets an empty parameter list.
            val paramsArr = spec.optJSONArray("parameters") ?: JSONArray()
            val params = (0 until paramsArr.length()).map { j ->
                val p = paramsArr.getJSONObject(j)
                // A bound is read only when its key exists, so a parameter with only max keeps min
                // as null.
                QualityParamDto(
                    key = p.optString("key"),
                    nameAr = p.optString("nameAr"),
                    unit = p.optString("unit"),
                    min = if (p.has("min")) p.optDouble("min") else null,
                    max = if (p.has("max")) p.optDouble("max") else null,
                )
            }
            QualitySpecDto(
                id = spec.optString("id"),
                itemId = spec.optString("itemId"),
                nameAr = spec.optString("nameAr"),
                parameters = params,
            )
        }
        // Results come before specs in the constructor, matching the declared field order.
        Result.success(QualityDataResponse(results, specs))
    } catch (e: Exception) { Result.failure(e) }
}

/**
 * Posts one lab result for an order's item; every map entry becomes a numeric member of the values
 * object.
 */
suspend fun ApiClient.recordQualityResult(
    orderId: String,
    itemId: String,
    values: Map<String, Double>,
    labRef: String? = null,
    notes: String? = null,
): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val valuesObj = JSONObject()
        // JSONObject.put with a double rejects NaN and infinite values by throwing, which the
        // catch below turns into a failure before any request is sent.
        values.forEach { (k, v) -> valuesObj.put(k, v) }
        val payload = JSONObject().apply {
            put("orderId", orderId)
            put("itemId", itemId)
            put("values", valuesObj)
            // Blank labRef and notes are omitted from the body rather than sent as empty strings.
            if (!labRef.isNullOrBlank()) put("labRef", labRef)
            if (!notes.isNullOrBlank()) put("notes", notes)
        }
        val req = Request.Builder()
            .url(baseUrl + "/api/quality/results")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        val resp = httpClient.newCall(req).execute()
        val body = resp.body?.string() ?: ""
        if (!resp.isSuccessful) return@withContext Result.failure(Exception(parseServerError(body, resp.code)))
        Result.success(Unit)
    } catch (e: Exception) { Result.failure(e) }
}

/**
 * Releases result id; the request carries a literal empty JSON object because OkHttp's post needs
 * a body.
 */
suspend fun ApiClient.releaseQualityResult(id: String): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val req = Request.Builder()
            .url(baseUrl + "/api/quality/results/$id/release")
            .post("{}".toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        val resp = httpClient.newCall(req).execute()
        val body = resp.body?.string() ?: ""
        if (!resp.isSuccessful) return@withContext Result.failure(Exception(parseServerError(body, resp.code)))
        Result.success(Unit)
    } catch (e: Exception) { Result.failure(e) }
}

// ─── Scrap purchase tickets ─────────────────────────────────────────────
suspend fun ApiClient.getScrapPurchases(): Result<List<ScrapPurchaseTicket>> = withContext(Dispatchers.IO) {
    // Returns the scrap purchase tickets with the same request and error handling as the other
    // read calls.
    try {
        val req = Request.Builder()
            .url(baseUrl + "/api/scrap-purchases")
            .get()
            .build()

        val resp = httpClient.newCall(req).execute()
        val body = resp.body?.string() ?: ""
        if (!resp.isSuccessful) return@withContext Result.failure(Exception(parseServerError(body, resp.code)))

        // Tickets are read from the tickets array; a missing array gives an empty list.
        val arr = JSONObject(body).optJSONArray("tickets") ?: JSONArray()
        Result.success(
            (0 until arr.length()).map { i ->
                val t = arr.getJSONObject(i)
                // payment falls back to credit and status to completed; the ticket's site is taken
                // from its warehouseSiteId key.
                ScrapPurchaseTicket(
                    id = t.optString("id"),
                    ticketNumber = t.optString("ticketNumber"),
                    createdAt = t.optString("createdAt"),
                    supplier = t.optString("supplier"),
                    item = t.optString("item"),
                    truckPlate = t.optString("truckPlate"),
                    driverName = t.optString("driverName").takeIf { it.isNotEmpty() && it != "null" },
                    grossKg = t.optInt("grossKg", 0),
                    tareKg = t.optInt("tareKg", 0),
                    netKg = t.optInt("netKg", 0),
                    impurityBps = t.optInt("impurityBps", 0),
                    deductionKg = t.optInt("deductionKg", 0),
                    payableKg = t.optInt("payableKg", 0),
                    pricePerTonMinor = t.optLong("pricePerTonMinor", 0L),
                    amountMinor = t.optLong("amountMinor", 0L),
                    payment = t.optString("payment", "credit"),
                    status = t.optString("status", "completed"),
                    journalEntryNumber = t.optString("journalEntryNumber").takeIf { it.isNotEmpty() && it != "null" },
                    voidReason = t.optString("voidReason").takeIf { it.isNotEmpty() && it != "null" },
                    siteId = t.optString("warehouseSiteId"),
                )
            }
        )
    } catch (e: Exception) { Result.failure(e) }
}

/**
 * Posts a new scrap purchase from its raw inputs only; net, deduction, payable and amount are not
 * sent from here.
 */
suspend fun ApiClient.createScrapPurchase(
    warehouseSiteId: String,
    supplierId: String,
    itemId: String,
    truckPlate: String,
    driverName: String? = null,
    grossKg: Int,
    tareKg: Int,
    impurityBps: Int,
    pricePerTonMinor: Long,
    payment: String = "credit",
    notes: String? = null,
): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        // The weights, impurityBps and pricePerTonMinor go out exactly as passed; for example,
        // gross 12000 and tare 4000 are sent as those two numbers, not as their difference.
        val payload = JSONObject().apply {
            put("warehouseSiteId", warehouseSiteId)
            put("supplierId", supplierId)
            put("itemId", itemId)
            put("truckPlate", truckPlate)
            // driverName and notes are dropped when null or blank, whereas truckPlate is always
            // sent, even when empty.
            if (!driverName.isNullOrBlank()) put("driverName", driverName)
            put("grossKg", grossKg)
            put("tareKg", tareKg)
            put("impurityBps", impurityBps)
            put("pricePerTonMinor", pricePerTonMinor)
            // payment is always present in the body, defaulting to credit from the parameter.
            put("payment", payment)
            if (!notes.isNullOrBlank()) put("notes", notes)
        }
        val req = Request.Builder()
            .url(baseUrl + "/api/scrap-purchases")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        val resp = httpClient.newCall(req).execute()
        val body = resp.body?.string() ?: ""
        if (!resp.isSuccessful) return@withContext Result.failure(Exception(parseServerError(body, resp.code)))
        Result.success(Unit)
    } catch (e: Exception) { Result.failure(e) }
}

// ─── Maintenance (machines + plans + work orders) ───────────────────────
suspend fun ApiClient.getMaintenanceData(): Result<MaintenanceDataResponse> = withContext(Dispatchers.IO) {
    // Reads machines, plans and work orders from one reply; each array is optional and parsed on
    // its own.
    try {
        val req = Request.Builder()
            .url(baseUrl + "/api/plant-ops/maintenance")
            .get()
            .build()

        val resp = httpClient.newCall(req).execute()
        val body = resp.body?.string() ?: ""
        if (!resp.isSuccessful) return@withContext Result.failure(Exception(parseServerError(body, resp.code)))

        val root = JSONObject(body)
        val machinesArr = root.optJSONArray("machines") ?: JSONArray()
        val machines = (0 until machinesArr.length()).map { i ->
            val m = machinesArr.getJSONObject(i)
            // status falls back to running, runtimeHours to 0.0, and lastServiceDate to null when
            // missing or JSON null.
            MachineDto(
                id = m.optString("id"),
                name = m.optString("name"),
                code = m.optString("code"),
                category = m.optString("category"),
                status = m.optString("status", "running"),
                runtimeHours = m.optDouble("runtimeHours", 0.0),
                lastServiceDate = m.optString("lastServiceDate").takeIf { it.isNotEmpty() && it != "null" },
                siteId = m.optString("siteId"),
            )
        }
        val plansArr = root.optJSONArray("plans") ?: JSONArray()
        val plans = (0 until plansArr.length()).map { i ->
            val p = plansArr.getJSONObject(i)
            // Each frequency is read only when its key exists, so a plan can carry days, hours,
            // both or neither.
            MaintenancePlanDto(
                id = p.optString("id"),
                title = p.optString("title"),
                frequencyDays = if (p.has("frequencyDays")) p.optInt("frequencyDays") else null,
                frequencyHours = if (p.has("frequencyHours")) p.optDouble("frequencyHours") else null,
                isDue = p.optBoolean("isDue", false),
            )
        }
        val ordersArr = root.optJSONArray("orders") ?: JSONArray()
        val orders = (0 until ordersArr.length()).map { i ->
            val o = ordersArr.getJSONObject(i)
            // priority, status and kind fall back to medium, open and preventive; downtimeMinutes
            // and costMinor stay null without their keys.
            WorkOrderDto(
                id = o.optString("id"),
                orderNumber = o.optString("orderNumber"),
                title = o.optString("title"),
                priority = o.optString("priority", "medium"),
                status = o.optString("status", "open"),
                kind = o.optString("kind", "preventive"),
                assetId = o.optString("assetId"),
                createdAt = o.optString("createdAt"),
                completedAt = o.optString("completedAt").takeIf { it.isNotEmpty() && it != "null" },
                downtimeMinutes = if (o.has("downtimeMinutes")) o.optInt("downtimeMinutes") else null,
                costMinor = if (o.has("costMinor")) o.optLong("costMinor") else null,
                journalEntryNumber = o.optString("journalEntryNumber").takeIf { it.isNotEmpty() && it != "null" },
            )
        }
        Result.success(MaintenanceDataResponse(machines, plans, orders))
    } catch (e: Exception) { Result.failure(e) }
}

/**
 * Creates a work order for assetId; a null or blank priority or description is left out of the
 * body.
 */
suspend fun ApiClient.createWorkOrder(
    assetId: String,
    title: String,
    priority: String? = null,
    description: String? = null,
): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val payload = JSONObject().apply {
            put("assetId", assetId)
            put("title", title)
            if (!priority.isNullOrBlank()) put("priority", priority)
            if (!description.isNullOrBlank()) put("description", description)
        }
        val req = Request.Builder()
            .url(baseUrl + "/api/plant-ops/work-orders")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        val resp = httpClient.newCall(req).execute()
        val body = resp.body?.string() ?: ""
        if (!resp.isSuccessful) return@withContext Result.failure(Exception(parseServerError(body, resp.code)))
        Result.success(Unit)
    } catch (e: Exception) { Result.failure(e) }
}

/**
 * Closes work order id; with neither argument set the body is an empty object.
 */
suspend fun ApiClient.closeWorkOrder(
    id: String,
    notes: String? = null,
    downtimeMinutes: Int? = null,
): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val payload = JSONObject().apply {
            if (!notes.isNullOrBlank()) put("notes", notes)
            // This check is for null only, so a downtime of 0 is still sent.
            if (downtimeMinutes != null) put("downtimeMinutes", downtimeMinutes)
        }
        val req = Request.Builder()
            .url(baseUrl + "/api/plant-ops/work-orders/$id/close")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        val resp = httpClient.newCall(req).execute()
        val body = resp.body?.string() ?: ""
        if (!resp.isSuccessful) return@withContext Result.failure(Exception(parseServerError(body, resp.code)))
        Result.success(Unit)
    } catch (e: Exception) { Result.failure(e) }
}

/**
 * Posts a new runtime-hours reading for machine id; the value is sent as given, and non-finite
 * doubles fail in put before any request is sent.
 */
suspend fun ApiClient.recordMachineMeter(
    id: String,
    runtimeHours: Double,
): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val payload = JSONObject().apply {
            put("runtimeHours", runtimeHours)
        }
        val req = Request.Builder()
            .url(baseUrl + "/api/plant-ops/machines/$id/meter")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        val resp = httpClient.newCall(req).execute()
        val body = resp.body?.string() ?: ""
        if (!resp.isSuccessful) return@withContext Result.failure(Exception(parseServerError(body, resp.code)))
        Result.success(Unit)
    } catch (e: Exception) { Result.failure(e) }
}

// ─── HSE events ─────────────────────────────────────────────────────────
suspend fun ApiClient.getHseEvents(): Result<List<HseEventDto>> = withContext(Dispatchers.IO) {
    // Returns the HSE events from the events array with the same request and error handling as the
    // other read calls.
    try {
        val req = Request.Builder()
            .url(baseUrl + "/api/plant-ops/hse")
            .get()
            .build()

        val resp = httpClient.newCall(req).execute()
        val body = resp.body?.string() ?: ""
        if (!resp.isSuccessful) return@withContext Result.failure(Exception(parseServerError(body, resp.code)))

        val arr = JSONObject(body).optJSONArray("events") ?: JSONArray()
        Result.success(
            (0 until arr.length()).map { i ->
                val e = arr.getJSONObject(i)
                // The reading numbers also check isNull, so an explicit JSON null maps to null;
                // exceeds is read whenever its key exists.
                HseEventDto(
                    id = e.optString("id"),
                    kind = e.optString("kind", "incident"),
                    title = e.optString("title"),
                    severity = e.optString("severity", "low"),
                    occurredAt = e.optString("occurredAt"),
                    description = e.optString("description").takeIf { it.isNotEmpty() && it != "null" },
                    readingParam = e.optString("readingParam").takeIf { it.isNotEmpty() && it != "null" },
                    readingValue = if (e.has("readingValue") && !e.isNull("readingValue")) e.optDouble("readingValue") else null,
                    readingLimit = if (e.has("readingLimit") && !e.isNull("readingLimit")) e.optDouble("readingLimit") else null,
                    exceeds = if (e.has("exceeds")) e.optBoolean("exceeds") else null,
                    actions = e.optString("actions").takeIf { it.isNotEmpty() && it != "null" },
                    status = e.optString("status", "open"),
                )
            }
        )
    } catch (e: Exception) { Result.failure(e) }
}

/**
 * Records an HSE event; siteId, kind and title are always sent, and every other field appears only
 * when set.
 */
suspend fun ApiClient.createHseEvent(
    siteId: String,
    kind: String,
    title: String,
    severity: String? = null,
    description: String? = null,
    readingParam: String? = null,
    readingValue: Double? = null,
    readingLimit: Double? = null,
    actions: String? = null,
): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val payload = JSONObject().apply {
            put("siteId", siteId)
            put("kind", kind)
            put("title", title)
            if (!severity.isNullOrBlank()) put("severity", severity)
            if (!description.isNullOrBlank()) put("description", description)
            if (!readingParam.isNullOrBlank()) put("readingParam", readingParam)
            // The numeric readings are tested against null only, so a reading of 0.0 is still
            // sent.
            if (readingValue != null) put("readingValue", readingValue)
            if (readingLimit != null) put("readingLimit", readingLimit)
            if (!actions.isNullOrBlank()) put("actions", actions)
        }
        val req = Request.Builder()
            .url(baseUrl + "/api/plant-ops/hse")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        val resp = httpClient.newCall(req).execute()
        val body = resp.body?.string() ?: ""
        if (!resp.isSuccessful) return@withContext Result.failure(Exception(parseServerError(body, resp.code)))
        Result.success(Unit)
    } catch (e: Exception) { Result.failure(e) }
}

// ─── Weighbridge (live scale + yard queue) ──────────────────────────────
suspend fun ApiClient.getWeighbridgeYard(): Result<WeighbridgeYardResponse> = withContext(Dispatchers.IO) {
    // Combines the live scale, yard queue, recent tickets and one setting from a single reply.
    try {
        val req = Request.Builder()
            .url(baseUrl + "/api/weighbridge/yard")
            .get()
            .build()

        val resp = httpClient.newCall(req).execute()
        val body = resp.body?.string() ?: ""
        if (!resp.isSuccessful) return@withContext Result.failure(Exception(parseServerError(body, resp.code)))

        val root = JSONObject(body)
        // optJSONObject returns null when liveScale is absent or not an object, and liveScale then
        // stays null.
        val ls = root.optJSONObject("liveScale")
        val liveScale = ls?.let {
            // siteId uses the empty-or-null filter, weightKg falls back to 0, and stable and
            // isLive fall back to false.
            LiveScaleDto(
                siteId = it.optString("siteId").takeIf { s -> s.isNotEmpty() && s != "null" },
                weightKg = it.optInt("weightKg", 0),
                stable = it.optBoolean("stable", false),
                source = it.optString("source", "none"),
                isLive = it.optBoolean("isLive", false),
                ageSeconds = if (it.has("ageSeconds") && !it.isNull("ageSeconds")) it.optInt("ageSeconds") else null,
            )
        }
        // With no settings object the safe-call yields null, and the elvis operator turns that
        // into false.
        val settings = root.optJSONObject("settings")
        Result.success(
            WeighbridgeYardResponse(
                liveScale = liveScale,
                yardQueue = parseTickets(root.optJSONArray("yardQueue")),
                recentTickets = parseTickets(root.optJSONArray("recentTickets")),
                requireLiveScale = settings?.optBoolean("requireLiveScale", false) ?: false,
            )
        )
    } catch (e: Exception) { Result.failure(e) }
}

/**
 * Shared parser for both ticket arrays of the yard reply; a missing array yields an empty list
 * instead of throwing.
 */
private fun parseTickets(arr: JSONArray?): List<YardTicketDto> {
    if (arr == null) return emptyList()
    return (0 until arr.length()).map { i ->
        val t = arr.getJSONObject(i)
        // direction falls back to inbound and status to gross_recorded; every weight falls back to
        // 0.
        YardTicketDto(
            id = t.optString("id"),
            ticketNumber = t.optString("ticketNumber"),
            direction = t.optString("direction", "inbound"),
            status = t.optString("status", "gross_recorded"),
            truckPlate = t.optString("truckPlate"),
            driverName = t.optString("driverName").takeIf { s -> s.isNotEmpty() && s != "null" },
            partyName = t.optString("partyName"),
            itemName = t.optString("itemName"),
            pass1Kg = t.optInt("pass1Kg", 0),
            grossKg = t.optInt("grossKg", 0),
            tareKg = t.optInt("tareKg", 0),
            netKg = t.optInt("netKg", 0),
            payableKg = t.optInt("payableKg", 0),
        )
    }
}

/**
 * Pushes one scale reading to the weighbridge simulate endpoint; source defaults to the literal
 * rlt400_bt.
 */
suspend fun ApiClient.postLiveScaleReading(
    weightKg: Int,
    stable: Boolean,
    source: String = "rlt400_bt",
    rawFrame: String? = null,
): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val payload = JSONObject().apply {
            put("weightKg", weightKg)
            put("stable", stable)
            put("source", source)
            // rawFrame is sent only when non-blank; weightKg, stable and source are always
            // present.
            if (!rawFrame.isNullOrBlank()) put("rawFrame", rawFrame)
        }
        val req = Request.Builder()
            .url(baseUrl + "/api/weighbridge/simulate")
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        val resp = httpClient.newCall(req).execute()
        val body = resp.body?.string() ?: ""
        if (!resp.isSuccessful) return@withContext Result.failure(Exception(parseServerError(body, resp.code)))
        Result.success(Unit)
    } catch (e: Exception) { Result.failure(e) }
}

/**
 * Generic POST helper that returns the parsed reply object instead of Unit.
 */
suspend fun ApiClient.postPlantJson(endpoint: String, payload: JSONObject): Result<JSONObject> = withContext(Dispatchers.IO) {
    try {
        // Joins the endpoint to baseUrl with exactly one added slash; for example, api/x and
        // /api/x both become baseUrl/api/x.
        val url = if (endpoint.startsWith("/")) "$baseUrl$endpoint" else "$baseUrl/$endpoint"
        val req = Request.Builder()
            .url(url)
            .post(payload.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()

        val resp = httpClient.newCall(req).execute()
        val body = resp.body?.string() ?: ""
        if (!resp.isSuccessful) return@withContext Result.failure(Exception(parseServerError(body, resp.code)))
        
        // A successful reply whose body is empty or not a JSON object still succeeds, with an
        // empty JSONObject.
        val result = try {
            JSONObject(body)
        } catch (_: Exception) {
            JSONObject()
        }
        Result.success(result)
    } catch (e: Exception) { Result.failure(e) }
}

// ─── Control Room ───────────────────────────────────────────────────────
suspend fun ApiClient.getControlRoomSnapshot(): Result<ControlRoomSnapshotDto> = withContext(Dispatchers.IO) {
    // Builds one snapshot from reactors, open alarms and the device list of a single reply.
    try {
        val req = Request.Builder()
            .url(baseUrl + "/api/plant-ops/control-room")
            .get()
            .build()

        val resp = httpClient.newCall(req).execute()
        val body = resp.body?.string() ?: ""
        if (!resp.isSuccessful) return@withContext Result.failure(Exception(parseServerError(body, resp.code)))

        val root = JSONObject(body)
        val reactorsArr = root.optJSONArray("reactors") ?: JSONArray()
        val reactors = (0 until reactorsArr.length()).map { i ->
            val r = reactorsArr.getJSONObject(i)
            // Both nested objects may be absent; the fields below then fall back to null, false or
            // empty.
            val active = r.optJSONObject("activeOrder")
            val reading = r.optJSONObject("latestReading")
            // activeOrderId, activeOrderNumber and currentStage are null only when activeOrder is
            // absent; if it exists but lacks a key, optString gives an empty string instead.
            ControlRoomReactorDto(
                assetId = r.optString("assetId"),
                name = r.optString("name"),
                code = r.optString("code"),
                siteId = r.optString("siteId"),
                status = r.optString("status", "running"),
                disabledMode = r.optString("disabledMode").takeIf { it.isNotEmpty() && it != "null" },
                reactorTempC = reading?.let { if (it.has("reactorTempC") && !it.isNull("reactorTempC")) it.optDouble("reactorTempC") else null },
                condenserTempC = reading?.let { if (it.has("condenserTempC") && !it.isNull("condenserTempC")) it.optDouble("condenserTempC") else null },
                pressure1Mpa = reading?.let { if (it.has("pressure1Mpa") && !it.isNull("pressure1Mpa")) it.optDouble("pressure1Mpa") else null },
                ampsL1 = reading?.let { if (it.has("ampsL1") && !it.isNull("ampsL1")) it.optDouble("ampsL1") else null },
                motorRunning = reading?.optBoolean("motorRunning", false) ?: false,
                activeOrderId = active?.optString("id"),
                activeOrderNumber = active?.optString("orderNumber"),
                currentStage = active?.optString("currentStage"),
                activeAlarmCount = r.optInt("activeAlarmCount", 0),
            )
        }
        // severity falls back to warning for each alarm.
        val alarmsArr = root.optJSONArray("openAlarms") ?: JSONArray()
        val alerts = (0 until alarmsArr.length()).map { i ->
            val a = alarmsArr.getJSONObject(i)
            ControlRoomAlertDto(
                id = a.optString("id"),
                ruleCode = a.optString("ruleCode"),
                severity = a.optString("severity", "warning"),
                title = a.optString("title"),
                message = a.optString("message"),
            )
        }
        val devicesArr = root.optJSONArray("devices") ?: JSONArray()
        // Only the length of the devices array is used here; each device's status is inspected in
        // the loop below.
        val devicesCount = devicesArr.length()
        var online = 0
        var offline = 0
        for (i in 0 until devicesCount) {
            val d = devicesArr.getJSONObject(i)
            // Only an exact online status counts as online; everything else, including a missing
            // status, counts as offline. For example, online, offline and idle give 1 and 2.
            if (d.optString("status", "offline") == "online") online++ else offline++
        }
        
        Result.success(
            ControlRoomSnapshotDto(
                reactors = reactors,
                openAlarms = alerts,
                onlineDevices = online,
                offlineDevices = offline
            )
        )
    } catch (e: Exception) { Result.failure(e) }
}

// ─── Plant Tanks ────────────────────────────────────────────────────────
suspend fun ApiClient.getPlantTanks(): Result<List<PlantTankDto>> = withContext(Dispatchers.IO) {
    // Returns the tank list from the tanks array with the same request and error handling as the
    // other read calls.
    try {
        val req = Request.Builder()
            .url(baseUrl + "/api/plant-ops/tanks")
            .get()
            .build()
        val resp = httpClient.newCall(req).execute()
        val body = resp.body?.string() ?: ""
        if (!resp.isSuccessful) return@withContext Result.failure(Exception(parseServerError(body, resp.code)))

        val arr = JSONObject(body).optJSONArray("tanks") ?: JSONArray()
        Result.success(
            (0 until arr.length()).map { i ->
                val t = arr.getJSONObject(i)
                // currentLevelCm alone checks isNull and can be null; the other numeric figures
                // fall back to 0.0.
                PlantTankDto(
                    id = t.optString("id"),
                    code = t.optString("code"),
                    name = t.optString("name"),
                    siteId = t.optString("siteId"),
                    itemId = t.optString("itemId"),
                    itemName = t.optString("itemName").takeIf { it.isNotEmpty() && it != "null" },
                    capacityLiters = t.optDouble("capacityLiters", 0.0),
                    currentLevelCm = if (t.has("currentLevelCm") && !t.isNull("currentLevelCm")) t.optDouble("currentLevelCm") else null,
                    currentLiters = t.optDouble("currentLiters", 0.0),
                    currentKg = t.optDouble("currentKg", 0.0),
                    fillPct = t.optDouble("fillPct", 0.0),
                )
            }
        )
    } catch (e: Exception) { Result.failure(e) }
}

// ─── Finished Pack Units ────────────────────────────────────────────────
suspend fun ApiClient.getFinishedPackUnits(): Result<List<FinishedPackUnitDto>> = withContext(Dispatchers.IO) {
    // Returns the finished pack units from the packs array with the same request and error
    // handling as the other read calls.
    try {
        val req = Request.Builder()
            .url(baseUrl + "/api/plant-ops/packs")
            .get()
            .build()
        val resp = httpClient.newCall(req).execute()
        val body = resp.body?.string() ?: ""
        if (!resp.isSuccessful) return@withContext Result.failure(Exception(parseServerError(body, resp.code)))

        val arr = JSONObject(body).optJSONArray("packs") ?: JSONArray()
        Result.success(
            (0 until arr.length()).map { i ->
                val p = arr.getJSONObject(i)
                // orderNumber, itemName and bayName use the empty-or-null filter; status falls
                // back to quarantine.
                FinishedPackUnitDto(
                    id = p.optString("id"),
                    qrCode = p.optString("qrCode"),
                    bagNumber = p.optInt("bagNumber", 0),
                    orderNumber = p.optString("orderNumber").takeIf { it.isNotEmpty() && it != "null" },
                    itemName = p.optString("itemName").takeIf { it.isNotEmpty() && it != "null" },
                    bayName = p.optString("bayName").takeIf { it.isNotEmpty() && it != "null" },
                    netKg = p.optInt("netKg", 0),
                    status = p.optString("status", "quarantine"),
                )
            }
        )
    } catch (e: Exception) { Result.failure(e) }
}
