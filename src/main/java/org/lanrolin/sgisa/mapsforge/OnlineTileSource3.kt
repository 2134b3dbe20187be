package org.lanrolin.sgisa.mapsforge

import java.net.URL

import org.mapsforge.core.model.Tile

/**
 * Port of mapsforge OnlineTileSource onto AbstractTileSource3. The port is -1, so each URL uses
 * its protocol's default port. The setters return the source so they can be chained.
 */
class OnlineTileSource3(hostNames: Array<String>) : AbstractTileSource3(hostNames, -1) {
    /**
     * true: the path is zoom/y/x instead of the usual zoom/x/y.
     */
    var bReverseXY = false

    private var alpha = false
    private var baseUrl = "/"
    private var extension = "png"
    private var name = ""
    private var parallelRequestsLimit = 8
    private var protocol = "http"
    private var tileSize = 256
    private var zoomLevelMax: Byte = 18
    private var zoomLevelMin: Byte = 0

    fun setAlpha(alpha: Boolean): OnlineTileSource3 { this.alpha = alpha; return this }

    fun setApiKey(apiKey: String): OnlineTileSource3 { this.apiKey = apiKey; return this }

    fun setBaseUrl(baseUrl: String): OnlineTileSource3 { this.baseUrl = baseUrl; return this }

    fun setExtension(extension: String): OnlineTileSource3 { this.extension = extension; return this }

    fun setName(name: String): OnlineTileSource3 { this.name = name; return this }

    fun setParallelRequestsLimit(limit: Int): OnlineTileSource3 { parallelRequestsLimit = limit; return this }

    fun setProtocol(protocol: String): OnlineTileSource3 { this.protocol = protocol; return this }

    fun setTileSize(tileSize: Int): OnlineTileSource3 { this.tileSize = tileSize; return this }

    fun setZoomLevelMax(zoom: Byte): OnlineTileSource3 { zoomLevelMax = zoom; return this }

    fun setZoomLevelMin(zoom: Byte): OnlineTileSource3 { zoomLevelMin = zoom; return this }

    override fun getParallelRequestsLimit(): Int = parallelRequestsLimit

    override fun getZoomLevelMax(): Byte = zoomLevelMax

    override fun getZoomLevelMin(): Byte = zoomLevelMin

    override fun hasAlpha(): Boolean = alpha

    /**
     * protocol://host/baseUrl + z/x/y.extension (z/y/x with bReverseXY), plus ?keyName=apiKey when
     * a key is set.
     */
    override fun getTileUrl(tile: Tile): URL {
        val first = if (bReverseXY) tile.tileY else tile.tileX
        val second = if (bReverseXY) tile.tileX else tile.tileY
        val sb = StringBuilder(64)
        sb.append(baseUrl).append(tile.zoomLevel.toInt()).append('/').append(first).append('/').append(second)
            .append('.').append(extension)
        if (apiKey.isNotEmpty()) {
            sb.append('?').append(keyName).append('=').append(apiKey)
        }
        return URL(protocol, getHostName(), port, sb.toString())
    }

    // As in mapsforge, the base URL is part of equality, so the map types stay apart.
    override fun equals(other: Any?): Boolean {
        return super.equals(other) && other is OnlineTileSource3 && baseUrl == other.baseUrl
    }

    override fun hashCode(): Int {
        return 31 * super.hashCode() + baseUrl.hashCode()
    }
}
