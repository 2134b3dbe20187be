/*
 * Holds one legend row: its fill color and label text.
 */
package org.lanrolin.sgisa.legend

class LegendItem(var LegendColor: Int, var LegendLabel: String)
