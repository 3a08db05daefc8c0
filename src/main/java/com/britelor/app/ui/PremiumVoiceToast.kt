/*
 * Click handler showing a short toast that marks premium voice notes for the next block.
 */
package com.britelor.app.ui

import android.content.Context
import android.widget.Toast

internal class PremiumVoiceToast(
    private val context: Context
) : Function0<Unit> {

    override fun invoke() {
        Toast.makeText(context, "Nota de voz premium: proximo bloque", Toast.LENGTH_SHORT).show()
    }
}
