package com.soldeto.streambox

import android.app.Activity
import android.widget.Toast

/**
 * Executa o trabalho em thread de fundo e devolve o resultado na thread de UI,
 * ignorando-o se a Activity já estiver encerrando.
 */
object Async {
    /** The form with the success block as a trailing lambda. */
    fun <T> run(activity: Activity, task: () -> T, success: (T) -> Unit) = run(activity, task, success, { Toast.makeText(activity, it.message ?: "Erro inesperado.", Toast.LENGTH_LONG).show() })

    fun <T> run(
        activity: Activity,
        task: () -> T,
        success: (T) -> Unit,
        error: (Throwable) -> Unit = { Toast.makeText(activity, it.message ?: "Erro inesperado.", Toast.LENGTH_LONG).show() },
    ) {
        Thread {
            try {
                val result = task()
                // The result is dropped if the activity began finishing while the task ran.
                activity.runOnUiThread { if (!activity.isFinishing) success(result) }
            } catch (t: Throwable) {
                activity.runOnUiThread { if (!activity.isFinishing) error(t) }
            }
        }.start()
    }
}
