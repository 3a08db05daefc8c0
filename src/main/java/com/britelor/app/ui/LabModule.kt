/*
 * Lays out the lab screen in three scrolling sections. The first has the test buttons, the
 * send-queue count and a flush button. The second has the background diagnostics switch with the
 * last background sync times and error. The third has the last lab report with a clear button. All
 * data comes from AppUiState and each action is a callback, except two actions built here: one
 * from the toggle callback, one from the context with the refresh callback.
 */
package com.britelor.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.britelor.app.model.AppUiState

/** The diagnostics lab: tests, queue flush, background diagnostics and sync, and the last report. */
@Composable
internal fun LabModule(
    context: Context,
    state: AppUiState,
    onOpenModule: (String) -> Unit,
    onRunLabQuickTest: () -> Unit,
    onRunLabFullAudit: () -> Unit,
    onRunLab2EndToEnd: () -> Unit,
    onRunLabWalkieTest: () -> Unit,
    onForceFlush: () -> Unit,
    onRefreshBackgroundSyncStatus: () -> Unit,
    onClearLabReport: () -> Unit,
    labBackgroundDiagnostics: Boolean,
    onLabBackgroundDiagnosticsChange: (Boolean) -> Unit,
) {
    // Runs once when the screen enters composition, not on recompositions, so the sync times are
    // fresh on each visit.
    LaunchedEffect(Unit) { onRefreshBackgroundSyncStatus() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ModuleHeader("Lab", "Volver a inicio") { onOpenModule("home") }
        // The badge reads "..." while state.loading is true and "OK" otherwise.
        SectionHeader("Pruebas", "Comprueban sesion, chat, E2EE, walkie y sync", if (state.loading) "..." else "OK")
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The first three test buttons are disabled while loading; the walkie test and flush
            // buttons stay enabled.
            Button(onClick = onRunLabQuickTest, enabled = !state.loading) { Text("Prueba rapida") }
            Button(onClick = onRunLabFullAudit, enabled = !state.loading) { Text("Auditoria completa") }
        }
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onRunLab2EndToEnd, enabled = !state.loading) { Text("Lab 2 extremo a extremo") }
            OutlinedButton(onClick = onRunLabWalkieTest) { Text("Prueba walkie") }
        }
        MutedText("Mensajes en cola: ${state.pendingQueueCount}")
        OutlinedButton(onClick = onForceFlush, modifier = Modifier.padding(horizontal = 16.dp)) { Text("Forzar envio de cola") }

        SectionHeader("Segundo plano", "Diagnostico y sincronizacion periodica", if (labBackgroundDiagnostics) "ON" else "OFF")
        Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Diagnostico en segundo plano: " + if (labBackgroundDiagnostics) "activo" else "inactivo",
                color = FidelyInk, modifier = Modifier.weight(1f),
            )
            // The action is built from the change callback and the flag as it is in this
            // composition.
            TextButton(onClick = ToggleLabBackgroundDiagnosticsAction(onLabBackgroundDiagnosticsChange, labBackgroundDiagnostics)) {
                LabDiagnosticsToggleLabel(labBackgroundDiagnostics)
            }
        }
        // Each time is formatted by formatMillis in the device time zone; a null time reads
        // "nunca".
        MutedText("Ultima sincronizacion: " + (state.bgSyncLastRunAtMs?.let(::formatMillis) ?: "nunca"))
        MutedText("Ultimo exito: " + (state.bgSyncLastSuccessAtMs?.let(::formatMillis) ?: "nunca"))
        // The error line appears only when bgSyncLastError is not null.
        state.bgSyncLastError?.let { Text("Ultimo error: $it", color = FidelyRedDark, modifier = Modifier.padding(horizontal = 16.dp)) }
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = onRefreshBackgroundSyncStatus) { Text("Actualizar estado de sync") }
            Button(onClick = RunBackgroundSyncAction(context, onRefreshBackgroundSyncStatus)) { Text("Sincronizar ahora") }
        }

        // The badge shows "1" when a report exists, since at most one report is held.
        SectionHeader("Reporte", "Resultado de la ultima prueba", if (state.labReport == null) "-" else "1")
        // Copied into a local so the null check below smart-casts it to String for the Text.
        val report = state.labReport
        if (report == null) {
            MutedText("Sin reporte todavia.")
        } else {
            // Modifier order matters here. The first padding is an outer margin, the background
            // fills what remains, and the last padding insets the monospace text inside that
            // rounded box.
            Text(
                report, color = FidelyInk, fontFamily = FontFamily.Monospace, fontSize = 11.sp,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
                    .background(FidelySurfaceAlt, RoundedCornerShape(12.dp)).padding(10.dp),
            )
            TextButton(onClick = onClearLabReport, modifier = Modifier.padding(horizontal = 8.dp)) { Text("Limpiar reporte") }
        }
    }
}
