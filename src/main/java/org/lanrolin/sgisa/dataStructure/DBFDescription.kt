package org.lanrolin.sgisa.dataStructure

/**
 * One column of a DBF table. Title and DbfType are lateinit, so reading them before assignment
 * throws.
 */
class DBFDescription {
    lateinit var Title: String
    @JvmField var Width: Int = 0
    @JvmField var Decimal: Int = 0
    lateinit var DbfType: DBFType
}
