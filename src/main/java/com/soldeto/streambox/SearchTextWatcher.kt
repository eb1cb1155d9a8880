/*
 * Runs the search only once typing pauses, always on the activity's sliderHandler, and hands the
 * shared sequence counter and result views to MainActivity.showSearchNow unchanged.
 */
package com.soldeto.streambox

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.atomic.AtomicInteger

class SearchTextWatcher(
    private val activity: MainActivity,
    private val input: EditText,
    private val sequence: AtomicInteger,
    private val rv: RecyclerView,
    private val status: TextView
) : TextWatcher {
    /**
     * Holds the last scheduled search so the next keystroke can cancel it.
     */
    private var debounce: Runnable? = null
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Debounce: drop the pending search and schedule a new one.
        debounce?.let(activity.sliderHandler::removeCallbacks)
        // Typing three characters 100 ms apart cancels the first two runnables. Only the last one
        // runs, 220 ms after the final keystroke.
        debounce = Runnable { MainActivity.showSearchNow(input, sequence, rv, activity, status) }.also {
            activity.sliderHandler.postDelayed(it, 220)
        }
    }
    override fun afterTextChanged(s: Editable?) {}
}
