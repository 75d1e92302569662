/*
 * Picks one brand identity from the build's BRAND flag and derives company helpers from it. The
 * selection runs once, when the object is first used, and every other member reads `current`. A
 * null company id marks group mode. In that mode `defaultCompanyId` gives an empty string,
 * `isGroupMode` is true, and `companyIdOrGroup` and `defaultBranding` substitute "group".
 * `defaultBranding` copies the spec's Arabic full name into `name` and its English full name into
 * `nameEn`, alongside the contact, bio and footer fields.
 */
package pro.zaldetra.m1.config

import pro.zaldetra.m1.BuildConfig
import pro.zaldetra.m1.data.CompanyBranding

/**
 * Single-source brand configuration.
 *
 * The active brand is fixed at build time; the matching BrandSpec is
 * exposed through [current].
 */
object BrandConfig {

    /**
     * The match is exact and case-sensitive, so any other value falls to the group spec with a
     * null company id; "MOC" or an empty flag both end up in group mode. The chosen website also
     * limits which links MainActivity opens in the app. Its isAppUrl takes the host of this URL,
     * so for the group spec (host m.orion.example) only https links to that host or one of its
     * subdomains are routed through navigateToUrl.
     */
    val current: BrandSpec = when (BuildConfig.BRAND) {

        "renewable" -> BrandSpec(
            "renewable",
            "comp_5",
            "فيردانت",
            "فيردانت للصناعات",
            "Verdant Industries Co.",
            "بوابة تشغيل مصانع إعادة التدوير والوقود البديل • verdant.example",
            "verdant.example",
            "https://verdant.example",
            "+20 100 000 0001",
            "info@verdant.example",
            "مصنع A1:A2، القطاع الصناعي",
            "RNW",
            "فيردانت للصناعات • مستند نظامي معتمد",
        )

        "moc" -> BrandSpec(
            "moc",
            "comp_4",
            "أطلس للتجارة",
            "أطلس للتجارة العامة",
            "Atlas Trading Co.",
            "بوابة إدارة التوريدات العمومية والصناعية • atlas.example",
            "atlas.example",
            "https://atlas.example",
            "+20 100 000 0000",
            "info@atlas.example",
            "المنطقة الصناعية، مصر",
            "MOC",
            "شكراً لتعاملكم معنا • جميع المبالغ بالجنيه المصري",
        )

        "remake" -> BrandSpec(
            "remake",
            "comp_6",
            "Nimbus Works",
            "نيمبس ووركس",
            "Nimbus Works",
            "بوابة مصنع Nimbus للتدوير الميكانيكي للإطارات • nimbus.example",
            "nimbus.example",
            "https://nimbus.example",
            "+20 100 000 0000",
            "info@nimbus.example",
            "المنطقة الصناعية، مصر",
            "RMK",
            "Nimbus Works — مستند تشغيلي ومالي معتمد",
        )

        /** Fallback: group mode */
        else -> BrandSpec(
            "group",
            null,            // null = group mode
            "أوريون ERP للمجموعة",
            "منظومة مجموعة أوريون ERP",
            "Orion Group ERP Platform",
            "الإدارة الموحدة للشركات والمصانع والتوريدات • m.orion.example",
            "m.orion.example",
            "https://m.orion.example",
            "+20 100 000 0000",
            "info@orion.example",
            "القاهرة، مصر",
            "ERP",
            "منظومة مجموعة أوريون ERP • جميع المبالغ بالجنيه المصري",
        )
    }

    /** Default company id for forms/queries — empty for group mode */
    val defaultCompanyId: String get() = current.companyId.orEmpty()

    /** Convenience: true if this build is the multi-company aggregator */
    val isGroupMode: Boolean get() = current.companyId == null

    /** Company id of this build, or "group" in group mode */
    fun companyIdOrGroup(): String = current.companyId ?: "group"

    /** Build a CompanyBranding from the current brand defaults. */
    fun defaultBranding(): CompanyBranding = CompanyBranding(
        companyId       = current.companyId ?: "group",
        name            = current.fullNameAr,
        nameEn          = current.fullNameEn,
        phone           = current.phone,
        email           = current.email,
        website         = current.website,
        addressLine     = current.address,
        bio             = current.bio,
        printFooterNote = current.printFooterNote,
    )
}
