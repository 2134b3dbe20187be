package org.lanrolin.sgisa

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.xssf.usermodel.XSSFRichTextString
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

    /** Writes a workbook with one GIS sheet of three squares near Tokyo station. */
    fun sample(file: File, more: (XSSFWorkbook) -> Unit = {}): File {
        val book = XSSFWorkbook()
        gisSheet(book, "data", listOf("c", "n", "c"), listOf("名称", "面積", "状況"), listOf(
            square(139.7671, 35.6812) to listOf("東京駅", 120, "未完了"),
            square(139.7700, 35.6840) to listOf("大手町", 80, "作業完了"),
            square(139.7640, 35.6790) to listOf("有楽町", 45, "未完了")))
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
