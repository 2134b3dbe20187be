/*
 * Shows a mapsforge MapView inflated from the activity layout. onCreate builds the view first,
 * then sets zoom limits of 8 to 20 and a default position. The lifecycle callbacks forward resume,
 * pause and destroy to mapLayer, and destroy also tears down the view and the graphic factory's
 * bitmap cache.
 */
package org.lanrolin.sgisa.mapsforge

import android.os.Bundle
import android.view.Menu
import android.view.View

import androidx.fragment.app.FragmentActivity

import org.lanrolin.sgisa.R
import org.mapsforge.core.model.LatLong
import org.mapsforge.core.model.MapPosition
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.android.view.MapView
import org.mapsforge.map.layer.download.TileDownloadLayer
import org.mapsforge.map.model.IMapViewPosition

open class WebMapActivity : FragmentActivity() {
    /**
     * onResume, onPause and onDestroy all dereference this field, so it must be assigned before
     * onResume or the lateinit access throws.
     */
    protected lateinit var mapLayer: TileDownloadLayer
    lateinit var mapView: MapView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run first: it sets the content view and fills mapView, which the next call reads.
        createMapViews()
        checkPermissionsAndCreateLayersAndControls()
        // Uses the runtime class, so an open subclass shows its own name.
        title = javaClass.simpleName
    }

     public override fun onResume() {
        super.onResume()
        mapLayer.onResume()
    }

     override fun onPause() {
        super.onPause()
        mapLayer.onPause()
    }

     override fun onDestroy() {
        // The layer and view are released before super.onDestroy, and the shared bitmap cache is
        // cleared after them.
        mapLayer.onDestroy()
        mapView.destroyAll()
        AndroidGraphicFactory.clearResourceMemoryCache()
        super.onDestroy()
    }

    private fun setupMapView() {
        mapView.setZoomLevelMin(8.toByte())
        mapView.setZoomLevelMax(20.toByte())
    }

    private fun createControls() {
        val mvp: IMapViewPosition = mapView.getModel().mapViewPosition
        initializePosition(mvp)
    }

    private fun getZoomLevelMin(): Byte { return mapView.getModel().mapViewPosition.getZoomLevelMin()
    }

    private fun createMapViews() {
        mapView = getMapViewX()
        mapView.setClickable(true)
        mapView.setBuiltInZoomControls(false)
        mapView.mapScaleBar.setVisible(false)
    }

    private fun getInitialPosition() : MapPosition {
        return MapPosition(LatLong(35.6886552, 139.7627985), 13.toByte())

    }

    private fun initializePosition(mvp: IMapViewPosition) : IMapViewPosition  {
        // A center of exactly (0, 0) is taken as unset, and only then is the fixed start position
        // at zoom 13 applied; any other center is kept.
        if (mvp.getCenter() == LatLong(0.0, 0.0)) {
            mvp.setMapPosition(getInitialPosition())
        }
        // The maximum is the constant 20, matching what setupMapView gave the view.
        mvp.zoomLevelMax = getZoomLevelMax()
        mvp.zoomLevelMin = getZoomLevelMin()
        return mvp
    }

    private fun checkPermissionsAndCreateLayersAndControls() {
        setupMapView()
        createControls()
    }

    fun redrawLayers() {
        mapView.layerManager.redrawLayers()
    }

    private fun getMapViewX(): MapView
    {
        // setContentView must come before findViewById, or the lookup finds no view and the cast
        // fails.
        setContentView(getLayoutId())
        return findViewById<View>(getMapViewId()) as MapView
    }

    private fun getLayoutId()  : Int { return R.layout.activity_main }

    private fun getMapViewId()  : Int { return R.id.mapViewX }

    private fun getZoomLevelMax() : Byte { return 20.toByte() }

    /**
     * Returning false means no options menu is shown.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean { return false }
}
