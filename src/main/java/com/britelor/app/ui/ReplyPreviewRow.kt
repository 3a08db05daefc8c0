/*
 * Shows the quote being replied to, prefixed with "Respondiendo:", beside a Cancelar button. That
 * button's ClearReplyPreview handler passes null to onSetReplyPreview, which drops the reply state
 * the row was built from.
 */
package com.britelor.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal class ReplyPreviewRow(
    private val quote: String,
    private val onSetReplyPreview: (String?) -> Unit
) {

    @Composable
    operator fun invoke() {
        // The text has weight 1f, so it takes whatever width the button leaves. It is capped at
        // two lines with an ellipsis, so a long quote cannot push Cancelar off the row.
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
            content = {

                    Text(
                        text = "Respondiendo: $quote",
                        modifier = Modifier.weight(1f),
                        color = FidelyMuted,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )

                    TextButton(
                        onClick = ClearReplyPreview(onSetReplyPreview),
                        content = { Text("Cancelar") }
                    )

            }
        )
    }
}
