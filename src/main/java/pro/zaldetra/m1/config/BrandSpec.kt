package pro.zaldetra.m1.config

/** One brand's fixed identity, in the order BrandConfig lists it. */
data class BrandSpec(
    val key: String,
    val companyId: String?,
    val shortName: String,
    val fullNameAr: String,
    val fullNameEn: String,
    val bio: String,
    val domain: String,
    val website: String,
    val phone: String,
    val email: String,
    val address: String,
    val code: String,
    val printFooterNote: String,
)
