// Stand-in for Google Play services' Task API (play-services-tasks, not served here): the members
// the push code calls on the tasks that the Firebase stand-in hands back, completed at once.
package com.google.android.gms.tasks

fun interface OnCompleteListener<T> {
  fun onComplete(task: Task<T>)
}

abstract class Task<T> {
  abstract val isSuccessful: Boolean
  abstract val result: T?
  abstract val exception: Exception?
  abstract fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T>
}

/** A task that is already done: a result, or the exception that failed it. */
internal class DoneTask<T>(override val result: T?, override val exception: Exception? = null) : Task<T>() {
  override val isSuccessful get() = exception == null

  override fun addOnCompleteListener(listener: OnCompleteListener<T>): Task<T> {
    listener.onComplete(this)
    return this
  }
}

object Tasks {
  fun <T> forResult(result: T): Task<T> = DoneTask(result)

  fun <T> forException(e: Exception): Task<T> = DoneTask(null, e)
}
