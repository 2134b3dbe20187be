package org.lanrolin.sgisa

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.util.CellRangeAddressList
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants
import org.apache.sanselan.formats.tiff.write.TiffOutputField
import org.apache.sanselan.formats.tiff.write.TiffOutputSet

/**
 * Workbooks for the file jobs, in the layout of §5 of the workbook format: WKT points separated by
 * "," alone, as the app writes and reads them; cell comments, validation lists, the overlay sheet
 * and the @PhotoImages sheet with EXIF JPEGs.
 */
object FileBooks {
    /** Sheet "data" (名称 c, 面積 n, 状況 c) with [rows], by default three squares near Tokyo station; [more] adds to the book. */
    fun write(file: File, rows: List<Pair<String, List<Any>>> = Workbooks.three, more: (XSSFWorkbook, XSSFSheet) -> Unit = { _, _ -> }): File {
        val book = XSSFWorkbook()
        val sheet = Workbooks.gisSheet(book, "data", listOf("c", "n", "c"), listOf("名称", "面積", "状況"), rows)
        more(book, sheet)
        file.parentFile.mkdirs()
        file.outputStream().use { book.write(it) }
        return file
    }

    /** Sets a cell comment, as the app writes them: the A2 settings/legend or a row's "+#AARRGGBB". */
    fun comment(sheet: XSSFSheet, row: Int, col: Int, text: String) {
        val drawing = sheet.createDrawingPatriarch()
        val c = drawing.createCellComment(drawing.createAnchor(0, 0, 0, 0, 1, row, 3, row + 2))
        c.string = sheet.workbook.creationHelper.createRichTextString(text)
        val r = sheet.getRow(row) ?: sheet.createRow(row)
        (r.getCell(col) ?: r.createCell(col)).cellComment = c
    }

    /** A drop-down list on [col] of the data rows, taken from [values] put in column Z. */
    fun validation(sheet: XSSFSheet, col: Int, values: List<String>) {
        values.forEachIndexed { i, v -> (sheet.getRow(i) ?: sheet.createRow(i)).createCell(25).setCellValue(v) }
        val h = sheet.dataValidationHelper
        val list = h.createFormulaListConstraint("\$Z\$1:\$Z\$${values.size}")
        sheet.addValidationData(h.createValidation(list, CellRangeAddressList(2, 100, col, col)))
    }

    /** The overlay sheet: rows of WKT, stroke "#AARRGGBB", width, fill and label. */
    fun overlay(book: XSSFWorkbook, rows: List<List<String>>) {
        val sheet = book.createSheet("overlay")
        sheet.createRow(0).createCell(0).setCellValue("__overlay__")
        listOf("c", "c", "c", "c").forEachIndexed { i, t -> sheet.getRow(0).createCell(i + 1).setCellValue(t) }
        sheet.createRow(1).createCell(0).setCellValue(" ")
        listOf("borderColor", "lineWidth", "fillColor", "comment").forEachIndexed { i, t -> sheet.getRow(1).createCell(i + 1).setCellValue(t) }
        rows.forEachIndexed { r, v -> sheet.createRow(r + 2).let { row -> v.forEachIndexed { i, t -> row.createCell(i).setCellValue(t) } } }
    }

    /** A small JPEG whose EXIF UserComment is Base64 of "index>N$comment>text$撮影時刻>stamp", as the camera writes it. */
    fun photo(index: Int, comment: String, stamp: String): ByteArray {
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg", it) }
        val text = java.util.Base64.getEncoder().encode("index>$index\$comment>$comment\$撮影時刻>$stamp".toByteArray())
        val set = TiffOutputSet()
        val tag = ExifTagConstants.EXIF_TAG_USER_COMMENT
        set.getOrCreateExifDirectory().add(TiffOutputField(tag, tag.dataTypes[0], text.size, text))
        return ByteArrayOutputStream().also { ExifRewriter().updateExifMetadataLossless(jpeg.toByteArray(), it, set) }.toByteArray()
    }

    /** The @PhotoImages sheet: A1 the display mode, then per picture its comment and shooting stamp. */
    fun photoSheet(book: XSSFWorkbook, mode: String, photos: List<Triple<ByteArray, String, String>>) {
        val sheet = book.createSheet("@PhotoImages")
        sheet.createRow(0).createCell(0).setCellValue(mode)
        val drawing = sheet.createDrawingPatriarch()
        photos.forEachIndexed { i, (jpeg, comment, stamp) ->
            sheet.createRow(i + 2).createCell(0).setCellValue(comment)
            sheet.getRow(i + 2).createCell(1).setCellValue(stamp)
            val anchor = book.creationHelper.createClientAnchor().apply { setCol1(0); row1 = i + 2; setCol2(1); row2 = i + 3 }
            drawing.createPicture(anchor, book.addPicture(jpeg, Workbook.PICTURE_TYPE_JPEG))
        }
    }
}
