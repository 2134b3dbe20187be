/*
 * Requests a driving route between two points from the Mapbox Directions client on a background
 * thread, then draws it on the main thread. The constructor turns the LatLong inputs into
 * Waypoints; AsyncRunnable.run fills the shared lstCoord plus this instance's dist and bResult,
 * then posts onPostExecute to the main looper. On success drawPath refills MainActivity.polyRoute3
 * and the distance is shown; failures are counted in the companion across instances, and the fifth
 * in a row stops navigation.
 */
package org.lanrolin.sgisa.asyncTask

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.mapbox.directions.MapboxDirections
import com.mapbox.directions.service.models.DirectionsResponse
import com.mapbox.directions.service.models.DirectionsRoute
import com.mapbox.directions.service.models.Waypoint
import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.mapsforge.core.model.LatLong
import retrofit.Response
import java.util.concurrent.Executors

class PathFinder(_start: LatLong, _dest: LatLong) {
    private val mainActivity: MainActivity = MainActivity.mainActivity.get()!!
    private var bResult = false
    private var dist = 0
    /**
     * Waypoint takes longitude first, the reverse of LatLong's order.
     */
    var origin: Waypoint = Waypoint(_start.longitude, _start.latitude)
    var dest: Waypoint = Waypoint(_dest.longitude, _dest.latitude)
    companion object {
        // Shared by all instances and assigned in both branches of run before onPostExecute is
        // posted, so drawPath never sees it uninitialised.
        private lateinit var lstCoord: MutableList<LatLong>
        private var strDistance: String = ""

        // Counts consecutive failures across all PathFinder objects; any success resets it.
        private var failureCount = 0
    }

    fun execute() {
        // pre execution
        onPreExecute()
        Executors.newSingleThreadExecutor().submit(AsyncRunnable())
    }

    fun onPostExecute(bResult: Boolean) {
        if (bResult) {
            drawPath()
            // Up to 1000 shows metres, e.g. 850 gives "850 m"; 2345 gives "2.35 km".
            strDistance = if (dist < 1001)
                String.format("%d m", dist)
            else
                String.format("%.2f km", dist.toDouble() / 1000)
            Toast.makeText(mainActivity, "距離： $strDistance", Toast.LENGTH_LONG).show()
            failureCount = 0
        } else {
            failureCount++
            if (failureCount == 5) {
                mainActivity.stopNavi()
                failureCount = 0
            }
        }
    }

    fun onPreExecute() {
    }

    private fun drawPath() {
        // Map types 0 and 2 get a dark purple line, all others cyan.
        val clr = if (Options.xMapType == 0 || Options.xMapType == 2)
            Color.argb(255, 80, 15, 165)
        else
            Color.CYAN
        MainActivity.polyRoute3.setStrokeColor(clr)
        // Existing points are cleared first so the polyline holds only the new route, with each
        // point copied in.
        MainActivity.polyRoute3.latLongs.clear()
        val latLongs: MutableList<LatLong> = MainActivity.polyRoute3.latLongs
        for (point: LatLong in lstCoord) {
            latLongs.add(LatLong(point.latitude, point.longitude))
        }
        MainActivity.polyRoute3.setVisible(true)
        // Redraw is needed for the changed polyline to appear.
        MainActivity.mainActivity.get()!!.mapLayerMan.redrawLayers()
    }

    /***************************  async process *************************************/
    private inner class AsyncRunnable : Runnable {

        var handler: Handler

        init {
            handler = Handler(Looper.getMainLooper())
        }

        override fun run() {
            val client: MapboxDirections = MapboxDirections.Builder()
                .setAccessToken("YOUR_MAPBOX_ACCESS_TOKEN")
                .setOrigin(origin)
                .setDestination(dest)
                .setProfile("mapbox.driving")
                .build()
            val response: Response<DirectionsResponse>
            try {
                response = client.execute()
                val result: DirectionsResponse? = response.body()
                // A null body or an empty route list throws here and is caught below, counting as
                // a failure like a network error.
                val route: DirectionsRoute = result!!.routes[0]
                val points = route.geometry.waypoints
                lstCoord = ArrayList()
                for (i in points.indices) {
                    lstCoord.add(LatLong(points[i].latitude, points[i].longitude))
                }
                // Treated as metres by the formatting in onPostExecute.
                dist = route.distance
                bResult = true
            } catch (e: Exception) {
                lstCoord = ArrayList()
                dist = 0
                bResult = false
            }

            handler.post {
                onPostExecute(bResult)
            }
        }
    }
}
