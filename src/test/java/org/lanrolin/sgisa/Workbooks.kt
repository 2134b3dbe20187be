package org.lanrolin.sgisa

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.xssf.usermodel.XSSFSheet
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.sanselan.Sanselan
import org.apache.sanselan.formats.jpeg.JpegImageMetadata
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

    /** A square polygon of side [d] degrees around lon/lat, as the WKT the app reads. */
    fun square(lon: Double, lat: Double, d: Double = 0.001): String {
        val h = d / 2
        return "POLYGON((${lon - h} ${lat - h}, ${lon + h} ${lat - h}, ${lon + h} ${lat + h}, ${lon - h} ${lat + h}, ${lon - h} ${lat - h}))"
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
}

/**
 * [Workbooks.square] as the app itself writes WKT (ExcelOUT.getWKT): no space after the commas, the
 * only form ExcelIN splits into points.
 */
fun Workbooks.appSquare(lon: Double, lat: Double, d: Double = 0.001): String = square(lon, lat, d).replace(", ", ",")

/** Writes a workbook with one GIS sheet "data" of these field types, names and rows (WKT first). */
fun Workbooks.book(file: File, types: List<String>, names: List<String>, rows: List<Pair<String, List<Any>>>,
                   more: (XSSFWorkbook) -> Unit = {}): File {
    val book = XSSFWorkbook()
    gisSheet(book, "data", types, names, rows)
    more(book)
    file.parentFile.mkdirs()
    file.outputStream().use { book.write(it) }
    return file
}

/**
 * Adds the photo sheet "@PhotoImages" with one small JPEG a photo, made as the camera makes them: the
 * EXIF user comment "index>N$comment>C$撮影時刻>T" in Base64, and on row 2 + i the comment and the
 * time T that ties the picture to its row. [photos] holds the attribute index and comment of each.
 */
fun Workbooks.photoSheet(book: XSSFWorkbook, photos: List<Pair<Int, String>>) {
    val sheet = book.createSheet("@PhotoImages")
    sheet.createRow(0).createCell(0).setCellValue("polygon")
    val drawing = sheet.createDrawingPatriarch()
    photos.forEachIndexed { i, (index, comment) ->
        val time = "2024/05/0${i + 1} 10:00:00"
        val plain = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", plain)
        val exif = TiffOutputSet()
        val text = Base64.getEncoder().encode("index>$index\$comment>$comment\$撮影時刻>$time".toByteArray())
        val tag = ExifTagConstants.EXIF_TAG_USER_COMMENT
        exif.orCreateExifDirectory.add(TiffOutputField(tag, tag.dataTypes[0], text.size, text))
        val jpeg = ByteArrayOutputStream()
        ExifRewriter().updateExifMetadataLossless(plain.toByteArray(), jpeg, exif)
        val picture = book.addPicture(jpeg.toByteArray(), Workbook.PICTURE_TYPE_JPEG)
        drawing.createPicture(book.creationHelper.createClientAnchor().apply { row1 = 2 + i; row2 = 3 + i }, picture)
        sheet.createRow(2 + i).apply { createCell(0).setCellValue(comment); createCell(1).setCellValue(time) }
    }
}

/** The attribute index that the EXIF user comment of [jpeg] holds. */
fun Workbooks.photoIndex(jpeg: File): Int {
    val exif = (Sanselan.getMetadata(jpeg) as JpegImageMetadata).exif
    val comment = String(Base64.getMimeDecoder().decode(exif.findField(ExifTagConstants.EXIF_TAG_USER_COMMENT).stringValue))
    return Regex("index>(\\d+)").find(comment)!!.groupValues[1].toInt()
}

/** Puts the comment that the app reads its sheet settings from on A2, e.g. `[{"Key":"PolygonDisplayMode","Value":"true"}]`. */
fun Workbooks.sheetComment(sheet: XSSFSheet, text: String) {
    val anchor = sheet.workbook.creationHelper.createClientAnchor().apply { row1 = 1; row2 = 4; setCol2(3) }
    sheet.getRow(1).getCell(0).cellComment = sheet.createDrawingPatriarch().createCellComment(anchor)
        .apply { string = sheet.workbook.creationHelper.createRichTextString(text) }
}
