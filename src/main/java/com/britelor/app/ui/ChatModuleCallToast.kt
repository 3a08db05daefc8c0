/*
 * Click handler whose only effect is a short toast with a fixed Spanish message about secure
 * calls.
 */
package com.britelor.app.ui

import android.content.Context
import android.widget.Toast

internal class ChatModuleCallToast(
    private val context: Context,
) : () -> Unit {
    override fun invoke(): Unit = kotlin.run {
        Toast.makeText(context, "Llamadas seguras: proximo bloque", Toast.LENGTH_SHORT).show()
    }
}
