/*
 * Builds the scrolling body of the company-information sheet: a title row with a close button, a
 * tinted card holding the company's names and tagline, and a column of contact rows. Each of the
 * phone, email and address rows appears only when its CompanyBranding field is non-blank, while
 * the user-guide row always appears and shows the BrandConfig website. The row buttons start other
 * apps through Intents on the passed Context, each inside runCatching so a failed start, such as
 * ActivityNotFoundException, is dropped instead of crashing. Closing is left to the caller's
 * onDismiss.
 */
package pro.zaldetra.m1.ui.sheets

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pro.zaldetra.m1.config.BrandConfig
import pro.zaldetra.m1.data.CompanyBranding

/**
 * المحتوى الداخلي لورقة «معلومات الشركة».
 */
@Composable
fun ColumnScope.CompanyInfoSheetContent(
    onDismiss: () -> Unit,
    company: CompanyBranding,
    context: Context,
) {
        // Padding is applied before verticalScroll, so the 24dp side insets frame the scrolling
        // viewport instead of scrolling away with the content.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 8.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // SpaceBetween puts the title at the start and the close button at the far end of the
            // full-width row.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "بيانات الهوية والتواصل الرسمية",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )
                IconButton(onClick = onDismiss) { CompanyInfoSheetCloseIcon() }
            }
            Spacer(Modifier.height(16.dp))
            // The card background is primaryContainer at 50% alpha, so the sheet surface shows
            // through it.
            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(20.dp),
                colors = CardDefaults.cardColors(
                    containerColor = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f)
                ),
            ) {
                CompanyInfoSheetCardContent(company)
            }
            Spacer(Modifier.height(20.dp))
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // تفعيل الأكشنز بناءً على البيانات المتاحة
                if (!company.phone.isNullOrBlank()) {
                    // ACTION_DIAL only opens the dialer with the number filled in and does not
                    // place the call, so no call permission is needed. The phone text goes into
                    // the tel: URI exactly as stored.
                    ContactRow(
                        Icons.Default.Phone,
                        "رقم الهاتف والخط الساخن",
                        company.phone,
                        "اتصال",
                    ) { runCatching { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${company.phone}"))) } }
                }
                if (!company.email.isNullOrBlank()) {
                    // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle
                    // email addresses.
                    ContactRow(
                        Icons.Default.Email,
                        "البريد الإلكتروني المعتمد",
                        company.email,
                        "مراسلة",
                    ) { runCatching { context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${company.email}"))) } }
                }
                // Passing null as the action label makes ContactRow draw no button, so the empty
                // click lambda is never reachable.
                if (!company.addressLine.isNullOrBlank()) {
                    // العنوان للعرض فقط دون إجراء
                    ContactRow(
                        Icons.Default.LocationOn,
                        "المقر الرئيسي والمخازن",
                        company.addressLine,
                        null,
                    ) { }
                }
                // Unlike the rows above, this one has no blank check, so it always renders
                // whatever BrandConfig.current.website holds, and a failed launch is silently
                // ignored.
                ContactRow(
                    Icons.AutoMirrored.Filled.MenuBook,
                    "دليل المستخدم والدورة المستندية (13 مرحلة)",
                    BrandConfig.current.website,
                    "فتح الدليل",
                ) { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(BrandConfig.current.website))) } }
            }
            // Trailing space keeps the last row clear of the sheet's bottom edge when scrolled to
            // the end.
            Spacer(Modifier.height(28.dp))
        }
    }

/**
 * The content description gives screen readers a label, because the button has no visible text.
 */
@Composable
private fun CompanyInfoSheetCloseIcon() = Icon(Icons.Default.Close, contentDescription = "إغلاق")

/** The company's names and tagline, as the server's branding gives them. */
@Composable
private fun ColumnScope.CompanyInfoSheetCardContent(company: CompanyBranding) {
    // Only the main name is always shown; the English name and the bio are each skipped when null
    // or blank.
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(company.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        if (!company.nameEn.isNullOrBlank()) Text(company.nameEn, style = MaterialTheme.typography.bodyMedium)
        if (!company.bio.isNullOrBlank()) Text(company.bio, style = MaterialTheme.typography.bodySmall)
    }
}

/** One contact line; the action button shows only when there is an action label. */
@Composable
private fun ContactRow(icon: ImageVector, label: String, value: String, actionLabel: String?, onClick: () -> Unit) {
    // Vertical centring lines the icon and any button up with the two-line text block between
    // them.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all width left over after the icon and button, so long
        // values wrap instead of pushing the button off the row.
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.labelMedium)
            Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
        }
        // The button receives onClick only when it is drawn, so a row without a label cannot be
        // clicked.
        if (actionLabel != null) TextButton(onClick = onClick) { Text(actionLabel) }
    }
}
