/*
 * Groups a title view, description view and check button into one value.
 */
package org.lanrolin.sgisa

import android.widget.Button
import android.widget.TextView

data class ViewHolder(
    val titleView: TextView,
    val descriptionView: TextView,
    val checkButton: Button
)
