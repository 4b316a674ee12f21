package xlsx

import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The app's own minimal XLSX writer: sheets are collected with addSheet and written by toBytes as
 * a zip of SpreadsheetML parts. A Number cell is written as a number, null as an empty cell and
 * anything else as inline text.
 *
 * The constructor's argument is the default-argument mask its callers pass; every setting of the
 * writer takes its default, so the mask changes nothing.
 */
class ResultPresenter(defaultsMask: Int = 0) {
    private class Sheet(val name: String, val colWidths: List<Int>, val rows: List<List<*>>)

    private val sheets = ArrayList<Sheet>()

    /** The workbook as the bytes of an .xlsx file, with the sheets in the order they were added. */
    fun toBytes(): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            fun part(path: String, xml: String) {
                zip.putNextEntry(ZipEntry(path))
                zip.write(xml.toByteArray(Charsets.UTF_8))
                zip.closeEntry()
            }
            val header = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
            part("[Content_Types].xml", buildString {
                append(header)
                append("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">")
                append("<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>")
                append("<Default Extension=\"xml\" ContentType=\"application/xml\"/>")
                append("<Override PartName=\"/xl/workbook.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/>")
                for (i in sheets.indices) {
                    append("<Override PartName=\"/xl/worksheets/sheet${i + 1}.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/>")
                }
                append("</Types>")
            })
            part("_rels/.rels", header +
                "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">" +
                "<Relationship Id=\"rId1\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument\" Target=\"xl/workbook.xml\"/>" +
                "</Relationships>")
            part("xl/workbook.xml", buildString {
                append(header)
                append("<workbook xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><sheets>")
                sheets.forEachIndexed { i, s ->
                    append("<sheet name=\"").append(escape(s.name)).append("\" sheetId=\"${i + 1}\" r:id=\"rId${i + 1}\"/>")
                }
                append("</sheets></workbook>")
            })
            part("xl/_rels/workbook.xml.rels", buildString {
                append(header)
                append("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">")
                for (i in sheets.indices) {
                    append("<Relationship Id=\"rId${i + 1}\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet\" Target=\"worksheets/sheet${i + 1}.xml\"/>")
                }
                append("</Relationships>")
            })
            sheets.forEachIndexed { i, s -> part("xl/worksheets/sheet${i + 1}.xml", sheetXml(header, s)) }
        }
        return bytes.toByteArray()
    }

    private fun sheetXml(header: String, s: Sheet) = buildString {
        append(header)
        append("<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">")
        if (s.colWidths.isNotEmpty()) {
            append("<cols>")
            s.colWidths.forEachIndexed { c, w ->
                append("<col min=\"${c + 1}\" max=\"${c + 1}\" width=\"$w\" customWidth=\"1\"/>")
            }
            append("</cols>")
        }
        append("<sheetData>")
        s.rows.forEachIndexed { r, row ->
            append("<row r=\"${r + 1}\">")
            row.forEachIndexed { c, v ->
                val ref = columnName(c) + (r + 1)
                when {
                    v == null -> {}
                    // NaN and infinity have no number form in a cell, so they stay empty.
                    v is Double && (v.isNaN() || v.isInfinite()) -> {}
                    v is Float && (v.isNaN() || v.isInfinite()) -> {}
                    v is Number -> append("<c r=\"$ref\"><v>$v</v></c>")
                    else -> append("<c r=\"$ref\" t=\"inlineStr\"><is><t xml:space=\"preserve\">")
                        .append(escape(v.toString())).append("</t></is></c>")
                }
            }
            append("</row>")
        }
        append("</sheetData></worksheet>")
    }

    companion object {
        /** Adds a sheet; colWidths are in characters, one per column from A, and rows hold the cells. */
        @JvmStatic
        fun addSheet(wb: ResultPresenter, name: String, colWidths: List<Int>, rows: List<List<*>>) {
            wb.sheets.add(Sheet(name, colWidths, rows))
        }

        // 0 -> A, 25 -> Z, 26 -> AA
        private fun columnName(index: Int): String {
            var n = index + 1
            val sb = StringBuilder()
            while (n > 0) {
                val rem = (n - 1) % 26
                sb.insert(0, ('A' + rem))
                n = (n - 1) / 26
            }
            return sb.toString()
        }

        // Control characters other than tab, line feed and carriage return are not allowed in
        // XML 1.0 and are left out.
        private fun escape(text: String) = buildString {
            for (ch in text) {
                when (ch) {
                    '&' -> append("&amp;")
                    '<' -> append("&lt;")
                    '>' -> append("&gt;")
                    '"' -> append("&quot;")
                    '\t', '\n', '\r' -> append(ch)
                    else -> if (ch >= ' ') append(ch)
                }
            }
        }
    }
}
