/*
 * Builds the contact-rename form: a bold title, a muted ID line for selectedPeerId, a single-line
 * alias field and two buttons in a row. The field shows aliasDraft.value and sends edits through
 * AliasDraftChange, so the caller owns the draft and sees it update as the user types. Both
 * buttons get the peer id, the update callback and showAliasSheet through separate action objects.
 * Content extends ColumnScope, so it can only be called inside a Column.
 */
package com.britelor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ChatModuleAliasSheetContent(
    private val selectedPeerId: String,
    private val aliasDraft: MutableState<String>,
    private val onUpdateContactAlias: (String, String) -> Unit,
    private val showAliasSheet: MutableState<Boolean>
) {
  @Composable
  public fun ColumnScope.Content() {
    Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(12.dp), modifier =
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
      Text(text = "Renombrar contacto", fontWeight = FontWeight.Bold, color = FidelyInk)
      // friendlyUserLabel gets null and an empty map here, so the shown label depends only on
      // selectedPeerId.
      Text(
          text = "ID: " + friendlyUserLabel(selectedPeerId, null, emptyMap()),
          color = FidelyMuted,
          fontSize = 12.sp,
      )
      OutlinedTextField(
          value = aliasDraft.value,
          onValueChange = AliasDraftChange(aliasDraft),
          label = {
            Text("Alias")
          },
          singleLine = true,
          modifier = Modifier.fillMaxWidth(),
      )
      Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp), modifier =
          Modifier.fillMaxWidth()) {
        // Clears the stored alias for this peer and closes the sheet
        OutlinedButton(onClick = ClearAliasAction(onUpdateContactAlias, selectedPeerId, showAliasSheet)) {
          Text("Quitar alias")
        }
        // Only the save action receives aliasDraft, so it is the one that can read the typed text.
        Button(onClick = SaveAliasAction(onUpdateContactAlias, selectedPeerId, aliasDraft, showAliasSheet)) {
          Text("Guardar")
        }
      }
      // Adds 20dp of empty space below the buttons, on top of the 8dp bottom padding.
      Spacer(modifier = Modifier.height(20.dp))
    }
  }
}
