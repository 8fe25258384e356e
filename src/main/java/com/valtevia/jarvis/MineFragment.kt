/*
 * Placeholder tab that only inflates its layout; MainActivity adds it to the container under the
 * tag mine.
 */
package com.valtevia.jarvis

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

/** 我的 Tab（占位）。 */
class MineFragment : Fragment() {
    override fun onCreateView(i: LayoutInflater, c: ViewGroup?, s: Bundle?): View =
        i.inflate(R.layout.fragment_mine, c, false)
}
