/*
 * Lays out four full-width text buttons for one message, labelled Copiar, Editar, Responder and
 * Ocultar, each taking its click handler from a messagePanel…Action factory. Every factory
 * receives msg and selectedMessage plus the context, callback or hidden-id state it needs. The
 * Editar button gets its handler from messagePanelForwardAction together with onDraftChange. Both
 * MutableState holders belong to the caller, so any write a factory makes is seen by the caller's
 * composition.
 */
package com.britelor.app.ui

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.britelor.app.model.MessageResponse

// Action buttons shown in the bottom sheet for the selected message.
internal class MessagePanelSheetContent(
    private val onDraftChange: (String) -> Unit,
    private val msg: MessageResponse,
    private val onSetReplyPreview: (String) -> Unit,
    private val context: Context,
    private val selectedMessage: MutableState<MessageResponse?>,
    private val hiddenMessageIds: MutableState<Set<String>>
) {

    /**
     * msg is fixed at construction and handlers are rebuilt from it on each recomposition, so a
     * different message needs a new instance.
     */
    @Composable
    operator fun invoke(sheetScope: ColumnScope) {
        // Start alignment with Top arrangement stacks the buttons from the top. fillMaxWidth makes
        // each button's whole row tappable, and the trailing 8dp spacer leaves a gap below the
        // last button.
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalAlignment = Alignment.Start,
            content = {

                    TextButton(
                        onClick = messagePanelCopyAction(context, msg, selectedMessage),
                        modifier = Modifier.fillMaxWidth(),
                        content = { Text("Copiar") }
                    )

                    TextButton(
                        onClick = messagePanelForwardAction(onDraftChange, msg, selectedMessage),
                        modifier = Modifier.fillMaxWidth(),
                        content = { Text("Editar") }
                    )

                    TextButton(
                        onClick = messagePanelReplyAction(onSetReplyPreview, msg, selectedMessage),
                        modifier = Modifier.fillMaxWidth(),
                        content = { Text("Responder") }
                    )

                    TextButton(
                        onClick = messagePanelHideAction(msg, hiddenMessageIds, selectedMessage),
                        modifier = Modifier.fillMaxWidth(),
                        content = { Text("Ocultar") }
                    )

                    Spacer(Modifier.height(8.dp))

            },
            verticalArrangement = Arrangement.Top
        )
    }
}
