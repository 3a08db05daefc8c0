/*
 * Renders the card shown once an invitation exists: the code in large monospace text, an optional
 * QR image built from its payload, and buttons to copy or share the code, copy the payload, and
 * close. Data flows one way from invite into the texts and click handlers. The only state held
 * here is the remembered QR bitmap, keyed on the payload. Closing is handed back to the caller
 * through onClearInvitation, so clearing the invitation is the caller's job.
 */
package com.britelor.app.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.britelor.app.model.InvitationResponse

@Composable
internal fun PairingCardContent(
    invite: InvitationResponse,
    context: Context,
    onClearInvitation: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Codigo listo", color = FidelyRed, fontWeight = FontWeight.Bold, fontSize = 13.sp)
        Text(invite.code, color = FidelyInk, fontSize = 30.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
        // Only a null payload skips the QR block; a blank payload is still passed to
        // generateQrBitmap.
        invite.qrPayload?.let { payload ->
            val bitmap = remember(payload) { generateQrBitmap(payload, 480) }
            // When generation returns null, the card just shows no image.
            bitmap?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = "QR de invitacion",
                    modifier = Modifier
                        .size(180.dp)
                        .align(Alignment.CenterHorizontally)
                        .clip(RoundedCornerShape(16.dp))
                        .border(BorderStroke(1.dp, Color(0xFFFFCDD6)), RoundedCornerShape(16.dp)),
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Both buttons use weight(1f), so they split the row width evenly.
            OutlinedButton(
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(14.dp),
                onClick = { copyText(context, "Codigo Fideliy", invite.code) },
            ) {
                Text("Copiar")
            }
            OutlinedButton(
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(14.dp),
                onClick = { shareText(context, "Codigo Fideliy: ${invite.code}\n${invite.qrPayload ?: ""}") },
            ) {
                Text("Compartir")
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Copiar QR appears only for a non-blank payload; when it is hidden, Cerrar is the
            // only weighted child and takes the full row width.
            if (!invite.qrPayload.isNullOrBlank()) {
                OutlinedButton(
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(14.dp),
                    onClick = { copyText(context, "QR Fideliy", invite.qrPayload.orEmpty()) },
                ) {
                    Text("Copiar QR")
                }
            }
            TextButton(
                modifier = Modifier.weight(1f),
                onClick = onClearInvitation,
            ) {
                Text("Cerrar")
            }
        }
    }
}
