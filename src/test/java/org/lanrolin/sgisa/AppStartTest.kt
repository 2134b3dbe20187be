package org.lanrolin.sgisa

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.download.TileDownloadLayer

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun start() {
        val main = AndroidHost.start()
        val map = main.findViewById<MapView>(R.id.mapViewX)
        assertTrue(map.layerManager.layers.any { it is TileDownloadLayer })
        assertTrue(FtpActivity.bOnceOpened)
        assertTrue(AndroidHost.services.isNotEmpty())
    }
}
