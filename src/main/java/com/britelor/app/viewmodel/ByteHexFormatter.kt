/*
 * Formats a byte as two lowercase hex digits: 10 gives "0a", -1 gives "ff".
 */
package com.britelor.app.viewmodel

internal object ByteHexFormatter : (Byte) -> CharSequence {
    override fun invoke(b: Byte) = "%02x".format(b)
}
