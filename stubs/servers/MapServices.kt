// Stands in for the web services that the app reaches besides the file server:
//  - https://server-info.example/server-info.html   (InitialWebInfo: the 2nd link in the body is the file server)
//  - https://cds.geospace.jp/auth/Validate/<CLIENT_ID>/<API_KEY>/   (GeospaceComm: {"authorizeKey": ...})
//  - https://cds.geospace.jp/images/bing/{road,hybrid,aerial}/...   (CDS map tiles)
//  - https://cyberjapandata.gsi.go.jp/xyz/{pale,seamlessphoto}/...   (GSI map tiles)
//  - https://api.geospace.services/api/v1/reverseGeocoding/?lon=..&lat=..&appid=..   (LocationSetter: {"addr": ...})
//  - https://api.mapbox.com/v4/directions/{profile}/{lon1},{lat1};{lon2},{lat2}.json   (MapboxDirections, PathFinder)
package standins

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Locale
import javax.imageio.ImageIO
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class MapServices(
    /** Base URL of the file server, given as the 2nd link of the server-info page. */
    private val fileServerUrl: String,
) {
    /** One solid colour per map type. */
    private val tileColours = mapOf(
        "road" to 0xF2EFE9,
        "hybrid" to 0x4B6B3A,
        "aerial" to 0x5E7A4E,
        "pale" to 0xEEEEEE,
        "seamlessphoto" to 0x6B8E5A,
    )

    fun serverInfo(req: Request): Reply {
        if (req.path != "/server-info.html") return Reply.notFound(req.path)
        return Reply.html(
            """
            <!DOCTYPE html>
            <html><head><meta charset="utf-8"><title>Server information</title></head>
            <body>
            <p><a href="https://server-info.example/">Server information</a></p>
            <p>File server: <a href="$fileServerUrl">$fileServerUrl</a></p>
            <p><a href="https://alt-server.example">Alternate server</a></p>
            </body></html>
            """.trimIndent() + "\n"
        )
    }

    /** Tile key validation on cds.geospace.jp, and its tiles. */
    fun cds(req: Request): Reply {
        val path = req.path
        val auth = Regex("^/auth/Validate/([^/]+)/([^/]+)/?$").find(path)
        if (auth != null) {
            val (clientId, apiKey) = auth.destructured
            val digest = MessageDigest.getInstance("SHA-256").digest("$clientId/$apiKey".toByteArray(Charsets.UTF_8))
            val key = digest.take(16).joinToString("") { String.format("%02x", it) }
            return Reply.json("{\"authorizeKey\": ${jsonString(key)}}\n")
        }
        val tile = Regex("^/images/bing/(road|hybrid|aerial)/.+").find(path) ?: return Reply.notFound(path)
        return tile(tile.groupValues[1], path)
    }

    /** GSI tiles on cyberjapandata.gsi.go.jp. */
    fun gsi(req: Request): Reply {
        val path = req.path
        val tile = Regex("^/xyz/(pale|seamlessphoto)/.+").find(path) ?: return Reply.notFound(path)
        return tile(tile.groupValues[1], path)
    }

    /** A solid 256x256 tile in the map type's colour: JPEG for .jpg/.jpeg requests, PNG otherwise. */
    private fun tile(mapType: String, path: String): Reply {
        val image = BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB)
        image.setRGB(0, 0, 256, 256, IntArray(256 * 256) { tileColours.getValue(mapType) }, 0, 256)
        val jpeg = path.lowercase().let { it.endsWith(".jpg") || it.endsWith(".jpeg") }
        val out = ByteArrayOutputStream()
        ImageIO.write(image, if (jpeg) "jpeg" else "png", out)
        return Reply(200, if (jpeg) "image/jpeg" else "image/png", out.toByteArray())
    }

    /** {"addr": "<text built from the position>"} for api.geospace.services. */
    fun reverseGeocoding(req: Request): Reply {
        if (req.path != "/api/v1/reverseGeocoding/" && req.path != "/api/v1/reverseGeocoding") return Reply.notFound(req.path)
        val lon = req.query["lon"]?.toDoubleOrNull()
        val lat = req.query["lat"]?.toDoubleOrNull()
        if (lon == null || lat == null) return Reply.json("{\"error\": \"lon and lat are required\"}\n", 400)
        val ns = if (lat >= 0) "北緯" else "南緯"
        val ew = if (lon >= 0) "東経" else "西経"
        val addr = String.format(Locale.ROOT, "%s%.5f度 %s%.5f度付近", ns, Math.abs(lat), ew, Math.abs(lon))
        return Reply.json("{\"addr\": ${jsonString(addr)}}\n")
    }

    /** The straight segment between the two waypoints, with its haversine length in metres. */
    fun directions(req: Request): Reply {
        val m = Regex("^/v4/directions/([^/]+)/([^,;/]+),([^,;/]+);([^,;/]+),([^,;/]+)\\.json$").find(req.path)
            ?: return Reply.notFound(req.path)
        val v = m.groupValues.drop(2).map { it.toDoubleOrNull() ?: return Reply.json("{\"message\": \"bad waypoint\"}\n", 400) }
        val (lon1, lat1, lon2, lat2) = v
        val metres = Math.round(haversine(lat1, lon1, lat2, lon2))
        val json = String.format(
            Locale.ROOT,
            "{\"routes\":[{\"distance\":%d,\"geometry\":{\"type\":\"LineString\",\"coordinates\":[[%s,%s],[%s,%s]]}}]}\n",
            metres, lon1.toString(), lat1.toString(), lon2.toString(), lat2.toString()
        )
        return Reply.json(json)
    }

    private fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * 6371008.8 * asin(sqrt(a))
    }
}
