/*
 * Supplies shared settings for a mapsforge tile source: host names and a port fixed at
 * construction, constant timeouts and cache lifetime, and authorization, referer and user agent
 * that always return null. Subclasses read hostNames and port, and call getHostName, which picks
 * one host at random on every call. Two sources are equal when their host arrays match element by
 * element and their ports match, and hashCode uses the same two values.
 */
package org.lanrolin.sgisa.mapsforge

import java.util.Arrays
import java.util.Random

import org.mapsforge.map.layer.download.tilesource.TileSource

abstract class AbstractTileSource3 protected constructor(_hostNames: Array<String>, _port: Int) : TileSource {
    /**
     * 86,400,000 ms is 24 hours.
     */
    private val defaultTimeToLiveVal: Long = 86400000L
    private val timeoutConnectVal: Int = 3000
    private val timeoutReadVal: Int = 4000
    var apiKey = ""

    protected var hostNames: Array<String>
    protected var port: Int

    private val random = Random()
    private val isFollowRedirectsVal = true

    protected var keyName = "key"
    private val authorization: String? = null
    private val referer: String? = null
    private val userAgent: String? = null

    init {
        hostNames = _hostNames
        port = _port
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        } else if (other !is AbstractTileSource3) {
            return false
        } else if (!Arrays.equals(this.hostNames, other.hostNames)) {
            return false
        } else return this.port == other.port
    }

    override fun getDefaultTimeToLive(): Long {
        return this.defaultTimeToLiveVal
    }

    override fun getAuthorization(): String? {
        return authorization
    }

    protected fun getHostName(): String {
        // An empty hostNames array makes Random.nextInt throw IllegalArgumentException.
        return this.hostNames[random.nextInt(this.hostNames.size)]
    }

    override fun getReferer(): String? {
        return referer
    }

    override fun getTimeoutConnect(): Int {
        return this.timeoutConnectVal
    }

    override fun getTimeoutRead(): Int {
        return this.timeoutReadVal
    }

    override fun getUserAgent(): String? {
        return userAgent
    }

    override fun isFollowRedirects(): Boolean {
        return isFollowRedirectsVal
    }

    override fun hashCode(): Int {
        return (Arrays.hashCode(this.hostNames) + 31) * 31 + this.port
    }
}
