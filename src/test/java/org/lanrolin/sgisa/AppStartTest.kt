package org.lanrolin.sgisa

import android.app.Service
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lanrolin.sgisa.asyncTask.GeospaceComm
import org.lanrolin.sgisa.webAPI.FileAPISync
import org.lanrolin.sgisa.webAPI.FileManAPISync
import org.lanrolin.sgisa.webAPI.IdpwAPI
import org.mapsforge.core.model.Tile
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.download.TileDownloadLayer
import org.mapsforge.map.layer.download.tilesource.TileSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startBuildsMapServerBasesAndService() {
        val main = AndroidHost.start()

        // The map key from its service, without JSON quotes, goes into the tile URL, over https only.
        val key = GeospaceComm.GeospaceKey
        assertTrue(key.matches(Regex("[0-9a-f]{32}")))
        val map = main.findViewById<MapView>(R.id.mapViewX)
        val layer = map.layerManager.layers.filterIsInstance<TileDownloadLayer>().single()
        val source = TileDownloadLayer::class.java.getDeclaredField("tileSource")
            .apply { isAccessible = true }.get(layer) as TileSource
        assertEquals("https://cds.geospace.jp/images/bing/road/13/3225/7276.png?key=$key",
            source.getTileUrl(Tile(7276, 3225, 13, 256)).toString())

        // The server page's second link gives the file server and the API bases.
        assertEquals("https://zgis.example", Options.strZgisServer)
        assertEquals("https://zgis.example/@api/fileMan", FileManAPISync.strBaseURI)
        assertEquals("https://zgis.example/@api/file", FileAPISync.strBaseURI)
        assertEquals("https://zgis.example/@api/idpw", IdpwAPI.strBaseURI)

        // ZService runs in the foreground with its notification; FtpActivity was opened once.
        val service = AndroidHost.services.single().get() as Service
        assertTrue(service is ZService)
        assertNotNull(shadowOf(service).lastForegroundNotification)
        assertTrue(FtpActivity.bOnceOpened)
    }
}
