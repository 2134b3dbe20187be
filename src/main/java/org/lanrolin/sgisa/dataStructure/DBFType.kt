/*
 * Lists the four kinds of value a DBF column can hold.
 */
package org.lanrolin.sgisa.dataStructure

enum class DBFType {STRING, INTEGER, FLOAT, DATE}
