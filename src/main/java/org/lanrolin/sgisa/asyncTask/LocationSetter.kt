/*
 * Drops a new shape at locLatLng on the map at once, then looks up that point's address on a
 * worker thread and, back on the main thread, appends an attribute row holding the address and a
 * timestamp. The caller sets locLatLng and then calls execute, which raises isBusy, runs
 * onPreExecute synchronously to build the polygon, marker and label, and submits AsyncRunnable.
 * The runnable always posts onPostExecute. That method rebuilds the attribute table and either
 * appends a line to the loaded workbook or, when the constructor found no shape data, defines two
 * columns and creates a new workbook; isBusy drops only at its end.
 */
package org.lanrolin.sgisa.asyncTask

import android.os.Handler
import android.os.Looper

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.dataStructure.DBFDescription
import org.lanrolin.sgisa.dataStructure.DBFType
import org.lanrolin.sgisa.dataStructure.JDataTable
import org.lanrolin.sgisa.dataStructure.MarkerOptions
import org.lanrolin.sgisa.dataStructure.PolyParams
import org.lanrolin.sgisa.dataStructure.PolygonOptions
import org.lanrolin.sgisa.dataStructure.ShapeData
import org.lanrolin.sgisa.dataStructure.XPolygon
import org.lanrolin.sgisa.fileIO.PhotoIO
import org.lanrolin.sgisa.fixHeadersTable.AttrTableAdapter
import org.lanrolin.sgisa.mapsforge.Label3
import org.lanrolin.sgisa.mapsforge.Marker3
import org.lanrolin.sgisa.mapsforge.Polygon3
import org.json.JSONObject
import org.mapsforge.core.model.LatLong

class LocationSetter {
    private val mainActivity: MainActivity = MainActivity.mainActivity.get()!!
    private var strAddress:String = ""
    var handler = Handler(Looper.getMainLooper())
    private var bCreateNew = false
    private var bResult: Boolean? = null
    /**
     * Must be set before execute; onPreExecute and the runnable both read it, and reading it unset
     * throws.
     */
    lateinit var locLatLng: LatLong

    /**
     * With no shape loaded, starts a fresh ShapeData in marker mode and an empty
     * ExcelIN.lstPolyParams; bCreateNew then sends onPostExecute down the new-file branch.
     */
    init {
        if (MainActivity.shapeData == ShapeData.nullShape) {
            bCreateNew = true
            MainActivity.shapeData = ShapeData()
            MainActivity.shapeData.bPolygonDispMode = false
            ExcelIN.lstPolyParams = ArrayList()
        }
    }

    fun execute() {
        // Set before any work and cleared only at the end of onPostExecute, so other code can see
        // that a placement is in progress.
        isBusy = true
        onPreExecute()
        // onPreExecute has already run on the caller's thread, so the shape is on the map before
        // the network request starts.
        Executors.newSingleThreadExecutor().submit(AsyncRunnable())
    }

    private inner class AsyncRunnable : Runnable {
        var handler = Handler(Looper.getMainLooper())
        override fun run() {
            // Longitude comes before latitude in the query. Locale.JAPAN gives a '.' decimal point
            // and %f prints six decimals, so 139.7 becomes 139.700000.
            val strTemplate = "https://api.geospace.services/api/v1/reverseGeocoding/?lon=%f&lat=%f&appid=%s"
            val appId = "YOUR_APP_ID"
            val strURL = String.format(Locale.JAPAN, strTemplate, locLatLng.longitude, locLatLng.latitude, appId)
            // Preset so that a failed request, an empty body or a JSON without addr still leaves a
            // readable value for the row.
            strAddress = "住所不明"
            try {
                val url = URL(strURL)
                val con = url.openConnection() as HttpURLConnection
                val istream = con.inputStream
                val jsonString = inputStreamToString(istream)
                if (jsonString.isNotEmpty()) {
                    val jObj = JSONObject(jsonString)
                    val str = jObj.getString("addr")
                    // NFKC turns full-width digits and letters into their plain forms.
                    strAddress = Normalizer.normalize(str, Normalizer.Form.NFKC)
                }
                bResult = true
            } catch (e: Exception) {
                bResult = false
            }
            // Posted whether or not the lookup succeeded, so the row is always added and isBusy
            // always reset.
            handler.post { onPostExecute() }
        }
    }

    fun onPreExecute() {
        // A square ring of five points, the first repeated last to close it, ±0.0002° around the
        // point: 0.0004° of latitude is about 44 m per side, while the east-west side shrinks with
        // the cosine of latitude.
        val geoPoints = java.util.ArrayList<LatLong>()
        geoPoints.add(LatLong(locLatLng.latitude + 0.0002,locLatLng.longitude - 0.0002))
        geoPoints.add(LatLong(locLatLng.latitude - 0.0002,locLatLng.longitude - 0.0002))
        geoPoints.add(LatLong(locLatLng.latitude - 0.0002,locLatLng.longitude + 0.0002))
        geoPoints.add(LatLong(locLatLng.latitude + 0.0002,locLatLng.longitude + 0.0002))
        geoPoints.add(LatLong(locLatLng.latitude + 0.0002,locLatLng.longitude - 0.0002))
        val po = PolygonOptions()
            .addAll3(geoPoints)
            .strokeColor(Options.xPolyBorderColor)
            .strokeWidth(Options.fPolyBorderWidth)
            .fillColor(Options.xPolyFillColor)
        val mo = MarkerOptions()
            .anchor(0f, -0.4f)
            .position(locLatLng)
            .icon(null)
            .draggable(true)
        val lo = MarkerOptions()
            .anchor(0.5f, 0.5f)
            .position(locLatLng)
            .label("")
        val params = PolyParams()
        params.po = po
        params.pCenter = locLatLng
        params.bFiltered = true
        params.mo = mo
        params.lo = lo
        // All three start hidden; then only the polygon or the marker is shown, by display mode,
        // and the label stays hidden.
        params.po?.visible(false)
        params.mo?.visible(false)
        params.lo?.visible(false)
        if (MainActivity.shapeData.bPolygonDispMode) params.po?.visible(true) else params.mo?.visible(true)
        ExcelIN.lstPolyParams.add(params)
        MainActivity.shapeData.center = locLatLng
        val poly = Polygon3(params.po)
        val marker = Marker3.createMarker(params.mo)
        // The layer visibility follows the same mode, so the whole map switches to polygons or to
        // markers, not just the new shape.
        if (MainActivity.shapeData.bPolygonDispMode) {
            poly.setVisible(true)
            marker.setVisible(false)
            mainActivity.polyLayer.setVisible(true)
            mainActivity.markerLayer.setVisible(false)
        } else {
            poly.setVisible(false)
            marker.setIcon(XPolygon.createMarkerBMP(Options.xPolyFillColor))
            marker.setVisible(true)
            mainActivity.polyLayer.setVisible(false)
            mainActivity.markerLayer.setVisible(true)
        }
        mainActivity.polyLayer.layers.add(poly)
        mainActivity.markerLayer.layers.add(marker)
        val label = Label3.createLabel(params.lo!!)
        mainActivity.labelLayer.layers.add(label)
        mainActivity.updateLayers()
        // When the returned XPoly is flagged filtered, its index joins lstFilteredIndex, which
        // onPostExecute passes to JDataTable to build dTSelected.
        val xPoly = MainActivity.shapeData.addXPoly(poly, marker, label, params)
        if (xPoly.bFiltered) {
            val index = MainActivity.shapeData.findIndexInLstXPoly(xPoly)
            MainActivity.shapeData.lstFilteredIndex.add(index)
        }
        mainActivity.utils.showProgress("作業中です...", "マーカー追加")
    }

    fun onPostExecute() {
        if (!bCreateNew) {
            //1.JDataTable型のデータマスターに行追加する
            val indAddr = MainActivity.shapeData.lstDesc.indexOfFirst {
                it.title.lowercase(Locale.getDefault()).contains("住所") ||
                        it.title.lowercase(Locale.getDefault()).contains("address")
            }
            val lstDst = ArrayList<String>()
            // One empty cell per column keeps the row as wide as lstDesc.
            for (i in MainActivity.shapeData.lstDesc.indices) lstDst.add("")
            if (indAddr != -1) {
                val str = Normalizer.normalize(strAddress, Normalizer.Form.NFKC)
                val strWork = String.format(Locale.JAPAN, "$str@%s",
                    SimpleDateFormat("yyyy/MM/dd HH:mm:ss",Locale.JAPAN).format(Date()))
                // The cell holds the address, an '@' and the current local time, so an address X
                // becomes X@ followed by the time as yyyy/MM/dd HH:mm:ss.
                lstDst[indAddr] = strWork
            }
            MainActivity.shapeData.dT.addRow(lstDst)
            //2.JDataTableから(新しくされた)dTSelectedを取得する
            MainActivity.shapeData.dTSelected = JDataTable(MainActivity.shapeData.dT,MainActivity.shapeData.lstFilteredIndex)
            //3.AttrTableAdapterに代入する
            mainActivity.attrTableAdapter = AttrTableAdapter(mainActivity)
            mainActivity.attrTableAdapter.setDT(MainActivity.shapeData.dTSelected)
            //4.TableView(xLib)に運ぶ
            mainActivity.attrTable.reInit()
            mainActivity.attrTable.adapter = mainActivity.attrTableAdapter
            //元のExcelに行が追加されたことを出力
            val exAp = ExcelAppendLine()
            exAp.execute()
            // Marks the loaded data as changed.
            Options.bFileUpdated = true
        } else {
            // 新規ファイルをハンドリング
            val lstDesc = java.util.ArrayList<DBFDescription>()
            val descIndex = DBFDescription()
            descIndex.dbfType = DBFType.STRING
            descIndex.Width = 255
            descIndex.title = "属性"
            lstDesc.add(descIndex)
            val descAddr = DBFDescription()
            descAddr.dbfType = DBFType.STRING
            descAddr.Width = 255
            descAddr.title = "住所（推定）"
            lstDesc.add(descAddr)
            MainActivity.shapeData.lstDesc = lstDesc
            val lstDst = ArrayList<String>()
            lstDst.add("")
            //住所を追加する
            val str = Normalizer.normalize(strAddress, Normalizer.Form.NFKC)
            // The same address@time value as in the existing-file branch, placed in the second
            // column.
            val strWork = String.format(str + "@%s",
                SimpleDateFormat("yyyy/MM/dd HH:mm:ss",Locale.JAPAN).format(Date()))
            lstDst.add(strWork)
            MainActivity.shapeData.dT.addRow(lstDst)
            MainActivity.shapeData.dTSelected = JDataTable(MainActivity.shapeData.dT,MainActivity.shapeData.lstFilteredIndex)
            mainActivity.attrTableAdapter = AttrTableAdapter(mainActivity)
            mainActivity.attrTableAdapter.setDT(MainActivity.shapeData.dTSelected)
            mainActivity.attrTable.reInit()
            mainActivity.attrTable.adapter = mainActivity.attrTableAdapter
            PhotoIO.initDic()
            // The new workbook is written as 新規作成.xlsx, and its first sheet is then selected.
            ExcelCreate().execute("新規作成.xlsx")
            Options.xSheetSelected = 0
        }
        mainActivity.redrawLayers()
        isBusy = false
    }

    companion object {
        var isBusy:Boolean = false

        @Throws(IOException::class)
        fun inputStreamToString(stream: InputStream): String {
            // Joins the lines with no separator, so line breaks are lost; that does not matter for
            // the JSON parsed in the runnable.
            val br = BufferedReader(InputStreamReader(stream))
            val builder = StringBuilder()
            var str: String? = null
            while (br.readLine().also { str = it } != null) builder.append(str)
            br.close()
            return builder.toString()
        }

        /**
         * Great-circle distance in meters by the haversine formula. A 0.001° latitude difference
         * is about 1.745e-5 rad, which times the radius of about 6,369,629 m gives roughly 111 m.
         */
        fun distance(lla: LatLong, llb: LatLong): Double {
            val iLat = Math.toRadians(lla.latitude - llb.latitude)
            val iLng = Math.toRadians(lla.longitude - llb.longitude)
            val a = (Math.sin(iLat / 2) *
                    Math.sin(iLat / 2) + Math.cos(Math.toRadians(lla.latitude)) *
                    Math.cos(Math.toRadians(llb.latitude)) *
                    Math.sin(iLng / 2) * Math.sin(iLng / 2))
            // Earth radius in miles, converted to meters
            return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)) * 3958.75 * 1609
        }
    }
}
