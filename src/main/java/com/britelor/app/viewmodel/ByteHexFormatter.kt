package com.britelor.app.viewmodel

private object ByteHexFormatter : (Byte) -> CharSequence {
    /**
     * Negative bytes print unsigned: -1 gives "ff", 10 gives "0a".
     */
    override fun invoke(b: Byte) = "%02x".format(b)
}
