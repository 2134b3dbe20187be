package org.lanrolin.sgisa.dataStructure

/**
 * One column of a DBF table. title and dbfType are lateinit, so reading them before assignment
 * throws.
 */
class DBFDescription {
    lateinit var title: String
    @JvmField var Width: Int = 0
    @JvmField var Decimal: Int = 0
    lateinit var dbfType: DBFType
}
