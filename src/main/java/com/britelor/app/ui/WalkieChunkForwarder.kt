/*
 * Function1 over ByteArray that passes each chunk unchanged to onSendWalkieChunk and returns its
 * result.
 */
package com.britelor.app.ui

internal class WalkieChunkForwarder(
    private val onSendWalkieChunk: Function1<ByteArray, kotlin.Unit>
) : Function1<ByteArray, kotlin.Unit> {
  public override operator fun invoke(chunk: ByteArray): Unit =
      onSendWalkieChunk.invoke(chunk)
}
