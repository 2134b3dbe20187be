// Stands in for MapboxDirections of the Mapbox Android Directions library (com.mapbox.directions),
// which no package registry serves. Only the members the app calls.
package com.mapbox.directions

import com.mapbox.directions.service.models.DirectionsResponse
import com.mapbox.directions.service.models.DirectionsRoute
import com.mapbox.directions.service.models.RouteGeometry
import com.mapbox.directions.service.models.Waypoint
import com.squareup.okhttp.ResponseBody
import org.json.JSONObject
import retrofit.Response
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Route request between two waypoints. execute() does a blocking GET on
 * https://api.mapbox.com/v4/directions/{profile}/{lon1},{lat1};{lon2},{lat2}.json?access_token={token}.
 */
class MapboxDirections private constructor(private val accessToken: String, private val origin: Waypoint,
                                           private val destination: Waypoint, private val profile: String) {

    class Builder {
        private var accessToken = ""
        private var origin: Waypoint? = null
        private var destination: Waypoint? = null
        private var profile = "mapbox.driving"

        fun setAccessToken(accessToken: String): Builder { this.accessToken = accessToken; return this }

        fun setOrigin(origin: Waypoint): Builder { this.origin = origin; return this }

        fun setDestination(destination: Waypoint): Builder { this.destination = destination; return this }

        fun setProfile(profile: String): Builder { this.profile = profile; return this }

        fun build(): MapboxDirections = MapboxDirections(accessToken, origin!!, destination!!, profile)
    }

    /**
     * A 2xx reply gives a success Response with the parsed body; any other status an error
     * Response with the reply text. Network failures throw IOException.
     */
    @Throws(IOException::class)
    fun execute(): Response<DirectionsResponse> {
        val url = URL("https://api.mapbox.com/v4/directions/" + profile + "/" +
                origin.longitude + "," + origin.latitude + ";" + destination.longitude + "," + destination.latitude +
                ".json?access_token=" + URLEncoder.encode(accessToken, "UTF-8"))
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            val code = conn.responseCode
            if (code !in 200..299) {
                val text = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                return Response.error(code, ResponseBody.create(null, text))
            }
            val text = conn.inputStream.bufferedReader().use { it.readText() }
            return Response.success(parse(text))
        } finally {
            conn.disconnect()
        }
    }

    // {"routes":[{"distance":m,"geometry":{"type":"LineString","coordinates":[[lon,lat],...]}}]}
    private fun parse(json: String): DirectionsResponse {
        val jRoutes = JSONObject(json).getJSONArray("routes")
        val routes = ArrayList<DirectionsRoute>()
        for (i in 0 until jRoutes.length()) {
            val jRoute = jRoutes.getJSONObject(i)
            val coords = jRoute.getJSONObject("geometry").getJSONArray("coordinates")
            val waypoints = ArrayList<Waypoint>()
            for (k in 0 until coords.length()) {
                val c = coords.getJSONArray(k)
                waypoints.add(Waypoint(c.getDouble(0), c.getDouble(1)))
            }
            // Only each route's distance and geometry are read here; the library's DirectionsRoute
            // also carries the route's duration, summary and steps, which this stub leaves out.
            routes.add(DirectionsRoute(jRoute.getInt("distance"), RouteGeometry(waypoints)))
        }
        return DirectionsResponse(routes)
    }
}
