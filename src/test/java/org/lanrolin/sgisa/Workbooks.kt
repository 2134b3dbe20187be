package org.lanrolin.sgisa

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.xssf.usermodel.XSSFRichTextString
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.ss.util.CellRangeAddressList
import org.apache.poi.xssf.usermodel.XSSFDataValidationHelper
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants
import org.apache.sanselan.formats.tiff.write.TiffOutputField
import org.apache.sanselan.formats.tiff.write.TiffOutputSet

/**
 * Builds the workbooks that the tests load, in the layout the app reads: a GIS sheet whose A1 is
 * the marker, row 1 the field types, row 2 the field names, then one row per shape with its WKT in
 * column A and its attributes from column B.
 */
object Workbooks {

    /** A square polygon of side [d] degrees around lon/lat, as the WKT the app reads and writes. */
    fun square(lon: Double, lat: Double, d: Double = 0.001): String {
        val h = d / 2
        return "POLYGON((${lon - h} ${lat - h},${lon + h} ${lat - h},${lon + h} ${lat + h},${lon - h} ${lat + h},${lon - h} ${lat - h}))"
    }

    /** Adds a GIS sheet with these field types and names, and one row per entry of [rows]. */
    fun gisSheet(book: XSSFWorkbook, name: String, types: List<String>, names: List<String>,
                 rows: List<Pair<String, List<Any>>>): XSSFSheet {
        val sheet = book.createSheet(name)
        val typeRow = sheet.createRow(0)
        val nameRow = sheet.createRow(1)
        typeRow.createCell(0).setCellValue("__xl\$gis__")
        nameRow.createCell(0).setCellValue(".")
        types.forEachIndexed { i, t -> typeRow.createCell(i + 1).setCellValue(t) }
        names.forEachIndexed { i, n -> nameRow.createCell(i + 1).setCellValue(n) }
        rows.forEachIndexed { r, (wkt, values) ->
            val row = sheet.createRow(r + 2)
            row.createCell(0).setCellValue(wkt)
            values.forEachIndexed { i, v ->
                val cell = row.createCell(i + 1)
                when (v) {
                    is Number -> cell.setCellValue(v.toDouble())
                    else -> cell.setCellValue(v.toString())
                }
            }
        }
        return sheet
    }

    /** Three squares near Tokyo station with 名称, 面積, 状況. */
    val three = listOf<Pair<String, List<Any>>>(
        square(139.7671, 35.6812) to listOf("東京駅", 120, "未完了"),
        square(139.7700, 35.6840) to listOf("大手町", 80, "作業完了"),
        square(139.7640, 35.6790) to listOf("有楽町", 45, "未完了"))

    /** Writes a workbook with one GIS sheet of the three squares. */
    fun sample(file: File, more: (XSSFWorkbook) -> Unit = {}): File {
        val book = XSSFWorkbook()
        gisSheet(book, "data", listOf("c", "n", "c"), listOf("名称", "面積", "状況"), three)
        more(book)
        file.parentFile.mkdirs()
        file.outputStream().use { book.write(it) }
        return file
    }

    /** A JPEG of w x h pixels whose EXIF UserComment is the Base64 of [userComment], as the app writes it. */
    fun jpeg(userComment: String, w: Int = 300, h: Int = 200): ByteArray {
        val plain = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", plain)
        val outputSet = TiffOutputSet()
        val tag = ExifTagConstants.EXIF_TAG_USER_COMMENT
        val bytes = Base64.getEncoder().encode(userComment.toByteArray())
        outputSet.orCreateExifDirectory.add(TiffOutputField(tag, tag.dataTypes[0], bytes.size, bytes))
        val out = ByteArrayOutputStream()
        ExifRewriter().updateExifMetadataLossless(plain.toByteArray(), out, outputSet)
        return out.toByteArray()
    }

    /**
     * Adds the sheet @PhotoImages with one picture per entry of [photos] (shape index, comment,
     * shooting time): row 2 on holds the comment in column A and the time in column B. The
     * picture's own EXIF comment is "...", as a new camera photo has it.
     */
    fun photoSheet(book: XSSFWorkbook, photos: List<Triple<Int, String, String>>) {
        val sheet = book.createSheet("@PhotoImages")
        sheet.createRow(0).createCell(0).setCellValue("polygon")
        sheet.createRow(1)
        val drawing = sheet.createDrawingPatriarch()
        photos.forEachIndexed { i, (index, comment, time) ->
            val row = sheet.createRow(i + 2)
            row.createCell(0).setCellValue(comment)
            row.createCell(1).setCellValue(time)
            val picture = book.addPicture(jpeg("index>$index\$comment>...\$撮影時刻>$time"),
                Workbook.PICTURE_TYPE_JPEG)
            val anchor = book.creationHelper.createClientAnchor()
            anchor.row1 = i + 2
            anchor.row2 = i + 3
            anchor.setCol1(0)
            anchor.setCol2(1)
            drawing.createPicture(anchor, picture)
        }
    }

    /** Puts a cell comment on [row], [col] of [sheet]; on A2 of a GIS sheet it holds the sheet settings. */
    fun cellComment(sheet: XSSFSheet, row: Int, col: Int, text: String) {
        val drawing = sheet.createDrawingPatriarch()
        val comment = drawing.createCellComment(drawing.createAnchor(0, 0, 0, 0, col, row, col + 3, row + 4))
        comment.string = XSSFRichTextString(text)
        val r = sheet.getRow(row) ?: sheet.createRow(row)
        (r.getCell(col) ?: r.createCell(col)).cellComment = comment
    }

    /** Adds the overlay sheet: one row per WKT with stroke colour, width, fill colour and label. */
    fun overlaySheet(book: XSSFWorkbook, rows: List<Pair<String, List<String>>>): XSSFSheet {
        val sheet = book.createSheet("overlay")
        val names = listOf("線色", "線幅", "塗色", "ラベル")
        sheet.createRow(0).createCell(0).setCellValue("__overlay__")
        val nameRow = sheet.createRow(1)
        names.forEachIndexed { i, n -> sheet.getRow(0).createCell(i + 1).setCellValue("c"); nameRow.createCell(i + 1).setCellValue(n) }
        rows.forEachIndexed { r, (wkt, values) ->
            val row = sheet.createRow(r + 2)
            row.createCell(0).setCellValue(wkt)
            values.forEachIndexed { i, v -> row.createCell(i + 1).setCellValue(v) }
        }
        return sheet
    }
}

/**
 * Workbooks for the attribute table and its editors: points of the WKT separated by "," alone, as
 * the app reads them; a "Lists" sheet whose A1:A4 the defined name 状況リスト names.
 */
object TableBooks {
    val lists = listOf("作業完了", "未完了", "?date", "?time")

    /**
     * Fields 名称, 状況, 面積 (面積 of type [areaType]; "C" encrypts it). [edit] adds validations,
     * protection or other changes before the file is written.
     */
    fun write(file: File, areaType: String = "n", edit: (XSSFWorkbook, XSSFSheet) -> Unit = { _, _ -> }): File {
        val book = XSSFWorkbook()
        val sheet = Workbooks.gisSheet(book, "data", listOf("c", "c", areaType), listOf("名称", "状況", "面積"),
            Workbooks.three.map { (wkt, v) -> wkt to listOf(v[0], v[2], v[1]) })
        val listSheet = book.createSheet("Lists")
        lists.forEachIndexed { i, v -> listSheet.createRow(i).createCell(0).setCellValue(v) }
        book.createName().apply { nameName = "状況リスト"; refersToFormula = "Lists!\$A\$1:\$A\$4" }
        edit(book, sheet)
        file.parentFile.mkdirs()
        file.outputStream().use { book.write(it) }
        return file
    }

    /** A list validation on [area] (e.g. "C3:C5") whose source is [formula]. */
    fun validate(sheet: XSSFSheet, area: String, formula: String) {
        val helper = XSSFDataValidationHelper(sheet)
        val regions = CellRangeAddressList()
        regions.addCellRangeAddress(CellRangeAddress.valueOf(area))
        sheet.addValidationData(helper.createValidation(helper.createFormulaListConstraint(formula), regions))
    }

    /** Protects the sheet; the data cells of [unlocked] columns (0 = first field) stay editable. */
    fun protect(book: XSSFWorkbook, sheet: XSSFSheet, unlocked: List<Int>) {
        val style = book.createCellStyle().apply { locked = false }
        for (r in 2..4) unlocked.forEach { sheet.getRow(r).getCell(it + 1).cellStyle = style }
        sheet.protectSheet("pw")
    }

    /** Adds to the first sheet an Excel 2010 list validation (x14, in extLst) on [area] from [formula]. */
    fun addExtValidation(file: File, area: String, formula: String) {
        val ext = "<extLst><ext uri=\"{CCE6A557-97BC-4b89-ADB6-D9C93CAAB3DF}\" " +
            "xmlns:x14=\"http://schemas.microsoft.com/office/spreadsheetml/2009/9/main\"><x14:dataValidations " +
            "count=\"1\" xmlns:xm=\"http://schemas.microsoft.com/office/excel/2006/main\"><x14:dataValidation " +
            "type=\"list\"><x14:formula1><xm:f>$formula</xm:f></x14:formula1><xm:sqref>$area</xm:sqref>" +
            "</x14:dataValidation></x14:dataValidations></ext></extLst></worksheet>"
        val entries = ZipFile(file).use { z -> z.entries().toList().map { it.name to z.getInputStream(it).readBytes() } }
        ZipOutputStream(file.outputStream()).use { out ->
            for ((name, bytes) in entries) {
                out.putNextEntry(ZipEntry(name))
                out.write(if (name != "xl/worksheets/sheet1.xml") bytes
                    else String(bytes, Charsets.UTF_8).replace("</worksheet>", ext).toByteArray(Charsets.UTF_8))
            }
        }
    }
}
