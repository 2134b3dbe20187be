package org.lanrolin.sgisa

/**
 * One row of InputActivity's list: the column title and its value, which MyArrayAdapter edits.
 */
class ListItem(val title: String, var description: String)
