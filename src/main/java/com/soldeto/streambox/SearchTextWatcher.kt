package com.soldeto.streambox

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class SearchTextWatcher(
    private val debounce: Ref.ObjectRef<Runnable?>,
    private val activity: MainActivity,
    private val input: EditText,
    private val sequence: Ref.IntRef,
    private val rv: RecyclerView,
    private val status: TextView
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // Debounce: drop the pending search and schedule a new one.
        debounce.element?.let(activity.sliderHandler::removeCallbacks)
        // Stored so the next keystroke can cancel this search before it runs.
        debounce.element = Runnable { MainActivity.showSearchNow(input, sequence, rv, activity, status) }
        // Each keystroke restarts the 220 ms wait. Typing "abc" quickly runs one search, 220 ms
        // after the "c".
        activity.sliderHandler.postDelayed(debounce.element!!, 220)
    }
    override fun afterTextChanged(s: Editable?) {}
}
