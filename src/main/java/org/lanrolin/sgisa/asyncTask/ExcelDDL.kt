/*
 * Reads the drop-down lists of an Excel workbook. It opens the saved .xlsx as a zip and parses its
 * XML parts, then takes the list values from the POI workbook that is already loaded. readDDL runs
 * the steps in order: extractZip collects the raw XML, makeDicSheetName maps sheet part files to
 * sheet names, readDefinedNames turns named ranges into DdlSource items, and readDataValidations
 * turns each validation rule into a DdlTarget linked to a source. Sources then load their cell
 * values, and targets turn their areas into 0-based Rects kept in companion state shared by every
 * instance, which checkDDL searches by grid position on the current sheet.
 */
package org.lanrolin.sgisa.asyncTask

import android.graphics.Rect

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.xpath.XPathConstants
import javax.xml.xpath.XPathFactory

import kotlin.text.Charsets

import org.lanrolin.sgisa.fileIO.FileIO
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.DateUtil
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.w3c.dom.Document
import org.w3c.dom.Node
import org.w3c.dom.NodeList

class ExcelDDL {
    /**
     * Raw text of the calculation chain, workbook and workbook relationship parts, set by
     * extractZip; a part absent from the zip leaves its field uninitialized.
     */
    private lateinit var xmlCalcChain: String
    private lateinit var xmlWorkbook: String
    private lateinit var xmlWorkbookRels: String

    /**
     * Only clears the success flag; the shared lists keep whatever the last readDDL or setFailure
     * left in them.
     */
    constructor() {
        bReadDDL_Succeed = false
    }

    /**
     * The ranges come from the file at the download path while the values come from _workbook, so
     * both are read as the same workbook. Every failure path replaces the source and target lists
     * with empty ones, so checkDDL then finds nothing.
     */
    fun readDDL(_workbook: XSSFWorkbook?): Boolean {
        if (_workbook == null) return false
        bReadDDL_Succeed = false
        var strXLFile = FileIO.downloadDir.absolutePath + "/" + FileIO.XLFilename
        // extractZip fills these two lists together, so index i of one always belongs with index i
        // of the other.
        lstXmlSheet = ArrayList()
        lstXmlEntry = ArrayList()
        if (!extractZip(strXLFile)) {
            lstDDLSource = ArrayList()
            lstDDLTarget = ArrayList()
            return false
        }
        dicSheetName = HashMap()
        // Parse exceptions inside this step are not caught, so malformed workbook XML propagates
        // out of readDDL instead of returning false.
        if (!makeDicSheetName(xmlWorkbook, xmlWorkbookRels)) {
            lstDDLSource = ArrayList()
            lstDDLTarget = ArrayList()
            return false
        }
        // Reset here so that readDefinedNames and then readDataValidations both append to the same
        // list.
        lstDDLSource = ArrayList()
        lstDDLTarget = ArrayList()
        if (!readDefinedNames(xmlWorkbook)) {
            lstDDLSource = ArrayList()
            lstDDLTarget = ArrayList()
            return false
        }
        for (i in lstXmlSheet.indices) {
            val strEntry = lstXmlEntry[i]
            if (!readDataValidations(strEntry, lstXmlSheet[i])) {
                lstDDLSource = ArrayList()
                lstDDLTarget = ArrayList()
                return false
            }
        }
        // Runs after every sheet is read, so sources created from direct validation ranges also
        // get their values.
        for (ddl in lstDDLSource) {
            ddl.fixValue(_workbook)
        }

        // keep only targets that have a source
        val lstBuff: MutableList<DdlTarget> = ArrayList()
        // A target whose formula was neither a defined name nor a four-'$' range, such as an
        // inline comma list, has no source and is dropped.
        for (target in lstDDLTarget) {
            if (target.ddlSource == null) continue
            lstBuff.add(target)
        }
        lstDDLTarget = lstBuff
        for (target in lstDDLTarget) target.makeRect()
        bReadDDL_Succeed = true
        return true
    }

    /**
     * ZipInputStream only walks the entries, while the separate ZipFile supplies each entry's
     * contents. Names are lowercased before matching, and any exception returns false.
     */
    private fun extractZip(strZipPath: String): Boolean {
        try {
            val inputStream = ZipInputStream(FileInputStream(strZipPath))
            val zip = ZipFile(strZipPath)
            var entry: ZipEntry?
            while (inputStream.nextEntry.also { entry = it } != null) {
                val entryStream = zip.getInputStream(entry)
                var entryName = entry!!.name
                entryName = entryName.lowercase(Locale.getDefault())
                if (entryName.contains("xl/workbook.xml") && !entryName.contains("rels")) {
                    val bytes = ByteArray(entryStream.available())
                    entryStream.read(bytes)
                    xmlWorkbook = String(bytes, Charsets.UTF_8)
                } else if (entryName.contains("xl/worksheets/sheet") && entryName.contains("xml") && !entryName.contains(
                        "rels"
                    )
                ) {
                    // Sheet parts are read in 1024-char chunks until end of stream, using the
                    // reader's default charset.
                    val rd = InputStreamReader(entryStream)
                    val sb = StringBuilder()
                    val buff = CharArray(1024)
                    while (true) {
                        val len = rd.read(buff)
                        if (len < 0) break
                        sb.append(buff, 0, len)
                    }
                    var xmlSheet = sb.toString()
                    xmlSheet = xmlSheet.replace("\uFEFF", "") // remove byte order mark
                    // Cuts just after the first "worksheet>" (10 characters). When the root tag
                    // has attributes, that is the closing "</worksheet>", so anything after the
                    // root element is dropped.
                    xmlSheet =
                        xmlSheet.substring(0, xmlSheet.indexOf("worksheet>", 0, false) + 10)
                    lstXmlSheet.add(xmlSheet)
                    lstXmlEntry.add(entryName)
                } else if (entryName.contains("xl/calcchain.xml")) {
                    val bytes = ByteArray(entryStream.available())
                    entryStream.read(bytes)
                    xmlCalcChain = String(bytes, Charsets.UTF_8)
                } else if (entryName.contains("xl/_rels/workbook.xml.rels")) {
                    val bytes = ByteArray(entryStream.available())
                    entryStream.read(bytes)
                    xmlWorkbookRels = String(bytes, Charsets.UTF_8)
                }
                inputStream.closeEntry()
            }
            inputStream.close()
            // Closing the zip file closes the entry streams read above.
            zip.close()
        } catch (e: Exception) {
            return false
        }
        return true
    }

    /**
     * Keys dicSheetName by the last path segment of each sheet's relationship target. Example:
     * sheet "Data" with r:id "rId2" and relationship rId2 → "worksheets/sheet2.xml" gives
     * "sheet2.xml" → "Data". Returns false only when either document lacks its list element.
     */
    private fun makeDicSheetName(strWorkbookXML: String, strXmlRel: String): Boolean {
        var node: Node
        var xmlDoc =
            DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(ByteArrayInputStream(strWorkbookXML.toByteArray(Charsets.UTF_8)))
        val lstNodeSheetName = xmlDoc.findChildren("workbook/sheets", "sheet")
            ?: return false
        val hsKeyRefVal: MutableMap<String, String> = HashMap()
        for (i in lstNodeSheetName.indices) {
            node = lstNodeSheetName[i]
            // The default parser is not namespace aware, so the prefixed attribute is found under
            // the literal name "r:id"; a blank name or id is skipped.
            val sheetName = node.getAttributes().getNamedItem("name").nodeValue
            val refKey = node.getAttributes().getNamedItem("r:id").nodeValue
            if (sheetName.length > 0 && refKey.length > 0) hsKeyRefVal[refKey] = sheetName
        }
        xmlDoc =
            DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(ByteArrayInputStream(strXmlRel.toByteArray(Charsets.UTF_8)))
        val lstNodeRelation = xmlDoc.findChildren("Relationships", "Relationship")
            ?: return false
        val hmRefTarget: MutableMap<String, String> =
            HashMap()
        for (j in lstNodeRelation.indices) {
            val node2 = lstNodeRelation[j]
            val target = node2.getAttributes().getNamedItem("Target").nodeValue
            val refKey = node2.getAttributes().getNamedItem("Id").nodeValue
            if (target.length > 0 && refKey.length > 0) hmRefTarget[refKey] = target
        }
        // A sheet whose id has no relationship is left out of the map.
        for (refKey in hsKeyRefVal.keys) {
            val sheetName = hsKeyRefVal[refKey]
            if (hmRefTarget.keys.contains(refKey)) {
                val target = hmRefTarget[refKey]
                val ws = target!!.split("/").toTypedArray()
                val xmlRelation = ws[ws.size - 1]
                dicSheetName[xmlRelation] = sheetName!!
            }
        }
        return true
    }

    /**
     * Each definedName whose text looks like "Sheet!Area" becomes a source with that name;
     * "List!$A$1:$A$3" gives sheet "List" and area "$A$1:$A$3". A missing definedNames element is
     * not an error, and any exception returns false.
     */
    private fun readDefinedNames(xmlStr: String): Boolean {
        try {
            val builder =
                DocumentBuilderFactory.newInstance().newDocumentBuilder()
            val doc = builder.parse(ByteArrayInputStream(xmlStr.toByteArray()))
            val items0 = doc.findChildren("workbook/definedNames", "definedName") ?: return true
            var node0: Node
            var name: String
            for (k in items0.indices) {
                node0 = items0[k]
                name = node0.attributes.getNamedItem("name").nodeValue
                // Both filters are case-sensitive substring checks.
                if (name.contains("print_titles")) continue
                if (name.contains("filterdatadbase")) continue
                val value = node0.childNodes.item(0).nodeValue
                val item = DdlSource()
                item.name = name
                // Text under 9 characters, and sheet or area parts under 4 characters, give no
                // source.
                if (value.length < 9) continue
                // Text without "!" leaves a single part, so ws[1] throws and the catch turns the
                // whole read into false.
                val ws = value.split("!").dropLastWhile { it.isEmpty() }.toTypedArray()
                if (ws[0].length < 4) continue
                if (ws[1].length < 4) continue
                item.sheetName = ws[0]
                item.strValueArea = ws[1]
                lstDDLSource.add(item)
            }
        } catch (e: java.lang.Exception) {
            return false
        }
        return true
    }

    /**
     * Parses the XML twice: once for standard dataValidation rules and once for rules in the
     * extension list. Any exception in either pass returns false.
     */
    private fun readDataValidations(strEntry: String, xmlStr: String): Boolean {
        val sheet = File(strEntry)
        // The entry's file name, such as "sheet2.xml" from "xl/worksheets/sheet2.xml", is the key
        // that makeDicSheetName stored.
        val fileName = sheet.name
        // File has relation
        if (!dicSheetName.containsKey(fileName)) return false
        val sheetName = dicSheetName[fileName]!!
        // Sheet except from target
        if (!ExcelIN.lstXLSheetName.contains(sheetName)) return true
        // File has DDL
        try {
            var items0: List<Node?>?
            val builder =
                DocumentBuilderFactory.newInstance().newDocumentBuilder()
            var doc = builder.parse(ByteArrayInputStream(xmlStr.toByteArray()))
            // First pass. A missing dataValidations element only ends this block, so the extension
            // pass still runs.
            run {
                items0 = doc.findChildren("worksheet/dataValidations", "dataValidation")
                if (items0 == null) return@run
                var node0: org.w3c.dom.Node
                for (k in items0!!.indices) {
                    node0 = items0!![k]!!
                    // sqref may hold several space-separated ranges, which makeRect splits later.
                    val sqref = node0.attributes.getNamedItem("sqref").nodeValue
                    // A rule without a formula (an input message alone) gives no list.
                    val formula1 =
                        node0.childNodes.item(0)
                            ?.childNodes?.item(0)?.nodeValue ?: continue
                    val target =
                        DdlTarget()
                    target.targetSheet = sheetName
                    target.strTargetArea = sqref
                    target.ddlSource = findDdlFromName(lstDDLSource, formula1)
                    if (target.ddlSource == null) {
                        // A direct range has exactly four '$'. "$A$1:$A$9" splits into "", "A",
                        // "1:", "A", "9", five parts; a "Sheet2!" prefix simply joins the first
                        // part.
                        val ws = formula1.split("$").dropLastWhile { it.isEmpty() }.toTypedArray()
                        if (ws.size - 1 == 4 && formula1.contains(":")) {
                            val ddlSource =
                                DdlSource()
                            ddlSource.name = ""
                            // A range on another sheet comes as "Sheet!$A$1:$A$9".
                            val ws2 = formula1.split("!")
                            ddlSource.sheetName = if (ws2.size > 1) ws2[0] else sheetName
                            ddlSource.strValueArea = ws2.last()
                            lstDDLSource.add(ddlSource)
                            target.ddlSource = ddlSource
                        }
                    }
                    // The target is added even without a source; readDDL filters it out
                    // afterwards.
                    lstDDLTarget.add(target)
                }
            }
            run {
                // Second pass on the same text. When there is no extLst, return true leaves the
                // whole method.
                doc = builder.parse(ByteArrayInputStream(xmlStr.toByteArray()))
                items0 = doc.findChildren("worksheet/extLst", "ext")
                if (items0 == null) return true
                // Only the first ext element is read. Its first child holds the rule nodes, which
                // are picked by a lowercased name containing "datavalidation".
                val item = items0!![0]
                val items = item!!.childNodes.item(0).childNodes
                for (i in 0 until items.length) {
                    val node = items.item(i)
                    val nodeName = node.nodeName.lowercase(Locale.getDefault())
                    if (!nodeName.contains("datavalidation")) continue
                    // The formula text lies three levels below the rule node, and the range text
                    // is the first child of the rule's second child.
                    val formula1 =
                        node.childNodes.item(0).childNodes.item(0)
                            .childNodes.item(0)
                    val location =
                        node.childNodes.item(1).childNodes.item(0).nodeValue
                    val formulaVal = formula1.nodeValue
                    if (location.length <= 0) continue
                    if (formulaVal.length <= 0) continue
                    val ddlSource =
                        DdlSource()
                    ddlSource.name = ""
                    // The formula must have the form "Sheet!Area"; without "!", ws[1] throws and
                    // the method returns false.
                    val ws = formulaVal.split("!").dropLastWhile { it.isEmpty() }.toTypedArray()
                    ddlSource.sheetName = ws[0]
                    ddlSource.strValueArea = ws[1]
                    lstDDLSource.add(ddlSource)
                    val target =
                        DdlTarget()
                    target.targetSheet = sheetName
                    target.strTargetArea = location
                    target.ddlSource = ddlSource
                    lstDDLTarget.add(target)
                }
            }
        } catch (e: Exception) {
            return false
        }
        return true
    }

    /**
     * Evaluates the XPath from the document, then filters the children of only the first match by
     * name equal to or containing filterX. With the default non-namespace-aware parser, localName
     * is null, so nodeName, prefix included, is compared. Returns null when nothing matches or
     * evaluation fails; a match with no fitting children gives an empty list.
     */
    private fun Document.findChildren(filter0: String, filterX: String): List<org.w3c.dom.Node>? {
        return try {
            val xpath = XPathFactory.newInstance().newXPath()
            val expression = filter0
            val nodeList =
                xpath.evaluate(expression, this, XPathConstants.NODESET) as NodeList
            if (nodeList.length == 0) null else {
                val items0 = nodeList.item(0).childNodes
                val lst = ArrayList<org.w3c.dom.Node>()
                for (i in 0 until items0.length) {
                    val e = items0.item(i)
                    var nodeName = e.localName
                    if (nodeName.isNullOrEmpty()) nodeName = e.nodeName
                    if (nodeName == filterX || nodeName.contains(filterX)) lst.add(e)
                }
                lst
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Returns every node the XPath matches, in document order, or null when none match or
     * evaluation fails.
     */
    private fun Document.findChildren(filter0: String): MutableList<org.w3c.dom.Node?>? {
        return try {
            val xpath = XPathFactory.newInstance().newXPath()
            val expression = filter0
            val nodeList =
                xpath.evaluate(expression, this, XPathConstants.NODESET) as NodeList
            if (nodeList.length == 0) null else {
                val nodesLst =
                    ArrayList<org.w3c.dom.Node?>()

                for (i in 0 until nodeList.length) nodesLst.add(nodeList.item(i))
                nodesLst
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * One list source: a named or direct range, the sheet it lives on, and after fixValue the
     * texts of its cells.
     */
    inner class DdlSource {
        lateinit var lstValue: MutableList<String>
        var name: String = ""
        var strValueArea: String = ""
        var sheetName: String? = ""
        /**
         * Reads values only for a single-column range on a sheet found by name; otherwise it
         * returns early and lstValue stays uninitialized. Example: "$A$2:$A$4" gives [2,1] and
         * [4,1], so rows 1 to 3 of column 0 become three strings.
         */
        fun fixValue(_workbook: XSSFWorkbook) {
            var r1c1 = arrayOf(intArrayOf(), intArrayOf())
            val ws = strValueArea.split(":").dropLastWhile { it.isEmpty() }.toTypedArray()
            if (ws.size < 2) {
                r1c1[0] = a1toR1C1(strValueArea)
                r1c1[1] = a1toR1C1(strValueArea)
            } else {
                r1c1[0] = a1toR1C1(ws[0])
                r1c1[1] = a1toR1C1(ws[1])
            }
            // Quotes around a sheet name with spaces, such as "'My List'", are removed before the
            // lookup.
            sheetName = sheetName!!.replace("'", "")
            val s = _workbook.getSheet(sheetName) ?: return
            val r0 = r1c1[0][0] - 1
            val r1 = r1c1[1][0] - 1
            val c0 = r1c1[0][1] - 1
            val c1 = r1c1[1][1] - 1
            if (r0 < 0) return
            if (c0 != c1) return

            // still valid
            lstValue = ArrayList()
            var cell: Cell?
            var value: String
            // Reading stops at the first missing row, so the list may be shorter than the range; a
            // missing cell adds "".
            for (iRow in r0..r1) {
                val r2 = s.getRow(iRow) ?: break
                cell = r2.getCell(c1)
                value = ""
                if (cell != null) value =
                    when (cell.cellType) {
                        Cell.CELL_TYPE_NUMERIC -> {
                            // Date-formatted numbers become year/month/day without zero padding;
                            // other numbers use the cell's toString.
                            val dateformat =
                                SimpleDateFormat("yyyy/M/d", Locale.JAPAN)
                            val bDate = DateUtil.isCellDateFormatted(cell)
                            if (bDate) {
                                val dateCellValue =
                                    cell.dateCellValue
                                dateformat.format(dateCellValue)
                            } else {
                                cell.toString()
                            }
                        }
                        // String cells keep their text; formula, boolean, blank and error cells
                        // become "".
                        Cell.CELL_TYPE_STRING -> cell.toString()
                        else -> ""
                    }
                lstValue.add(value)
                if (iRow == r1) break
            }
        }
    }

    /**
     * One cell area that shows a drop-down, the sheet it is on, and the source that supplies its
     * list.
     */
    inner class DdlTarget {
        lateinit var targetSheet: String
        var strTargetArea = ""
        @JvmField
        var ddlSource: DdlSource? = null
        lateinit var lstTargetRect: MutableList<Rect>
        /**
         * Makes one Rect per space-separated range, with 0-based columns as x, rows as y, and
         * exclusive right and bottom. "B2:C3" gives [2,2] and [3,3], so Rect(1, 1, 3, 3); a single
         * cell "D2" gives Rect(3, 1, 4, 2).
         */
        fun makeRect() {
            lstTargetRect = ArrayList<Rect>()
            val ws0 = strTargetArea.split(" ").dropLastWhile { it.isEmpty() }.toTypedArray()
            for (s0 in ws0) {
                val ws1 = s0.split(":").dropLastWhile { it.isEmpty() }.toTypedArray()
                val rc0 = a1toR1C1(ws1[0])
                var rc1 = rc0.clone()
                if (ws1.size != 1) rc1 = a1toR1C1(ws1[1])
                val x0 = rc0[1] - 1
                val y0 = rc0[0] - 1
                val x1 = rc1[1] - 1
                val y1 = rc1[0] - 1
                lstTargetRect.add(Rect(x0, y0, x1 + 1, y1 + 1))
            }
        }
    }

    /**
     * Shared by every ExcelDDL instance. The lists are lateinit, so checkDDL throws until a
     * readDDL has passed its null check or setFailure has run.
     */
    companion object {
        private lateinit var lstXmlSheet: MutableList<String>
        private lateinit var lstXmlEntry: MutableList<String>
        private lateinit var lstDDLSource: MutableList<DdlSource>
        private lateinit var lstDDLTarget: MutableList<DdlTarget>
        private lateinit var dicSheetName: MutableMap<String, String>
        private var bReadDDL_Succeed = false
        /**
         * Empties the results so later checkDDL calls return null.
         */
        fun setFailure() {
            bReadDDL_Succeed = false
            lstDDLSource = ArrayList()
            lstDDLTarget = ArrayList()
        }

        /**
         * Returns the first target, in list order, on the current ExcelIN sheet (names compared
         * case-insensitively) whose rect holds the point shifted to (x + 1, y + 2). Android
         * Rect.contains includes left and top and excludes right and bottom, so with Rect(1, 1, 3,
         * 3) the call checkDDL(0, 0) tests (1, 2) and hits.
         */
        fun checkDDL(x: Int, y: Int): DdlTarget? {
            var rect: Rect
            for (target in lstDDLTarget) {
                // check is correct sheet
                if (ExcelIN.GisSheetName.lowercase(Locale.getDefault()) != target.targetSheet.lowercase(
                        Locale.getDefault()
                    )
                ) continue

                // check is correct rect
                for (rectEach in target.lstTargetRect) {
                    rect = rectEach
                    if (rect.contains(x + 1, y + 2)) {
                        return target
                    }
                }
            }
            return null
        }

        /**
         * Exact case-insensitive match. Sources built from direct ranges have the name "", so they
         * match only an empty formula.
         */
        private fun findDdlFromName(
            lstDDLSource: MutableList<DdlSource>,
            name: String
        ): DdlSource? {
            for (ddl in lstDDLSource) {
                if (ddl.name.lowercase(Locale.getDefault()) == name.lowercase(
                        Locale.getDefault()
                    )
                ) return ddl
            }
            return null
        }

        /**
         * Turns an A1 reference into [row, column], both 1-based. "$B$12" skips '$', 'B', '$' to
         * index 3, reads column 2 and row 12, and returns [12, 2]; "AA3" gives column 1 × 26 + 1 =
         * 27.
         */
        private fun a1toR1C1(strA1pos: String): IntArray {
            val aCh = strA1pos.toCharArray()
            var iRow = 0
            var iColEnd = 0
            // Any character with code 65 or above counts as a letter. A reference without digits,
            // or an empty string, indexes past the end, and the catch returns [1, 1].
            try {
                // skip the column letters and '$' marks up to the row digits
                while (aCh[iRow].code >= 65 || aCh[iRow] == '$') iRow++
                iColEnd = iRow - 1
                // For an absolute reference iColEnd stays on the '$' before the row; otherwise it
                // moves to the first digit. Either way the column loop stops after the last
                // letter.
                if (aCh[iColEnd] != '$') iColEnd = iRow
            } catch (e: Exception) {
                return intArrayOf(1, 1)
            }
            var indexCol = 0
            val iColStart = if (aCh[0] == '$') 1 else 0
            for (i in iColStart until iColEnd) {
                val ch = aCh[i].uppercaseChar()
                indexCol = indexCol * 26 + ch.code - 'A'.code + 1
            }
            // Each value of zero or less is raised to 1, so neither result falls below 1.
            if (indexCol <= 0) indexCol = 1
            var indexRow = 0
            for (i in iRow until aCh.size) indexRow = indexRow * 10 + aCh[i].code - '0'.code
            if (indexRow <= 0) indexRow = 1
            return intArrayOf(indexRow, indexCol)
        }
    }
}
