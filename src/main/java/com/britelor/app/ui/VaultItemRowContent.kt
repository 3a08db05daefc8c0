/*
 * Draws one vault entry as a horizontal row: an optional thumbnail from resolveThumb, the item's
 * name and byte size, then three text buttons. The rename action receives renameTarget and
 * renameValue, the same states that VaultRenameValueChange, VaultRenameConfirm and
 * VaultRenameCancel work on. Delete and export hand the item to the supplied callbacks. Each click
 * handler is a callable object held in remember.
 */
package com.britelor.app.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.britelor.app.vault.VaultManager

// Row with an item's optional thumbnail, name and size, plus rename, delete and export actions.
internal class VaultItemRowContent(
    private val resolveThumb: (String) -> Bitmap?,
    private val item: VaultManager.VaultItem,
    private val onDelete: (String) -> Unit,
    private val onExport: (String) -> Unit,
    private val renameTarget: MutableState<String?>,
    private val renameValue: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // resolveThumb runs on every recomposition. A null result skips both the image and its
            // spacer, so the text column starts at the row edge.
            val bitmap = resolveThumb(item.name)
            bitmap?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = "Thumb",
                    modifier = Modifier.size(42.dp).clip(RoundedCornerShape(10.dp))
                )
                Spacer(Modifier.width(8.dp))
            }
            // weight(1f) gives the text column all the width that the thumbnail and buttons leave,
            // which pushes the three buttons to the end of the row.
            Column(Modifier.weight(1f)) {
                Text(item.name, color = FidelyInk, fontWeight = FontWeight.Bold)
                Text("${item.size} bytes", color = FidelyMuted, fontSize = 11.sp)
            }
            // This is rebuilt only when item changes, so it keeps the state holders it captured
            // when it was first built for that item.
            val onRenameClick = remember(item) {
                RenameVaultItemAction(item, renameTarget, renameValue)
            }
            TextButton(onClick = onRenameClick) { Text("Nome") }
            // Keyed on the callback as well as the item, so a new onDelete lambda from the caller
            // replaces the remembered action.
            val onDeleteClick = remember(onDelete, item) {
                DeleteVaultItemAction(onDelete, item)
            }
            TextButton(onClick = onDeleteClick) { Text("Delete") }
            val onExportClick = remember(onExport, item) {
                ExportVaultItemAction(onExport, item)
            }
            TextButton(onClick = onExportClick) { Text("Export") }
        }
    }
}
