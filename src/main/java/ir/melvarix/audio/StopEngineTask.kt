/*
 * Runnable that stops the module's engine using the given context.
 */
package ir.melvarix.audio

import android.content.Context

internal class StopEngineTask(
  private val module: NecroAudioModule,
  private val ctx: Context
) : Runnable {
  override fun run() {
    module.stopEngineNow(ctx)
  }
}
