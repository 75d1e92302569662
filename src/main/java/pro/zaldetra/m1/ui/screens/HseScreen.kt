/*
 * Renders the HSE screen: a header with a refresh action, an optional error line, and then a
 * spinner, an empty message or one card per event, plus a floating button that opens a creation
 * dialog. Events and errors arrive through AppUiState and user actions leave through the two
 * callbacks. The screen keeps only the dialog flag and the form fields in remembered state. The
 * dialog passes those field holders to item builders and to SubmitButton, whose output is mapped
 * into the nine-argument onSubmitEvent call. HseEventCard draws each HseEventDto, choosing a
 * colour and label from its severity and handing the reading box to ReadingParamContent.
 */
package pro.zaldetra.m1.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.HealthAndSafety
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import pro.zaldetra.m1.data.HseEventDto
import pro.zaldetra.m1.ui.AppUiState
import pro.zaldetra.m1.ui.theme.Amber500
import pro.zaldetra.m1.ui.theme.Emerald600

/**
 * onSubmitEvent is called with site, kind, title, severity, description, reading parameter, value,
 * limit and actions, in that order; onRefresh goes straight to the header button.
 */
@Composable
fun HseScreen(
    state: AppUiState,
    onSubmitEvent: (String, String, String, String, String, String, Double?, Double?, String) -> Unit,
    onRefresh: () -> Unit,
) {
    // The form state is remembered here rather than inside the dialog, so typed values survive
    // Cancel or dismiss and reappear on reopen. Only a submit clears title and description.
    val showCreateDialogState = remember { mutableStateOf(false) }
    // The FAB and dismiss handlers read and write the flag through this delegate, while the state
    // object itself is kept separately so SubmitButton receives the holder rather than a plain
    // Boolean snapshot.
    var showCreateDialog by showCreateDialogState
    // Form fields
    val titleInput = remember { mutableStateOf("") }
    // Kind and severity start as inspection and low. Severity is later matched case-insensitively
    // against critical, high and medium when cards are drawn.
    val kindInput = remember { mutableStateOf("inspection") }
    val severityInput = remember { mutableStateOf("low") }
    val descInput = remember { mutableStateOf("") }
    val readingParamInput = remember { mutableStateOf("") }
    val readingValueInput = remember { mutableStateOf("") }
    val actionsInput = remember { mutableStateOf("") }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Header
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier =
                            Modifier
                                .size(40.dp)
                                .clip(RoundedCornerShape(10.dp))
                                .background(Emerald600.copy(alpha = 0.2f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(Icons.Default.HealthAndSafety, null, tint = Emerald600)
                    }
                    Spacer(Modifier.width(10.dp))
                    Column {
                        Text("السلامة والصحة المهنية والبيئة (HSE)", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Text("سجل الوقائع والقراءات البيئية الدورية للمصنع", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    }
                }
                IconButton(onClick = onRefresh) { RefreshIcon() }
            }

            // The error appears above the content, not in place of it, so a failed refresh still
            // leaves the previously loaded events visible.
            state.hseError?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 16.dp)) }

            // The spinner replaces the list only while nothing has been loaded yet. During a
            // refresh with events already present, the old list stays on screen.
            if (state.isLoadingHse && state.hseEvents.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                // The 80dp bottom padding adds empty space after the last card, so it can scroll
                // up out of the floating button's corner.
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(
                        top = 8.dp,
                        bottom = 80.dp,
                    ),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // This branch runs only when the list is empty and no load is in progress, so
                    // the empty message never shows alongside the spinner.
                    if (state.hseEvents.isEmpty()) {
                        item { EmptyHseText() }
                    } else {
                        // Event ids act as stable item keys. They must be unique within the list,
                        // because Compose lazy layouts reject duplicate keys.
                        items(state.hseEvents, key = { it.id }) { event ->
                            HseEventCard(event)
                        }
                    }
                }
            }
        }

        // Add FAB
        FloatingActionButton(
            onClick = { showCreateDialog = true },
            modifier =
                Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 20.dp, bottom = 72.dp),
            containerColor = Emerald600,
        ) {
            AddIcon()
        }

        // Create Dialog
        if (showCreateDialog) {
            // Tapping outside or pressing back only hides the dialog, the same as Cancel. In the
            // confirm slot, a null description, parameter or actions from SubmitButton becomes an
            // empty string, and the reading value passes through as a nullable Double. The result
            // of SubmitButton is invoked at once with ().
            AlertDialog(
                onDismissRequest = { showCreateDialog = false },
                // Sized by the dialog itself (280–560dp): a platform default-width window never settles around a text field.
                properties = DialogProperties(usePlatformDefaultWidth = false),
                title = { CreateEventTitle() },
                text = {
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Each item receives the state holder itself, not its current value, so it
                        // can both read and replace the field's contents.
                        item { with(TitleFieldItem(titleInput)) { invoke() } }
                        item { with(KindFieldItem(kindInput)) { invoke() } }
                        item { with(SeverityFieldItem(severityInput)) { invoke() } }
                        item { with(DescriptionFieldItem(descInput)) { invoke() } }
                        item { ReadingFieldsItem(readingParamInput, readingValueInput) }
                        item { ActionsFieldItem(actionsInput) }
                    }
                },
                confirmButton = {
                    // The button's eighth slot (a unit) has no place in the event; the limit goes as null.
                    SubmitButton(
                        { site, kind, title, severity, desc, param, value, _, actions ->
                            onSubmitEvent(site, kind, title, severity, desc.orEmpty(), param.orEmpty(), value, null, actions.orEmpty())
                        },
                        readingValueInput, kindInput, titleInput, severityInput, descInput, readingParamInput, actionsInput, showCreateDialogState,
                    )()
                },
                dismissButton = {
                    TextButton(onClick = { showCreateDialog = false }) { CancelText() }
                },
            )
        }
    }
}

/**
 * Each event gets a title and severity badge on one row, then an optional description, reading box
 * and actions line. Each of these appears only when its data is present, with a spacer before it.
 */
@Composable
private fun HseEventCard(event: HseEventDto) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(event.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // Severity is lowercased first, so High and HIGH both match. Critical and high
                // share the error colour and medium is amber. Any other value, including low or an
                // unknown string, falls through to green.
                val sevColor =
                    when (event.severity.lowercase()) {
                        "critical" -> MaterialTheme.colorScheme.error
                        "high" -> MaterialTheme.colorScheme.error
                        "medium" -> Amber500
                        else -> Emerald600
                    }
                // This uses the same case-insensitive match as the colour, so every label agrees
                // with its tint. For example, Medium gives the medium label drawn in amber.
                val sevLabel =
                    when (event.severity.lowercase()) {
                        "critical" -> "حرج"
                        "high" -> "عالي الخطورة"
                        "medium" -> "متوسط"
                        else -> "طبيعي / منخفض"
                    }
                // The badge background is the severity colour at 15% alpha, behind text in the
                // full colour.
                Surface(shape = RoundedCornerShape(6.dp), color = sevColor.copy(alpha = 0.15f)) {
                    SeverityLabel(sevLabel, sevColor)
                }
            }

            // A blank description, such as only spaces, counts as absent. The null check also
            // smart-casts description, so Text receives a non-null String.
            if (!event.description.isNullOrBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    event.description,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The reading box needs both a parameter and a value. A limit with no reading, or a
            // value with no parameter name, shows nothing.
            if (event.readingParam != null && event.readingValue != null) {
                Spacer(Modifier.height(8.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
                ) {
                    ReadingParamContent(event)
                }
            }

            // Actions follow the same blank-means-absent rule and are shown after a fixed prefix
            // label.
            if (!event.actions.isNullOrBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "الإجراءات المتخذة: ${event.actions}",
                    color = Emerald600,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

@Composable
private fun RefreshIcon() = Icon(Icons.Default.Refresh, contentDescription = "تحديث")

@Composable
private fun AddIcon() = Icon(Icons.Default.Add, contentDescription = "واقعة جديدة")

@Composable
private fun EmptyHseText() = Text(
    "لا توجد وقائع مسجلة بعد",
    modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant,
)

@Composable
private fun CreateEventTitle() = Text("تسجيل واقعة أو قراءة HSE")

@Composable
private fun CancelText() = Text("إلغاء")

/**
 * The caller supplies the colour, so the label text and its badge background come from the same
 * severity.
 */
@Composable
private fun SeverityLabel(label: String, color: androidx.compose.ui.graphics.Color) = Text(
    label,
    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
    color = color,
    fontWeight = FontWeight.Bold,
    style = MaterialTheme.typography.labelSmall,
)

/** The reading against its limit; a reading over the limit is shown in the error colour. */
@Composable
private fun ReadingParamContent(event: HseEventDto) {
    // exceeds is a nullable flag used as given: null counts as within limits. No comparison of
    // value against limit happens here, so a value of 90 with limit 80 and exceeds null still
    // shows in the normal colour.
    val over = event.exceeds == true
    Column(modifier = Modifier.padding(8.dp)) {
        // The limit suffix is appended only when readingLimit is non-null. For example, parameter
        // noise with value 85.0 and a null limit yields just noise: 85.0.
        Text(
            "${event.readingParam}: ${event.readingValue}" + (event.readingLimit?.let { " (الحد $it)" } ?: ""),
            color = if (over) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall,
        )
        // The warning line appears under the reading only when the flag is true, matching the
        // error colour above.
        if (over) Text("تجاوز الحد المسموح", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
    }
}
