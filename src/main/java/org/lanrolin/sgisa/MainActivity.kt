/*
 * Runs the main map screen: a mapsforge map view with one base tile layer and a fixed stack of
 * GroupLayers for shapes, markers, labels, photo overlays and a top layer that holds the GPS
 * marker, the target vector and the route line. onCreate wires the views, dialogs and helpers and
 * then calls initMap. initMap waits for the key that GeospaceComm fetches before it builds the
 * tile sources. onResume reloads Options, restores the saved center and zoom, swaps the base layer
 * when the map type has changed, registers sensors and location updates, walks a chain of
 * permission requests, and starts two main-thread Handler loops for route recalculation and
 * GPS-based heading; onPause and onStop undo these steps. The companion object holds the shared
 * state that other classes read, such as the GPS fix, shapeData and the map center and bounds,
 * while the touch and click handlers send user actions to dialogs, file tasks and camera
 * activities.
 */
package org.lanrolin.sgisa

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Point
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.HorizontalScrollView
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.preference.PreferenceManager

import java.lang.ref.WeakReference
import java.math.BigDecimal

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.text.Regex

import org.lanrolin.sgisa.asyncTask.ExcelIN
import org.lanrolin.sgisa.asyncTask.ExcelOUT
import org.lanrolin.sgisa.asyncTask.FtpIO
import org.lanrolin.sgisa.asyncTask.GeospaceComm
import org.lanrolin.sgisa.asyncTask.HitTest
import org.lanrolin.sgisa.asyncTask.HttpIO
import org.lanrolin.sgisa.asyncTask.InitialWebInfo
import org.lanrolin.sgisa.asyncTask.LocationSetter
import org.lanrolin.sgisa.asyncTask.ParamIN
import org.lanrolin.sgisa.asyncTask.PathFinder
import org.lanrolin.sgisa.bounceScrollView.BounceScrollView
import org.lanrolin.sgisa.camera.AlbumActivity
import org.lanrolin.sgisa.camera.CameraActivity
import org.lanrolin.sgisa.dataStructure.ShapeData
import org.lanrolin.sgisa.dataStructure.XPolygon
import org.lanrolin.sgisa.dialogs.AllowPhotoDialog
import org.lanrolin.sgisa.dialogs.AssistDialog
import org.lanrolin.sgisa.dialogs.CellEditDialog
import org.lanrolin.sgisa.dialogs.CryptDialog
import org.lanrolin.sgisa.dialogs.FileUpdateDialog
import org.lanrolin.sgisa.dialogs.InfoDialog
import org.lanrolin.sgisa.dialogs.LabelDialog
import org.lanrolin.sgisa.dialogs.LoggerDialog
import org.lanrolin.sgisa.dialogs.PaintDialog
import org.lanrolin.sgisa.dialogs.ParamSelectDialog
import org.lanrolin.sgisa.dialogs.ReInitDialog
import org.lanrolin.sgisa.dialogs.SearchDialog
import org.lanrolin.sgisa.dialogs.ThumbnailDialog
import org.lanrolin.sgisa.fileIO.FileIO
import org.lanrolin.sgisa.fileIO.PhotoIO
import org.lanrolin.sgisa.fixHeadersTable.AttrTableAdapter
import org.lanrolin.sgisa.fixHeadersTable.FixHeadersTable
import org.lanrolin.sgisa.legend.LegendItem
import org.lanrolin.sgisa.legend.LegendMan
import org.lanrolin.sgisa.mapsforge.BaseActivity
import org.lanrolin.sgisa.mapsforge.DefaultMapScaleBar3
import org.lanrolin.sgisa.mapsforge.Marker3
import org.lanrolin.sgisa.mapsforge.OnlineTileSource3
import org.lanrolin.sgisa.mapsforge.Polyline3
import org.lanrolin.sgisa.mapsforge.RotatingMarker
import org.lanrolin.sgisa.mapsforge.Utils3
import org.lanrolin.sgisa.utils.CryptMan
import org.lanrolin.sgisa.utils.CustomImageView
import org.lanrolin.sgisa.utils.ObjStack
import org.lanrolin.sgisa.utils.Utils
import org.lanrolin.sgisa.webAPI.IdpwAPI
import org.mapsforge.core.graphics.Bitmap
import org.mapsforge.core.graphics.Cap
import org.mapsforge.core.graphics.GraphicFactory
import org.mapsforge.core.graphics.Style
import org.mapsforge.core.model.BoundingBox
import org.mapsforge.core.model.LatLong
import org.mapsforge.map.android.graphics.AndroidGraphicFactory
import org.mapsforge.map.android.util.AndroidUtil
import org.mapsforge.map.layer.GroupLayer
import org.mapsforge.map.layer.LayerManager
import org.mapsforge.map.layer.cache.TileCache
import org.mapsforge.map.layer.download.TileDownloadLayer
import org.mapsforge.map.model.DisplayModel
import org.mapsforge.map.model.IMapViewPosition
import org.mapsforge.map.model.MapViewDimension
import org.mapsforge.map.scalebar.MapScaleBar
import org.mapsforge.map.util.MapViewProjection

/**
 * The activity registers itself as the click, sensor and location listener, so every menu tap,
 * sensor reading and position fix arrives at the overrides below.
 */
class MainActivity : BaseActivity(), View.OnClickListener, SensorEventListener, LocationListener {

	private lateinit var tvInfo: TextView

	// GPS root information
	private var lastUpdate:Long = 0
	/**
	 * onLocationChanged uses lastUpdate and lastProvider together to decide whether a network fix
	 * may replace the last accepted fix; lastUpdate is in the milliseconds of Location.time.
	 */
	private var lastProvider:String = ""

	private var maxHeapSize:Long = 0

	// app. status vars
	private var xMapLayer:Int = 0			//MapLayer の LayerManager における Index 番号
	/**
	 * Indexes both lstTileSource and lstTileCache, which hold five entries each (0..4). onResume
	 * compares it with Options.xMapType to decide whether the base layer must be rebuilt.
	 */
	private var xMapType:Int = 0		//選択した地図ﾀｲﾌﾟのindex
	private var mapType:Int = 0
	/**
	 * These indices fix the drawing order inside mapLayerMan: 0 is the base tiles and 7 is the top
	 * layer. clearLayers, delete and updateLayers remove and reinsert layers at exactly these
	 * positions, so changing a value reorders what is drawn over what.
	 */
	private val xPolyLayer:Int = 1		//ShapeData用
	private val xMarkerLayer:Int = 2	//ShapeData用
	private val xLabelLayer:Int = 3		//ShapeData用
	private val xOverlayLayer:Int = 4	//Photo用
	private val xOverlayMarkerLayer:Int = 5	//Photo用
	private val xOverlayLabelLayer:Int = 6	//Paint用
	private val xTopLayer:Int = 7		//Navi Line用
	/**
	 * Flipped only in the end action of toggleAttr, so it changes after the slide animation
	 * finishes, not when the toggle starts.
	 */
	var bAttrShown=false			//属性ﾃｰﾌﾞﾙｴｸｲｯﾁﾌﾗｸﾞ
	/**
	 * While true, the next ACTION_MOVE records startX/startY as the start of a gesture; ACTION_UP
	 * sets it back to true.
	 */
	private var bActionUp = true		//ﾀｯﾁｲﾍﾞﾝﾄのUPＤＯＷＮの切り分け判定
	/**
	 * Set by any ACTION_MOVE; ACTION_UP clears it again when the finger ended less than about 7 px
	 * from where the move started, so the gesture counts as a tap or long press.
	 */
	private var bActionMove = false			//ﾀｯﾁｲﾍﾞﾝﾄのUPＤＯＷＮの切り分け判定
	/**
	 * -1 means nothing was selected before releaseSelection; reSelect returns early in that case.
	 */
	private var xxSelected = 0			//移動前の選択ﾎﾟﾘｺﾞﾝｲﾝﾃﾞｯｸｽ
	/**
	 * btnRevert pops this stack while it holds entries and only switches the display mode once it
	 * is empty.
	 */
	lateinit var objStack:ObjStack		//編集履歴のｽﾀｯｯｸ本体

	// Navi
	private lateinit var bwHandler: Handler
	/**
	 * bwHandler recalculates the route every 20 s while navigation is on; bwHandler2 derives a
	 * heading from GPS every 2 s. onPause removes both loops and onResume posts them again.
	 */
	private lateinit var bwHandler2: Handler
	/**
	 * Weight given to the previous filtered value: each new sample contributes 0.7 and the old
	 * value 0.3.
	 */
	private val smoothingFactor = 0.3

	// Sensor Data
	private var gpsHeading = 0.0
	/**
	 * Set only by the bwHandler2 loop, when recent GPS movement is long and straight enough to
	 * trust its direction.
	 */
	private var bUseGPSHeading = false

	/**
	 * Stores each reading and recomputes the azimuth from the latest accelerometer and magnetic
	 * values, whichever sensor fired. The first magnetic event switches the cursor to the rotating
	 * arrow bitmap. Filtering sin and cos instead of the angle keeps the result continuous across
	 * ±180 degrees: with a previous heading of 179 and a new sample of -179, a direct average
	 * would give 0.3*179 + 0.7*(-179) = -71.6, whereas the filtered sin and cos still point near
	 * 180.
	 */
	override fun onSensorChanged(event: SensorEvent) {
		when (event.sensor.type) {
			Sensor.TYPE_ACCELEROMETER -> accelerometerValues = event.values.clone()
			Sensor.TYPE_MAGNETIC_FIELD -> {
				magneticValues = event.values.clone()
				if( !bUseRotateCursor ) {
					bUseRotateCursor = true
					setGPSMarker()
				}
			}
		}
		// Both arrays start as zero-filled, not null, so this block runs on every event, even
		// before one of the two sensors has reported.
		magneticValues?.let { mValue ->
			accelerometerValues?.let { aValue ->
				// 傾斜行列・回転行列を取得
		        SensorManager.getRotationMatrix(inR, imat, aValue, mValue)
 		        // Swapping the Y axis for the Z axis gives the azimuth for a device held upright
 		        // rather than lying flat.
 		        SensorManager.remapCoordinateSystem(inR, SensorManager.AXIS_X,
		                SensorManager.AXIS_Z, outR)

		        //向きを取得
		        SensorManager.getOrientation(outR, orientationValues)

				// Low pass filter flow
				lastSin = lastSin * smoothingFactor + sin(orientationValues[0].toDouble()) * (1 - smoothingFactor)
				lastCos = lastCos * smoothingFactor + cos(orientationValues[0].toDouble()) * (1 - smoothingFactor)
				// Uses the GPS-derived heading only when the 2 s loop has flagged it and the user
				// option allows it; otherwise it uses the filtered compass angle converted to
				// degrees.
				rawHeading = if( bUseGPSHeading && Options.bUseGPSHeading ){ gpsHeading } else{
					Math.toDegrees( atan2(lastSin, lastCos) )
				}
				// Rounds to the nearest 10 degrees so that small jitter does not rotate the
				// marker, e.g. 47.3 -> 4.73 -> 5 -> 50.
				heading = (rawHeading/10).roundToInt() *10

				// Only the top layer is redrawn, because the rotating marker lives there.
				if( bUseRotateCursor ) {
					gpsMarker.setBearing(heading)
					topLayer.requestRedraw()
				}
			}
		}
	}

	/**
	 * Sizes the scale bar for the screen width in dp, then builds a new bar on every start. The
	 * >768 and >360 branches set the same values. Example: 411 dp falls in the second branch (50
	 * px high, font 29), while exactly 360 dp fails '> 360' and gets the larger 52 px, font 38
	 * settings.
	 */
	override fun onStart() {
		super.onStart()
		val maxWidth = 270
		when {
			screenSizeDPI.x > 768 -> {
				DefaultMapScaleBar3.BITMAP_HEIGHT =50
				DefaultMapScaleBar3.BITMAP_WIDTH =maxWidth
				DefaultMapScaleBar3.STROKE_EXTERNAL = 7f
				DefaultMapScaleBar3.STROKE_INTERNAL = 4f
				DefaultMapScaleBar3.TEXT_MARGIN = 8
				DefaultMapScaleBar3.fontSize =29
			}
			screenSizeDPI.x > 360 -> {
				DefaultMapScaleBar3.BITMAP_HEIGHT =50
				DefaultMapScaleBar3.BITMAP_WIDTH =maxWidth
				DefaultMapScaleBar3.STROKE_EXTERNAL = 7f
				DefaultMapScaleBar3.STROKE_INTERNAL = 4f
				DefaultMapScaleBar3.TEXT_MARGIN = 8
				DefaultMapScaleBar3.fontSize =29
			}
			screenSizeDPI.x > 320 -> {
				DefaultMapScaleBar3.BITMAP_HEIGHT =52
				DefaultMapScaleBar3.BITMAP_WIDTH =maxWidth
				DefaultMapScaleBar3.STROKE_EXTERNAL = 8f
				DefaultMapScaleBar3.STROKE_INTERNAL = 6f
				DefaultMapScaleBar3.TEXT_MARGIN = 8
				DefaultMapScaleBar3.fontSize =38
			}
			else -> {
				DefaultMapScaleBar3.BITMAP_HEIGHT =40
				DefaultMapScaleBar3.BITMAP_WIDTH =120
				DefaultMapScaleBar3.STROKE_EXTERNAL = 4f
				DefaultMapScaleBar3.STROKE_INTERNAL = 2f
				DefaultMapScaleBar3.TEXT_MARGIN = 4
				DefaultMapScaleBar3.fontSize =12
			}
		}
		// The static DefaultMapScaleBar3 sizes are assigned above, before the bar is constructed
		// here.
		val mapViewPosition: IMapViewPosition = mapView.model.mapViewPosition
		val mapViewDimension: MapViewDimension = mapView.model.mapViewDimension
		val graphicFactory: GraphicFactory = AndroidGraphicFactory.INSTANCE
		val displayModel: DisplayModel = mapView.model.displayModel
		
		scaleBar = DefaultMapScaleBar3(mapViewPosition, mapViewDimension, graphicFactory, displayModel)
		scaleBar.setVisible(true)
		scaleBar.setScaleBarMode(DefaultMapScaleBar3.ScaleBarMode.SINGLE)
		scaleBar.scaleBarPosition = MapScaleBar.ScaleBarPosition.BOTTOM_RIGHT

		mapView.setMapScaleBar(scaleBar)
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		maxHeapSize = Runtime.getRuntime().maxMemory()

		// The companion's weak reference and the application's reference both point to the current
		// instance, so helper classes can reach the activity without being passed it.
		mainActivity = WeakReference( this )
		(getApplication() as SgisApp).mainActivity = this

		// Starts fetching the key that initMap later waits for, so it has to run before initMap.
		GeospaceComm().execute()	// geospace 関連情報取得呼び出し
		resourceMain = resources

		try {
			val packageInfo = packageManager.getPackageInfo(packageName, 0)
			// If the package lookup fails, strVersion keeps its default value "ukn".
			strVersion = packageInfo.versionName
		} catch (e: PackageManager.NameNotFoundException) {
		}

		// Below Android 14 the service starts here; on 14 and later onResume starts it only after
		// location permission is granted.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			ZService.start(this)
		}

		// Must run before any read of Options below, such as bUseAltServer here and xMapType in
		// initMap.
		Options.load()	// 最初に設定する
		Options.OwnedPath = ""	// <root>の設定

		InitialWebInfo().execute()	// 初期情報の取得

		// Get the resolution of the display
        screenSizePxl = Point( resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
        // density converts pixels to dp on the next line: a 1080 px wide screen at density 2.625
        // gives 411 dp.
        density = resources.displayMetrics.density
        scaledDensity = resources.displayMetrics.scaledDensity
        // screenSizeDPI is set here, in onCreate, because onStart reads it right after.
        screenSizeDPI = Point( (screenSizePxl.x/density).toInt(), (screenSizePxl.y/density).toInt())//in DPI

		// Utils Class のインスタンスを生成
		utils = Utils()
		utils.init( this )

		// cryptMan, ObjStack の機能取り込み
		cryptMan = CryptMan()
		// onStop calls cryptMan.enCrypt each time the activity leaves the screen.
		cryptMan.init0( this )

		objStack = ObjStack()
		objStack.init( this  )

		// A temporary instance; the first-time block in onResume replaces it with one that is
		// initialised with this activity.
		legendMan = LegendMan()

		// File読み取り機能の取り込み
		fileIO = FileIO()
		fileIO.init( this  )

		coverImg = findViewById<ImageView>(R.id.coverImg)
		// Parks the cover image off-screen at zero size. onClick returns at once for it, so when
		// it is shown it absorbs taps without triggering anything.
		coverImg.setLeft( this.resources.getDimension(R.dimen.out_of_screen).toInt() )
		coverImg.setTop( this.resources.getDimension(R.dimen.out_of_screen).toInt() )
		coverImg.layoutParams.width = 0
		coverImg.layoutParams.height = 0
		coverImg.bringToFront()
		legendScrollView = findViewById<ScrollView>(R.id.legendScrollView)
		legendView = findViewById<ImageView>(R.id.legendView)
		legendSwiper = findViewById( R.id.legendSwiper )

		tvCopyrightB = findViewById( R.id.copyrightB )
		tvCopyrightW = findViewById( R.id.copyrightW )

		cryptDlg = CryptDialog()
		searchDlg = SearchDialog()
		labelDlg = LabelDialog()
		LabelDialog.bDialogCreated = false	// this labelDlg has built no dialog yet (the flag outlives a recreated activity)
		assistDlg = AssistDialog()
		paramSelectDlg = ParamSelectDialog()
		paintDlg = PaintDialog()
		cellEditDlg = CellEditDialog()
		loggerDialog = LoggerDialog()

		btnXCrypt = findViewById(R.id.btnXCrypt)
		btnXCrypt.visibility = View.INVISIBLE
		btnCellEdit = findViewById(R.id.btnCellEdit)
		btnXDir = findViewById(R.id.btnXDir)
		btnRevert = findViewById(R.id.btnRevert)
		btnXNav = findViewById(R.id.btnXNav)

		// Until the first magnetic reading arrives, setGPSMarker draws the plain round marker.
		bUseRotateCursor = false
		sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
		locManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager

		tableSwiper = findViewById( R.id.tableSwiper )
		// Hidden until toggleAttr opens the table and moves the swiper to just above the table's
		// top edge.
		tableSwiper.translationY = -100f
		tableSwiper.visibility = View.INVISIBLE
		// Returning true consumes every touch on the swiper, and a touch that ends on it closes an
		// open table.
		tableSwiper.setOnTouchListener( object : View.OnTouchListener {
			override fun onTouch(v: View, event: MotionEvent): Boolean {
				// 表示中の属性ﾃｰﾌﾞﾙを閉じる
				if( event.action == MotionEvent.ACTION_UP && bAttrShown ){ toggleAttr() }
				return true
			}
		})

		// Menu Bar
		menuBar = findViewById<BounceScrollView>( R.id.menuBar )
		menuBar.overScrollMode = View.OVER_SCROLL_ALWAYS
		// Runs on every layout pass, so menuHeight follows later size changes as well.
		menuBar.viewTreeObserver.addOnGlobalLayoutListener {
			// メニューバーの高さを取得
			menuHeight = menuBar.height
		}

		// onClick identifies each action by its position in this list (index 0 loads, 1 saves,
		// through 10 for info), so reordering or inserting a button changes which action a button
		// performs.
		menuButtons = arrayListOf<ImageButton>( findViewById(R.id.btnFileLoad)
			,findViewById(R.id.btnFileSave)
			,findViewById(R.id.btnTable)
			,findViewById(R.id.btnSearch)
			,findViewById(R.id.btnPaint)
			,findViewById(R.id.btnLabel)
			,findViewById(R.id.btnOption)
			,findViewById(R.id.btnCamera)
			,findViewById(R.id.btnClear)
			,findViewById(R.id.btnSetMark)
			,findViewById(R.id.btnInfo)
		)

// Tints the menu bar while the alternative download server option is on.
if( Options.bUseAltServer ) {
	// 仮想DLサーバーモード中をUIで知らせる
	menuBar.setBackgroundColor( Color.argb(255, 255, 255, 180) )
}

		findViewById<View>(R.id.btnFileLoad).setOnClickListener(this)
		findViewById<View>(R.id.btnFileSave).setOnClickListener(this)
		findViewById<View>(R.id.btnTable).setOnClickListener(this)
		findViewById<View>(R.id.btnSearch).setOnClickListener(this)
		findViewById<View>(R.id.btnPaint).setOnClickListener(this)
		findViewById<View>(R.id.btnLabel).setOnClickListener(this)
		findViewById<View>(R.id.btnOption).setOnClickListener(this)
		findViewById<View>(R.id.btnCamera).setOnClickListener(this)
		findViewById<View>(R.id.btnClear).setOnClickListener(this)
		findViewById<View>(R.id.btnSetMark).setOnClickListener(this)
		findViewById<View>(R.id.btnInfo).setOnClickListener(this)

		// All these views share the one onClick dispatcher, which tells them apart by identity.
		coverImg.setOnClickListener(this)
		btnXCrypt.setOnClickListener(this)
		btnCellEdit.setOnClickListener(this)
		btnXDir.setOnClickListener(this)
		btnRevert.setOnClickListener(this)
		btnXNav.setOnClickListener(this)

		tvInfo = findViewById( R.id.tvInfo )
		tvInfo.visibility = View.INVISIBLE
		tvInfo.height = 200

		// 仮想ｷｰﾎﾞｰﾄﾞ表示の設定と処理
		attachKeyboardListeners()

		// The table shows itself after its first layout pass, because only then is its size known;
		// until then it stays invisible.
		attrTable = findViewById(R.id.table2d)
		attrTableAdapter = AttrTableAdapter( this )
		attrTable.adapter = attrTableAdapter
		attrTable.visibility = View.INVISIBLE

		// table の表示要求を出した段階では、table の高さ（サイズ）が未定であり、適切な位置に表示することは不可能
		// （attrTable は viewTreeObserver.addOnGlobalLayoutListener の設定を行っている attrTable のインスタンスと同じ）
		attrTable.viewTreeObserver.addOnGlobalLayoutListener {
			attrTable.visibility = View.VISIBLE
		}
		// Starts pushed down by attrHeight; toggleAttr then slides it by its own height.
		val h = resources.getDimensionPixelSize(R.dimen.attrHeight)
		attrTable.translationY = h.toFloat()

		PhotoIO.init( this )

		// 空の図形データで初期化
		shapeData = ShapeData.nullShape

		// Each bringToFront raises a view above the ones before it, so menuBar ends up on top of
		// everything.
		coverImg.bringToFront()
		attrTable.bringToFront()
		btnXDir.bringToFront()
		tvInfo.bringToFront()
		menuBar.bringToFront()

		// Can block this thread for up to 5 s while it waits for the key.
		initMap()

		// Tells onResume to run its one-time setup on the next resume.
		bFirstTimeOnly = true
	}

	override fun onResume() {
		super.onResume()

		// Reloaded on every resume so that changes made on the options page take effect; a changed
		// map type is handled further down.
		Options.load()

		val bSndEfc = Options.bUseSound
		for( menuButton in menuButtons ) { menuButton.isSoundEffectsEnabled = bSndEfc }
		btnXCrypt.isSoundEffectsEnabled = bSndEfc
		btnCellEdit.isSoundEffectsEnabled = bSndEfc
		btnXDir.isSoundEffectsEnabled = bSndEfc
		btnRevert.isSoundEffectsEnabled = bSndEfc
		btnXNav.isSoundEffectsEnabled = bSndEfc

		// xNavSelected holds a polygon index waiting for the route loop, which picks it up within
		// 5 s.
		if( bNavON && xNavSelected >= 0 ){
			Toast.makeText( this, "ナビゲーションを再構成中", Toast.LENGTH_LONG ).show()
		}

		// Runs once per activity creation: startup tone, legend setup, cleanup of the download
		// folder, optional restore of the previous file, and cleanup of the photo folder.
		if( bFirstTimeOnly ){

			// 開始音を鳴らす
			Utils.toneStartup()

			// LegendMan 関連の初期化
			legendMan = LegendMan()
			legendMan.init( this )
			legendMan.clearView()

			// 前回バージョンがあるときは、削除しておく
			val nFilesLeft = fileIO.clearDLFolder( false )

			// When shapes are already loaded or clearDLFolder returns a count of zero or less, the
			// remembered file name is cleared and saved. Otherwise the previous file is reloaded,
			// but only when a name is stored and bRetainFile is on.
			if( shapeData != ShapeData.nullShape || nFilesLeft <= 0 ){
				FileIO.XLFilename = ""
				Options.save()
			}else{
				// （前回はExcelファイルを読取り済み）前回分の再描画を行う
				if( FileIO.XLFilename.isNotEmpty() && Options.bRetainFile ){
					utils.showProgress("処理中...", "実行状態の復元")
					ExcelIN().reLoading().execute()
				}
			}
			// Take Photo 格納フォルダを削除
			PhotoIO.clearPhotoDir()

			// Cleared after the whole block, so later resumes skip it.
			bFirstTimeOnly = false
		}

		// Getting the position from SharedPreferences
		try{
			val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
			zoom = sharedPreferences.getFloat("ZOOM", 14F)
			latPos = sharedPreferences.getString("LATPOS", "35.6886378")!!.toDouble()
			lngPos = sharedPreferences.getString("LNGPOS", "139.7627664")!!.toDouble()
		}catch( e:java.lang.ClassCastException ){
			zoom = 14F
			latPos = 35.6886378
			lngPos = 139.7627664
		}
		// Clamps the zoom to 12..19: a saved 20.5 becomes 19 and 10 becomes 12.
		if (zoom < 12) {
			zoom = 12F
		}
		if (zoom > 19) {
			zoom = 19F
		}
		// Replaces the base layer at index xMapLayer with one built from the tile cache and source
		// of the new type, destroying the old layer first; when the type is unchanged the existing
		// layer is kept.
		if( Options.xMapType != xMapType ) {
			xMapType = Options.xMapType
			if( !mapLayerMan.layers.isEmpty() ) { mapLayerMan.layers.remove(xMapLayer) }
			mapLayer.onDestroy()
			val cache: TileCache = lstTileCache[xMapType]
			mapLayer = TileDownloadLayer(
				cache,
				mapView.model.mapViewPosition,
				lstTileSource[xMapType],
				AndroidGraphicFactory.INSTANCE
			)
			mapLayerMan.layers.add(xMapLayer, mapLayer)
			mapLayer.onResume()
		}
		// lstMapCopyright has five entries in the same order as lstTileSource, so the same index
		// selects the matching notice.
		tvCopyrightB.text = lstMapCopyright[Options.xMapType]
		tvCopyrightW.text = lstMapCopyright[Options.xMapType]

		updatedLatLong = LatLong(latPos, lngPos )
		mapView.setCenter(updatedLatLong)
		mapView.setZoomLevel(zoom.toInt().toByte())

		// Registers every magnetic and accelerometer sensor found; the flags let onPause
		// unregister only when something was registered.
		val sensorList: List<Sensor> = sensorManager.getSensorList(Sensor.TYPE_ALL)
		for (sensor in sensorList) {
			if (sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
				bIsMagSensor = true
			}
			if (sensor.type == Sensor.TYPE_ACCELEROMETER) {
				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI)
				bIsAccSensor = true
			}
		}
		// ACCESS_FINE_LOCATION パーミションの確認。許可されていないときは、許可を求めるダイアログを出現させる
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
			== PackageManager.PERMISSION_GRANTED
		) {
Log.d("Status", "ACCESS_FINE_LOCATION permission OK")
			// blocationsPermission is true only until this chain has been started once (or the
			// location denial has been handled). The chain runs location (1000), then camera
			// (3456), then storage (1234), and onRequestPermissionsResult moves from one request
			// to the next.
			if (blocationsPermission) {
				blocationsPermission = false
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					ZService.start(this)
				}
				if( ContextCompat.checkSelfPermission(
						this,
					Manifest.permission.CAMERA
				)
					!= PackageManager.PERMISSION_GRANTED
				) {
					requestCameraPermission()

				}else{
					// CAMERA permission はALLOWED ⇒ Read/Write Storage permission check
					if( Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 ) {
						val s = Manifest.permission.READ_MEDIA_IMAGES
						if (ContextCompat.checkSelfPermission(this@MainActivity, s) == PackageManager.PERMISSION_GRANTED) {
							// permission の取得を求める
							if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) { }//all OK
							else { ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1234) }
						} // Manifest.permission.READ_MEDIA_IMAGES not granted
						else{ ActivityCompat.requestPermissions(this@MainActivity, arrayOf(s), 1234) }
					}else {
						if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
							if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
								// Do nothing
							} else {
								ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1234)
							}
						} else { ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), 1234) }
					}
				}
			}
		} else {
Log.d("Status", "ACCESS_FINE_LOCATION permission NG")
			// On Android 14 and later the foreground service permission is requested together with
			// location.
			if (blocationsPermission) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 1000)
				} else {
					ActivityCompat.requestPermissions(
						this,
						arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, "android.permission.FOREGROUND_SERVICE"),
						1000
					)
				}
			}
		}
try{
		// Asks for updates every 1500 ms with no minimum distance. Exceptions are swallowed, so a
		// missing permission or provider does not stop onResume.
		locManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 1500, 0f, this )
}catch( e: Exception ){
}
try{
		locManager.requestLocationUpdates( LocationManager.NETWORK_PROVIDER, 1500, 0f, this )
}catch( e: Exception ){
}
		// Rebuilds the marker bitmap, since the cursor mode or the colour options may have changed
		// while the activity was paused.
		setGPSMarker()  // Rotatable Marker or 普通のMarker

		// ナビゲーション中は経路を定期的に再計算する
		bwHandler = Handler(Looper.getMainLooper())
		// First run after 5 s, then every 20 s. A pending xNavSelected is copied into
		// XPolygon.xSelected once and reset to -1, then a route is requested from the current GPS
		// fix to the selected polygon's center.
		bwHandler.postDelayed(object : Runnable {
			override fun run() {

				if( bNavON ){
					if( xNavSelected >= 0 ){ XPolygon.xSelected = xNavSelected ; xNavSelected = -1 	}
					if( XPolygon.xSelected >=0 ) {
						val centerGP = shapeData.lstXPoly.get(XPolygon.xSelected).centerGP
						val straightPath = LatLong(latGPS, lngGPS)
						PathFinder( straightPath, centerGP ).execute()
					}
				}
				bwHandler.postDelayed( this, 20000 )
			}
		}, 5000)

		// Navi
		locHistory = mutableListOf()
		// A five-slot ring of positions. The three indices stay two slots apart, so with 2 s ticks
		// xxHist holds the position from 4 s ago and xxxHist the one from 8 s ago. Seeding every
		// slot with the current position makes the first comparisons see zero movement.
		for( i in 0..4 ){
			locHistory.add( updatedLatLong )
		}
		xHist = 4
		xxHist = 2
		xxxHist = 0

		bwHandler2 = Handler(Looper.getMainLooper())
		// First run after 2 s, then every 2 s. Each tick writes the newest position into slot
		// xHist and compares it with the older slots.
		bwHandler2.postDelayed(object : Runnable {
			override fun run() {
				locHistory[xHist] = updatedLatLong

				// 直前の2点を取り出し、heading角計算
				val d1_0 = locHistory[xHist].latitude - locHistory[xxHist].latitude
				val d1_1 = locHistory[xHist].longitude - locHistory[xxHist].longitude
				val lastVector = LatLong( d1_0, d1_1 )

				// その前の2点を取り出し、heading角計算
				val d2_0 = locHistory[xxHist].latitude - locHistory[xxxHist].latitude
				val d2_1 = locHistory[xxHist].longitude - locHistory[xxxHist].longitude
				val lastVector2 = LatLong( d2_0, d2_1 )

				// 進行ベクトルの長さを評価し、GPSベースでheading角を設定する
				val dg_0 = 2.81764E-8
				// dg_2 is the squared distance, in degrees, between the current position and the
				// one from 4 s ago; a GPS heading is considered only when it reaches half of dg_0.
				val dg_1 = (updatedLatLong.longitude - locHistory[xxHist].longitude) * (updatedLatLong.longitude - locHistory[xxHist].longitude)
				val dg_2 = dg_1 + (updatedLatLong.latitude - locHistory[xxHist].latitude) * (updatedLatLong.latitude - locHistory[xxHist].latitude)
				gpsHeading = 0.0
				deltaHeading = 0.0
				bUseGPSHeading = false

				if( dg_2 >= dg_0/2 ){
					// Converts the atan2 angle, measured counterclockwise from east, into a
					// bearing measured clockwise from north. Moving due north gives atan2 = 90, so
					// the bearing is 0; moving due east gives atan2 = 0, so the bearing is 90.
					gpsHeading = (90 - 180 * atan2(locHistory[xHist].latitude - locHistory[xxHist].latitude, locHistory[xHist].longitude - locHistory[xxHist].longitude) / Math.PI)

					// heading の方向が所定範囲にある（cos > 0.85）かどうかを確認
					val ll = lastVector.longitude * lastVector.longitude + lastVector.latitude * lastVector.latitude
					val ll2 = lastVector2.longitude * lastVector2.longitude + lastVector2.latitude * lastVector2.latitude
					val sq = sqrt(ll * ll2)
					var dhr = -1.0
					// dhr is the cosine between the last two displacement vectors. When either
					// vector has zero length it stays -1, and that value is accepted below as
					// well. Example: vectors (1, 0) and (1, 0.5) give 1/sqrt(1.25) = 0.894, which
					// passes the 0.85 test.
					if( sq > 1.0E-200 ) {
						dhr = (lastVector.longitude * lastVector2.longitude + lastVector.latitude * lastVector2.latitude) / sq
					}
					if( dhr > 0.85 || dhr == -1.0 ){
						bUseGPSHeading = true
						deltaHeading = gpsHeading - rawHeading
					}
				}

				// All three indices advance together modulo 5, which keeps their two-slot spacing.
				xHist ++
				if( xHist == 5 ) { xHist = 0 }

				xxHist ++
				if( xxHist == 5 ) { xxHist = 0 }

				xxxHist ++
				if( xxxHist == 5 ) { xxxHist = 0 }

				bwHandler2.postDelayed( this, 2000 )
			}
		}, 2000)
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

		// FTP 設定画面を呼び出す
		val sgisApp = (getApplication() as SgisApp)
		// On the first resume with no FtpActivity attached to the app, the settings page opens.
		// qReturn marks its first return so that the result handler skips loading a file.
		if( sgisApp.ftpActivity == null ) {
			// 設定情報を取得し終わるまで、Options, Ftp の Getter, Setter は抑止する
			FtpActivity.qReturn = true
			val intent = Intent( getApplicationContext(), FtpActivity::class.java )
			ftpActivityResultLauncher.launch(intent)
		}
	}

	override fun onPause() {
		super.onPause()

		// Store current center/zoom in Shared Preferences
		val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
		// Stored as strings, which is the format onResume reads back.
		val sharedPreferencesEditor = sharedPreferences.edit()
		val mapViewPosition: IMapViewPosition = mapView.model.mapViewPosition
		sharedPreferencesEditor.putFloat("ZOOM", mapViewPosition.getZoomLevel().toFloat())
		sharedPreferencesEditor.putString( "LATPOS", mapViewPosition.getCenter().latitude.toString() )
		sharedPreferencesEditor.putString( "LNGPOS", mapViewPosition.getCenter().longitude.toString() )
		sharedPreferencesEditor.apply()

		// Without this, every resume would add another pair of loops running alongside the old
		// ones.
		bwHandler.removeCallbacksAndMessages(null)
		bwHandler2.removeCallbacksAndMessages(null)
	
		// The attribute table's editor is also closed below, so no edit is left open while paused.
		if( bIsMagSensor || bIsAccSensor ) {
			sensorManager.unregisterListener(this)
			bIsMagSensor = false
			bIsAccSensor = false
		}

		// 編集状態にある attr ﾃｰﾌﾞﾙあれば、強制的に終了させる
		if(  attrTable.bEditing ){ attrTable.stopEditing() }
	}

	/**
	 * Stops location updates, hides a label that is shown decrypted, encrypts again, resets the
	 * crypt dialog and ends navigation.
	 */
	override fun onStop() {
		super.onStop()

		// 位置情報取得の停止
		locManager.removeUpdates(this)

		if( LabelDialog.bShowingCrypted() ) { LabelDialog.hideLabel() }
		cryptMan.enCrypt()
		cryptDlg.reInit()

		if( bNavON ){ stopNavi() }
	}

	override fun onDestroy() {

		// Only empties the list here; the map view owns the cache instances.
		lstTileCache.clear()
		super.onDestroy()
	}

	/**
	 * Dispatches by view identity. The cover image returns before the tap tone plays. The
	 * direction, revert, navigation and legend views return early, and everything else falls
	 * through to the menu-button loop at the end.
	 */
	override fun onClick(view: View) {
		if( view === coverImg ){ return }
		Utils.toneMenuTap()
		if( view === btnXCrypt ){
			if( shapeData != ShapeData.nullShape ){
				if( bAttrShown ){ toggleAttr() }
				cryptDlg.show(supportFragmentManager, "cryptDialog")
			}
		}
		if( view === btnCellEdit ){
			legendMan.close()
			if( shapeData != ShapeData.nullShape ){
				if( XPolygon.xSelected != -1 ) {
					if( AssistDialog.bActive ) {
						assistDlg.dismiss()
						AssistDialog.bActive = false
					}
					cellEditDlg.show(supportFragmentManager, "cellEditDialog")
				}
			}
		}
		// Animates the map to the last accepted GPS fix.
		if( view === btnXDir ){
			val position: IMapViewPosition = mapView.model.mapViewPosition
			position.animateTo( LatLong(latGPS, lngGPS) )
			return
		}
		// Undoes the last edit while the stack has entries. With an empty stack and a loaded sheet
		// that has rows, it ends the paint state and switches the display mode.
		if( view === btnRevert ){
			if( objStack.size() > 0 ){
				objStack.pop()
			}else {
				if( shapeData != ShapeData.nullShape && shapeData.dT.rowCount>0 ) {
					try {
						paintDlg.doRelease()
					}catch( e: Exception ){ }
					// 表示モードを切り替えて再描画する
					ExcelIN().switchDisplayMode()
				}
			}
			return
		}
		// With shapes loaded and no polygon selected, the button opens the logger instead of
		// toggling navigation.
		if( view === btnXNav ){
			// 図形データがあり未選択の時は、ロガーダイアログを表示する
			if( shapeData != ShapeData.nullShape && XPolygon.xSelected == -1 ){
				loggerDialog.show( supportFragmentManager, "loggerDlg" )
				return
			}
			if( bNavON ){
				stopNavi()
			}else{
				if( XPolygon.xSelected != -1 ){
					// ShapePolygon Mode の時の処理
					val polyLL = shapeData.lstXPoly[XPolygon.xSelected].centerGP
					val straightPath = LatLong(latGPS, lngGPS)
					val dist = LocationSetter.distance( straightPath, polyLL )

					// A route is requested only when LocationSetter.distance to the polygon center
					// is below 250000; otherwise the button does nothing.
					if( dist < 250000 ) {
						btnXNav.setImageResource(R.drawable.car2)
						PathFinder( straightPath, polyLL ).execute()
						bNavON = true
					}
				}
			}
			return
		}
		if( view === legendView ){
			// LegendView を切り替えるだけ
			legendView.animate().translationXBy( 200f ).start()
			return
		}

		// Saves mapCenterLL and mapZoom, which are refreshed only on touch-up. A click before any
		// touch therefore stores the center set by initMap and the default zoom of 12.
		saveLocationZoom()
		// Tints the tapped button blue and clears the tint of all the others.
		for (menuButton in menuButtons) {
			if (view as ImageButton === menuButton) {
				menuButton.setColorFilter(Color.argb(0xff, 0, 80, 0xff))

				// Load: needs a valid ID and password. It closes open panels, stops navigation,
				// and asks first through FileUpdateDialog when the loaded shapes have unsaved
				// changes.
				if (menuButton === menuButtons[0]) {
					if (!IdpwAPI.checkIDPW(this)) return
					legendMan.close()

					if (AssistDialog.bActive) {
						assistDlg.dismiss()
						AssistDialog.bActive = false
					}
					if (bAttrShown) {
						toggleAttr()
					}
					if( bNavON ) { stopNavi() }

					if( Options.bFileUpdated && shapeData != ShapeData.nullShape ){
						FileUpdateDialog().show(supportFragmentManager, "fileUpdateDlg")
					}else {
						openFile()
					}

				} else if (menuButton === menuButtons[1]) {
					// Save: the button is disabled while saving. With bUseDropbox set, ExcelOUT
					// does the whole job. Otherwise the file is written locally and then uploaded
					// by HTTP when logged in, or by FTP or HTTP depending on bUseUTF8 once the
					// FtpActivity page has been opened. If none of these applies, a message is
					// shown and the button is enabled again.
					if (!IdpwAPI.checkIDPW(this)) return

					// SHPファイルが読み込まれているときだけ保存
					if (shapeData != ShapeData.nullShape) {
						// [ EXCEL save] Button を使用停止にする
						menuButtons[1].setEnabled(false)

						legendMan.close()

						if (AssistDialog.bActive) {
							assistDlg.dismiss()
							AssistDialog.bActive = false
						}
						if (bAttrShown) {
							toggleAttr()
						}
						fileIO.procDevName()
						if( Options.bUseDropbox ){
							ExcelOUT().execute( "" )
						}else{
							if( Options.bLoggedIn && Options.strUserID.isNotEmpty() ) {
								utils.showProgress("処理中...", "Excelファイル保存")
								ExcelOUT().execute("localOnly")
								HttpIO().execute("put")
							} else {
								if( FtpActivity.bOnceOpened ) {
									utils.showProgress("処理中...", "Excelファイル保存")
									ExcelOUT().execute("localOnly")
									if (FtpActivity.bUseUTF8) {
										FtpIO().execute("put")
									} else {
										HttpIO().execute("put")
									}
								}else{
									Toast.makeText( this, "「読みこみ」ページを開いて対象URLを確認した後、再度保存してください", Toast.LENGTH_LONG ).show()
									menuButtons[1].setEnabled(true)
								}
							}
						}
					}
				} else if (menuButton === menuButtons[2]) {
					legendMan.close()
					toggleAttr()

				} else if (menuButton === menuButtons[3]) {
					legendMan.close()
					// Search dialog を表示する図形ファイルがロードされていなければ、処理終了（重複発動の回避）
					if( shapeData != ShapeData.nullShape ) {
						if( AssistDialog.bActive ){
							assistDlg.dismiss()
							AssistDialog.bActive = false
						}
						if (bAttrShown) {
							toggleAttr()
						}
						searchDlg.show(supportFragmentManager, "searchDialog")
					}
				} else if (menuButton === menuButtons[4]) {
					legendMan.close()
					// 図形ファイルがロードされていなければ、処理終了
					if( shapeData != ShapeData.nullShape ) {
						if( AssistDialog.bActive ){
							assistDlg.dismiss()
							AssistDialog.bActive = false
						}
						if (bAttrShown) {
							toggleAttr()
						}
						// A new PaintDialog is created on each tap, and revert later releases this
						// instance.
						paintDlg = PaintDialog()
						paintDlg.show(supportFragmentManager, "paintDialog")
					}
				} else if( menuButton === menuButtons[5] ){
					legendMan.close()
					// 図形ファイルがロードされていなければ、処理終了
					if( shapeData != ShapeData.nullShape ) {
						if ( AssistDialog.bActive ){
							assistDlg.dismiss()
							AssistDialog.bActive = false
						}
						if (bAttrShown) { toggleAttr() }
						labelDlg.show( supportFragmentManager, "labelDialog")
					}
				} else if( menuButton === menuButtons[6] ){
					legendMan.close()
					if( AssistDialog.bActive ){
						assistDlg.dismiss()
						AssistDialog.bActive = false
					}
					if (bAttrShown) {
						toggleAttr()
					}
					val intent = Intent( applicationContext, OptionPageActivity::class.java )
					optionPageActivityResultLauncher.launch(intent)
					// 遷移時のアニメーションを設定
					overridePendingTransition( R.animator.slide_in_right, R.animator.slide_out_left )
					
				} else if( menuButton === menuButtons[7] ){
					if( shapeData != ShapeData.nullShape ){
						legendMan.close()
						if( AssistDialog.bActive ){
							assistDlg.dismiss()
							AssistDialog.bActive = false
						}
						if( bAttrShown ){ toggleAttr() }

						// Photos are allowed only on the first sheet. The continue skips the rest
						// of this loop pass, so the other buttons keep their tint.
						if( Options.xSheetSelected != 0 ){
							Toast.makeText( this, "写真操作は「1番目」シートだけで可能です", Toast.LENGTH_LONG ).show()
							continue
						}

						// 対象ポリゴンが選択状態にあるときのみ、写真追加が可
						if( XPolygon.xSelected == -1 ){
							if( PhotoIO.commentList.size > 0 ){ openAlbum() }
						}else{
							val manager = getPackageManager()
							val hasCamera = manager.hasSystemFeature( PackageManager.FEATURE_CAMERA_ANY)

							if( hasCamera ){
								val polyLL = shapeData.lstXPoly[XPolygon.xSelected].centerGP
								val straightPath = LatLong(latGPS, lngGPS)
								val dist = LocationSetter.distance(straightPath, polyLL)
								if (dist > 1000) {	// 1 km 以内に近づくことにより、写真突合を許可
									val dialog = AllowPhotoDialog()
									dialog.show(supportFragmentManager, "allowPhotoDlg")
								} else { invokeCameraActivity() }
							}
						}
					}
				} else if( menuButton === menuButtons[8] ){
					legendMan.close()
					if ( AssistDialog.bActive ){
						assistDlg.dismiss()
						AssistDialog.bActive = false
					}
					if (bAttrShown) {
						toggleAttr()
					}
					if( shapeData != ShapeData.nullShape ) {
						ReInitDialog().show( supportFragmentManager, "reinitDlg" )
					}
				} else if( menuButton === menuButtons[9] ){
					legendMan.close()
					if( AssistDialog.bActive ){
						assistDlg.dismiss()
						AssistDialog.bActive = false
					}
					if (bAttrShown) { toggleAttr() }
					// 位置を設定する
					if( !LocationSetter.isBusy ) {
						val ls = LocationSetter().apply{
							locLatLng = mapView.model.mapViewPosition.center
						}
						ls.execute()
					}
				} else if ( menuButton === menuButtons[10]) {
					legendMan.close()

					if ( AssistDialog.bActive ){
						assistDlg.dismiss()
						AssistDialog.bActive = false
					}
					if (bAttrShown) {
						toggleAttr()
					}
					InfoDialog().show( supportFragmentManager, "infoDlg" )
				}
			} else {
				menuButton.setColorFilter(null)
			}
		}
	}

	private lateinit var btnXDir:ImageButton
	private lateinit var btnRevert:ImageButton
	private lateinit var btnXNav:ImageButton
	lateinit var btnXCrypt:ImageButton
	lateinit var btnCellEdit:ImageButton

	private lateinit var gpsMarker: RotatingMarker

	/**
	 * One notice per tile source, in the order initMap adds the sources.
	 */
	private val lstMapCopyright = arrayOf(
		"GEOSPACE 電子地図\u3000\u3000\u3000",
		"GEOSPACE ハイブリッド\u3000",
		"国土地理院（国土基本図）",
		"国土地理院（全国写真）\u3000",
		"GEOSPACE 航空写真\u3000\u3000\u3000",
		)
	private lateinit var tvCopyrightB:TextView
	private lateinit var tvCopyrightW:TextView

	// menuBar 参照用
	private lateinit var menuBar:HorizontalScrollView
	private lateinit var tableSwiper:CustomImageView

	/**
	 * Added to every touch coordinate before projection, so a touch at (500, 800) is treated as
	 * (490, 740).
	 */
	private val dxLong:Int = -10
	private val dxLat:Int = -60

	override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
	}

	/**
	 * Consumes the back key and does nothing with it; every other key returns false.
	 */
	override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
		return (keyCode == KeyEvent.KEYCODE_BACK) //何もしない
	}

	/**
	 * A GPS fix is always accepted. A network fix is accepted only when more than 10 s have passed
	 * since the last accepted fix, or when the last accepted fix was itself from the network.
	 * Example: a GPS fix at t and a network fix at t+5 s are followed by rejection of the network
	 * fix; a network fix at t+11 s is accepted, and later network fixes then pass too.
	 */
	override fun onLocationChanged(location: Location) {
		if( location.provider == LocationManager.GPS_PROVIDER ||
			location.time-lastUpdate > 10000 || lastProvider == LocationManager.NETWORK_PROVIDER ){
			lastUpdate = location.time
			lastProvider = location.provider.toString()
	
			latGPS = location.latitude
			lngGPS = location.longitude
	
			updatedLatLong = LatLong(MainActivity.latGPS, MainActivity.lngGPS)
			gpsMarker.latLong = updatedLatLong
	
			// Keeps the dashed target line running from the current position to the selected
			// polygon's center.
			if( Options.bDrawTargetVector && XPolygon.xSelected != -1 ){
				targetVector3.latLongs[0] = updatedLatLong
				targetVector3.latLongs[1] = shapeData.lstXPoly[XPolygon.xSelected].centerGP
				targetVector3.setVisible(true)	// hidden by a long press; only the option page showed it again
			}
			if( Options.bAlwaysCursorCenter ){
				mapView.setCenter( updatedLatLong )
			}
			redrawLayers()
		}
	}

	override fun onProviderDisabled(provider: String) {
	}

	override fun onProviderEnabled(provider: String) {
	}

	@Deprecated("")
	override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
	}

	override fun onRequestPermissionsResult( requestCode: Int, permissions: Array<String>, grantResults: IntArray ){
		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		// An empty result means the request was cancelled, and then nothing happens.
		if (grantResults.isNotEmpty()) {
       when (requestCode) {
			// A grant moves on to the camera request. A denial shows the settings prompt only the
			// first time.
			1000 -> {   // 位置情報取得に関する許可待ち
				// 位置情報取得に関する許可が得られたかどうかをチェック
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// 位置情報許可された -- 次は、カメラの操作許可の確認
					requestCameraPermission() // 1000⇒3456
				} else {
					if( blocationsPermission ){
						// 位置情報の取得が許可されなかった場合、ユーザに許可を促すダイアログを表示は、はじめの１回のみ
						blocationsPermission = false
						// 問題なければ設定画面に移動
						showRationaleDialog()
					}
				}
			}
			1234 -> {    // Storage Access
				if( grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
				}
			}
			// A grant moves on to the storage request that matches the API level; a denial shows
			// the camera settings prompt.
			3456 -> {    // カメラの操作に関する許可待ち
				// カメラの操作に関する許可が得られたかどうかをチェック
				// Write/Read storage Acccess の permission に進む
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if( Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2 ) {
						requestStoragePermission()
					}else{
						requestStoragePermission_Under32()
					}
				} else { showRationaleDialog2(); }
			}
		}
		}
	}

	private fun showRationaleDialog() {
		AlertDialog.Builder(this)
			.setTitle("位置情報の権限")
			.setMessage("位置情報の権限が設定されておりません。設定から権限を有効にしてください。")
			.setPositiveButton("設定") { dialog, _ -> openAppSettings() ; }
			.setNegativeButton("キャンセル", null)
			.show()
	}

	private fun showRationaleDialog2() {
		AlertDialog.Builder(this)
			.setTitle("カメラの権限の確認")
			.setMessage("カメラの権限が設定されておりません。設定から権限を有効にしてください。")
			.setPositiveButton("設定") { dialog, _ ->
				// 設定画面に移動
				openAppSettings()
			}
			.setNegativeButton("キャンセル", null)
			.show()
	}

	private fun showRationaleDialog3() {
		AlertDialog.Builder(this)
			.setTitle("写真と動画の権限の確認")
			.setMessage("写真と動画の権限が設定されておりません。設定から権限を有効にしてください。")
			.setPositiveButton("設定") { dialog, _ ->
				// 設定画面に移動
				openAppSettings()
			}
			.setNegativeButton("キャンセル", null)
			.show()
	}

	/**
	 * Opens this app's page in the system settings, where the user can grant permissions by hand.
	 */
	private fun openAppSettings() {
		val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
		intent.data = Uri.fromParts("package", packageName, null)
		startActivity(intent)
	}

	// カメラの操作、使用の権限確認ダイアログを表示する
	private fun requestCameraPermission() {
		// On Android 14 and later the foreground service permission is requested with the camera;
		// the result arrives under code 3456.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
		    //カメラの権限が許可されていなければ、許可を求めるダイアログを表示
			ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 3456 )
		}else{
			ActivityCompat.requestPermissions( this,
				arrayOf(Manifest.permission.CAMERA, "android.permission.FOREGROUND_SERVICE" ), 3456  )
		}
	}

	private fun requestStoragePermission() {
		ActivityCompat.requestPermissions( this,
			arrayOf(Manifest.permission.READ_MEDIA_IMAGES),
			1234 )
	}

	private fun requestStoragePermission_Under32() {
		ActivityCompat.requestPermissions( this,
			arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE ), 1234 )
	}

	// Attr. table 表示時のKeyboard 表示 調整
	override fun onWindowFocusChanged(hasFocus: Boolean) {
		// Places the center marker image at half the map height minus 10 px, so it sits over the
		// map's center.
		if( hasFocus ) {
			val ivMarker = findViewById<ImageView>(R.id.center_maker)     // center maker を、mapView の真ん中にくるよう位置調整
			ivMarker.y = (mapView.model.mapViewDimension.dimension.height /2 -10).toFloat()
		}
	}
	
	// Keyboard を表示開始したときの処理などを記述
	override fun onShowKeyboard(keyboardHeight: Int) { if( bAttrShown ){ attrTable.adjustEditorPosy() } }
	/**
	 * Only the keyboard-shown case needs work, and only while the table is open.
	 */
	override fun onHideKeyboard() { }

	//--------  Sensor data  --------
	private var bIsMagSensor = false
	private var bIsAccSensor = false

	/**
	 * 4x4 matrices; SensorManager accepts 16-element arrays as well as 9-element ones.
	 */
	private var inR = FloatArray(matrixSize)
	private var outR= FloatArray(matrixSize)
	private var imat= FloatArray(matrixSize)
	private var orientationValues = FloatArray(3)
	private var magneticValues: FloatArray? = FloatArray(3)
	private var accelerometerValues: FloatArray? = FloatArray(3)

	/**
	 * Turns the finger-up event into one of three gestures. If a marker is being dragged, its
	 * polygon moves to the release point. A press longer than 600 ms without movement clears the
	 * selection, hides the target line and stops navigation. Anything else is a tap, which starts
	 * a HitTest at the touched point when polygons are displayed and no HitTest is running.
	 * Returns true only while a marker is being dragged.
	 */
	override fun onTouchEvent(event: MotionEvent): Boolean {
		eventX = event.x + dxLong;	eventY = event.y + dxLat
		val projection = MapViewProjection(mapView)
		val ll = projection.fromPixels(eventX.toDouble(), eventY.toDouble())
	
		when (event.action) {
			MotionEvent.ACTION_UP -> {
				getMapCenter()
				getMapRect()
				mapZoom = mapView.model.mapViewPosition.getZoomLevel()
				// 移動をチェック
				val l2 = (eventX - startX)*(eventX - startX) + (eventY - startY)*(eventY - startY)
				if( l2 < 50 ){ bActionMove = false }
				val l = event.eventTime - event.downTime
	
				if (Marker3.draggingMarker != null) {
					// ドラッグ中マーカーのポリゴンを取得
					val xPoly = shapeData.findXPoly(Marker3.draggingMarker!!)
					Marker3.draggingMarker = null
					// 離した位置にﾎﾟﾘｺﾞﾝ移動
					val ll2 = MapViewProjection(mapView).fromPixels(eventX.toDouble(), eventY.toDouble())
					xPoly.moveTo(ll2)
					bActionMove = false
					bActionUp = true
					
				} else if (l > 600 && !bActionMove) {
					// 長押し時の処理
					utils.flashMapView()		// map flash
					releaseSelection( true )   // 現在選択中のﾎﾟﾘｺﾞﾝを未選択状態にする
					showTargetVector( false )  // ターゲットvectorを未表示状態に switch
					redrawLayers()             // map 再描画（選択画面ﾎﾟﾘｺﾞﾝの非選択状態化）
					stopNavi( )	// ﾅﾋﾞｹﾞｰｼｮﾝ停止
					if( bActionMove ) bActionMove = false
					bActionUp = true		// 複数回の処理を抑止するため、次にはﾀｯﾁUPからｽﾀｰﾄするようにﾌﾗｸﾞｰｾｯﾄ
				} else {
					// Short Press (1 or more)
					if( bActionMove ){ bActionMove = false }
					// in polygon で　Dialog 表示開始（重複を回避）
					if (shapeData != ShapeData.nullShape) {
						if (shapeData.bPolygonDispMode ) {
							if (!HitTest.isBusy ) {
								HitTest().execute(ll)
							}
						}
					}
					bActionUp = true
				}
			}
			MotionEvent.ACTION_DOWN -> {}
			MotionEvent.ACTION_MOVE -> {
				bActionMove = true
				if (Marker3.draggingMarker != null) {
					Marker3.draggingMarker!!.latLong = ll
					redrawLayers()
					bActionUp = false
					return true
				}else if( bActionUp ){
					bActionUp = false
					startX = eventX
					startY = eventY
				}
			}
		}
		return false
	}

	/**
	 * Hiding also collapses both ends to (0, 0), so onLocationChanged has to set them again before
	 * the line shows.
	 */
	fun showTargetVector( sw:Boolean ){
		if( sw == false ){
			targetVector3.latLongs[0] = LatLong(0.0, 0.0)
			targetVector3.latLongs[1] = LatLong(0.0, 0.0)
		}
		targetVector3.setVisible(sw)
		mapLayerMan.redrawLayers()
	}

	/**
	 * Replaces all six data GroupLayers with empty ones at their fixed indices; the map view is
	 * hidden during the swap. The label layers start hidden, as in initMap.
	 */
	fun clearLayers(){
		mapView.visibility = View.INVISIBLE
		polyLayer = GroupLayer();	mapLayerMan.layers.remove( xPolyLayer );	mapLayerMan.layers.add( xPolyLayer, polyLayer )
		markerLayer = GroupLayer();	mapLayerMan.layers.remove( xMarkerLayer );	mapLayerMan.layers.add( xMarkerLayer, markerLayer )
		labelLayer = GroupLayer();	mapLayerMan.layers.remove( xLabelLayer );	mapLayerMan.layers.add( xLabelLayer, labelLayer )
		overlayLayer = GroupLayer();	mapLayerMan.layers.remove( xOverlayLayer );	mapLayerMan.layers.add( xOverlayLayer, overlayLayer )
		overlayMarkerLayer = GroupLayer();	mapLayerMan.layers.remove( xOverlayMarkerLayer );	mapLayerMan.layers.add( xOverlayMarkerLayer, overlayMarkerLayer )
		overlayLabelLayer = GroupLayer();	mapLayerMan.layers.remove( xOverlayLabelLayer );	mapLayerMan.layers.add( xOverlayLabelLayer, overlayLabelLayer )
		labelLayer.setVisible( false )
		overlayLabelLayer.setVisible( false )
		mapView.visibility = View.VISIBLE
	}

	/**
	 * Rebuilds the polygon, marker and label layers without this polygon's items. Items are
	 * compared by identity, so only these exact objects are dropped, and each new layer goes back
	 * at its fixed index.
	 */
	fun delete( xpoly: XPolygon ){
		val poly = xpoly.polygon
		val marker = xpoly.marker	//MapMarker
		val label = xpoly.label		//Label3
	
		val upolyLayer = polyLayer
		polyLayer = GroupLayer()
		for( item in upolyLayer.layers ){ if( item !== poly ) polyLayer.layers.add(item) }
		mapLayerMan.layers.remove( xPolyLayer );	mapLayerMan.layers.add( xPolyLayer, polyLayer )
	
		val umarkerLayer = markerLayer
		markerLayer = GroupLayer()
		for( item in umarkerLayer.layers ){ if( item !== marker ) markerLayer.layers.add(item) }
		mapLayerMan.layers.remove( xMarkerLayer );	mapLayerMan.layers.add( xMarkerLayer, markerLayer )
	
		val ulabelLayer = labelLayer
		labelLayer = GroupLayer()
		for( item in ulabelLayer.layers ){ if( item !== label ) labelLayer.layers.add(item) }
		mapLayerMan.layers.remove( xLabelLayer );	mapLayerMan.layers.add( xLabelLayer, labelLayer )
	}

	/**
	 * Removes each layer by reference and reinserts it at its fixed index, which puts the current
	 * layer objects back into drawing order.
	 */
	fun updateLayers() {
		mapLayerMan.layers.remove( polyLayer );	mapLayerMan.layers.add( xPolyLayer, polyLayer )
		mapLayerMan.layers.remove( markerLayer );	mapLayerMan.layers.add( xMarkerLayer, markerLayer )
		mapLayerMan.layers.remove( labelLayer );	mapLayerMan.layers.add( xLabelLayer, labelLayer )
		mapLayerMan.layers.remove( overlayLayer );	mapLayerMan.layers.add( xOverlayLayer, overlayLayer )
		mapLayerMan.layers.remove( overlayMarkerLayer );	mapLayerMan.layers.add( xOverlayMarkerLayer, overlayMarkerLayer )
		mapLayerMan.layers.remove( overlayLabelLayer );	mapLayerMan.layers.add( xOverlayLabelLayer, overlayLabelLayer )
	}
	
	lateinit var labelLayer:GroupLayer
	lateinit var markerLayer:GroupLayer
	lateinit var polyLayer:GroupLayer
	lateinit var overlayLayer:GroupLayer
	lateinit var overlayMarkerLayer:GroupLayer
	lateinit var overlayLabelLayer:GroupLayer

	private lateinit var topLayer:GroupLayer
	/**
	 * Lets the permission chain and the location rationale dialog run only once per activity
	 * instance.
	 */
	private var blocationsPermission = true
	private lateinit var targetVector3: Polyline3
	private lateinit var lstTileSource: MutableList<OnlineTileSource3>
	private lateinit var lstTileCache: MutableList<TileCache>
	/**
	 * Assigned only when a polygon was selected, which is also the only case in which reSelect
	 * reads it.
	 */
	private lateinit var xxSelectedXPoly: XPolygon
	private lateinit var scaleBar: DefaultMapScaleBar3
	lateinit var loggerDialog: LoggerDialog
	lateinit var mapLayerMan: LayerManager
	lateinit var legendView: ImageView
	lateinit var labelDlg: LabelDialog
	lateinit var coverImg: ImageView
	lateinit var paintDlg: PaintDialog
	lateinit var legendMan: LegendMan
	lateinit var paramSelectDlg: ParamSelectDialog
	lateinit var legendScrollView: ScrollView
	private lateinit var cryptDlg: CryptDialog
	lateinit var legendSwiper: ImageView
	lateinit var assistDlg: AssistDialog
	private lateinit var cellEditDlg: CellEditDialog
	lateinit var cryptMan: CryptMan
	lateinit var attrTable: FixHeadersTable
	lateinit var attrTableAdapter: AttrTableAdapter
	lateinit var utils: Utils
	lateinit var fileIO: FileIO
	lateinit var searchDlg: SearchDialog

	// 編集選択を解除する（属性ﾃｰﾌﾞﾙの表現を伴う／伴わない２ﾊﾟﾀｰﾝある）
	// 直前に選択されていたﾎﾟﾘｺﾞﾝｲﾝﾃﾞｯｸｽを記憶
	fun releaseSelection( bSwitch:Boolean ){
		// With bSwitch, the table adapter is reloaded from the current sheet, even though the
		// table is not visible. A selected polygon is then deselected and its index remembered, so
		// reSelect can restore it.
		if( bSwitch ){
			// 表示状態にないが、ｾｯﾄだけ
			if( shapeData != ShapeData.nullShape ) {
				attrTableAdapter.setDT(shapeData.dT)
				attrTable.reInit()
				attrTable.adapter = attrTableAdapter
			}
		}
		if( XPolygon.xSelected != -1 ) {
			// 直前選択ﾎﾟﾘｺﾞﾝの保持
			xxSelected = XPolygon.xSelected
			xxSelectedXPoly = shapeData.lstXPoly[xxSelected]
			xxSelectedXPoly.deSelect()
			XPolygon.reInitXOnly()
		}else{
			xxSelected = -1
		}
	}
	/**
	 * Selects the remembered polygon again; does nothing when none was remembered.
	 */
	fun reSelect(){
		// 成功時は、再選択状態にする
		if( xxSelected == -1 ){ return }
		xxSelectedXPoly.select()
	}

	private var bSwitching = false

	/**
	 * Slides the attribute table in or out by its own height. bSwitching ignores calls made while
	 * an animation is running. When closing, the assist dialog is dismissed but its flag stays
	 * true, so the next opening shows it again. The end action flips bAttrShown and places the
	 * swiper 13 px above the table's top edge.
	 */
	fun toggleAttr() {
		if( bSwitching ){ return }
		bSwitching = true

		var translationDistance = -(attrTable.height).toFloat()
		if( bAttrShown ){
			translationDistance = - translationDistance
			if( AssistDialog.bActive ){
				assistDlg.dismiss()
				AssistDialog.bActive = true
			}
			XPolygon.MarkerNullCheck = false
		}else{
			if( AssistDialog.bActive ){
				assistDlg.show(supportFragmentManager, "assistDialog")
			}
		}

		attrTable.animate().translationYBy( translationDistance ).withEndAction() {
			attrTable.invalidate()
			bAttrShown = !bAttrShown
			bSwitching = false
			if( bAttrShown ){
				tableSwiper.translationY = attrTable.getY() -13
				tableSwiper.visibility = View.VISIBLE
				tableSwiper.bringToFront()
			}else{
				tableSwiper.visibility = View.INVISIBLE
			}
		}.start()
	}

	fun invokeCameraActivity() {
		val intent = Intent( applicationContext, CameraActivity::class.java )
		cameraActivityResultLauncher.launch(intent)
		// 遷移時のアニメーションを設定
		overridePendingTransition( R.animator.slide_in_left, R.animator.slide_out_right )
	}

	/**
	 * Uses the camera launcher, whose result callback does nothing.
	 */
	fun openAlbum(){
		val intent = Intent( applicationContext, AlbumActivity::class.java )
		cameraActivityResultLauncher.launch(intent)
		// 遷移時のアニメーションを設定
		overridePendingTransition( R.animator.slide_in_left, R.animator.slide_out_right )
	}

	fun showPhotoThumbnail( xPos:Int ){
		legendMan.close()
		if ( AssistDialog.bActive ){
			assistDlg.dismiss()
			AssistDialog.bActive = false
		}
		if (bAttrShown) {
			toggleAttr()
		}
		// Opens the thumbnail dialog only when PhotoIO reports a photo for this index.
		if( PhotoIO.hasPhotoOfIndex( xPos ) ){
			ThumbnailDialog.mainIndex = xPos
			val dialog = ThumbnailDialog()
			dialog.show(supportFragmentManager, "thumbnailDlg")
		}
	}

	/**
	 * Resets the route to the same hidden two-point line that initMap creates; it does nothing
	 * when navigation is off.
	 */
	fun stopNavi(){
		if( bNavON ) {
			btnXNav.setImageResource(R.drawable.car )
			// End Position を初期化する
			polyRoute3.latLongs.clear()
			val cL = polyRoute3.latLongs
			cL.add(LatLong(0.0, 0.0))
			cL.add(LatLong(0.0, 0.0))
			polyRoute3.setVisible(false)
			bNavON = false
		}
	}

	/**
	 * Opens the FtpActivity page only when bUseDropbox is off; its result is handled by
	 * ftpActivityResultLauncher.
	 */
	fun openFile(){
		if( !Options.bUseDropbox ){
			val intent = Intent( applicationContext, FtpActivity::class.java )
			ftpActivityResultLauncher.launch(intent)
			// 遷移時のアニメーションを設定
			overridePendingTransition( R.animator.slide_in_right, R.animator.slide_out_left )
		}
	}

	private fun getMapCenter(){
		val position: IMapViewPosition = mapView.model.mapViewPosition
		mapCenterLL = position.center
	}

	/**
	 * left and top hold the longitude and latitude spans. BoundingBox takes min latitude, min
	 * longitude, max latitude, max longitude. Example: center (35.0, 139.0) with spans 0.02 and
	 * 0.01 gives 34.995, 138.99, 35.005, 139.01.
	 */
	fun getMapRect(){
		val left = mapView.mapViewProjection.longitudeSpan
		val top = mapView.mapViewProjection.latitudeSpan
		val right = mapCenterLL.longitude + left/2
		val bottom = mapCenterLL.latitude - top/2
		mapBoundingRect = BoundingBox(
			bottom, mapCenterLL.longitude - left/2, mapCenterLL.latitude + top/2, right
		)
	}

	/**
	 * BigDecimal.toPlainString writes plain digits where Double.toString would use exponent form
	 * for very small values; onResume parses either form.
	 */
	private fun saveLocationZoom(){
		val sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(this).edit()
		sharedPreferencesEditor.putFloat("ZOOM", mapZoom.toFloat())
		sharedPreferencesEditor.putString( "LATPOS", BigDecimal.valueOf(mapCenterLL.latitude).toPlainString() )
		sharedPreferencesEditor.putString( "LNGPOS", BigDecimal.valueOf(mapCenterLL.longitude).toPlainString() )
		sharedPreferencesEditor.apply()
	}

	fun showInputScreen( rowNumber:Int ){
		val intent = Intent( application, InputActivity::class.java )
		intent.putExtra( "rowNumber", rowNumber )
		startActivity( intent )
	}

	// 端末名（空白除去）を取得する
	val deviceName: String get() {
		// All whitespace is removed from the name: "My Phone 5" becomes "MyPhone5". Any exception,
		// including one from a missing name, leaves "ukwn".
		var s = "ukwn"
		try{
			val name = Settings.Secure.getString( contentResolver, "bluetooth_name" )
			s = Regex("\\s").replace( name, "" )
		}catch( e: Exception ){ }
		return s
	}

	/**
	 * Uses the round bitmap until a magnetic sensor has reported. After that it picks one of four
	 * arrows by the green-cursor and dark-map options, and also recolours the target line to
	 * match.
	 */
	private fun setGPSMarker() {
		val markerBitmap: Bitmap
		if( !bUseRotateCursor ){
			markerBitmap = AndroidGraphicFactory.convertToBitmap( ResourcesCompat.getDrawable( resources, R.drawable.gps_round, null ))
		}else{
			if( Options.bUseGreenCursor ){
				if( Options.isDarkMap ){
					markerBitmap = AndroidGraphicFactory.convertToBitmap( ResourcesCompat.getDrawable( resources, R.drawable.arrow40_dark_green, null ))
					targetVector3.setStrokeColor( Color.argb(255, 25, 150, 0) )
				}else{
					markerBitmap = AndroidGraphicFactory.convertToBitmap( ResourcesCompat.getDrawable( resources, R.drawable.arrow40_light_green, null ))
					targetVector3.setStrokeColor( Color.argb(255, 20, 240, 0) )
				}
			}else{
				if( Options.isDarkMap ){
					markerBitmap = AndroidGraphicFactory.convertToBitmap( ResourcesCompat.getDrawable( resources, R.drawable.arrow40_dark_red, null ))
					targetVector3.setStrokeColor( Color.argb(255, 210, 60, 165) )
				}else{
					markerBitmap = AndroidGraphicFactory.convertToBitmap( ResourcesCompat.getDrawable( resources, R.drawable.arrow40_light_red, null ))
					targetVector3.setStrokeColor( Color.argb(255, 255, 70, 0) )
				}
			}
		}
		gpsMarker.setBitmap0( markerBitmap )
	}

	private fun initMap(){
		// This sets mapCenterLL before any touch or click reads it. The loop below then blocks
		// this thread in 20 ms steps, for at most 5 s, until the key is non-empty; without the key
		// the CDS maps stay blank, but the app starts.
		getMapCenter()

		// Key情報が取得し終わることを待って、TileSourceの生成を始める
		var nWait = 0
		while( GeospaceComm.GeospaceKey.isEmpty() && nWait++ < 250 ){
			try{ Thread.sleep( 20 )
			}catch( e: Exception ){ }
		}

		// The order of the additions below defines the Options.xMapType indices and has to match
		// lstMapCopyright.
		mapLayerMan = mapView.layerManager
		lstTileSource = mutableListOf()

		// Only the three sources with bReverseXY set receive the fetched key, so a key that is
		// still empty affects only those.
		val s3 = OnlineTileSource3(arrayOf("cds.geospace.jp",))	// Road
		s3.bReverseXY = true
		s3.setName("CDS Road").setAlpha(false).setBaseUrl("/images/bing/road/")
			.setParallelRequestsLimit(32).setProtocol("https").setTileSize(256).setZoomLevelMax(21.toByte())
			.setZoomLevelMin(8.toByte()).setApiKey( GeospaceComm.GeospaceKey )
		lstTileSource.add( s3 )

		val s31 = OnlineTileSource3(arrayOf("cds.geospace.jp",))	// Hybrid
		s31.bReverseXY = true
		s31.setName("CDS Hybrid").setAlpha(false).setBaseUrl("/images/bing/hybrid/")
			.setParallelRequestsLimit(32).setProtocol("https").setTileSize(256).setZoomLevelMax(21.toByte())
			.setZoomLevelMin(8.toByte()).setApiKey( GeospaceComm.GeospaceKey )
		lstTileSource.add( s31 )

		val s31t = OnlineTileSource3( arrayOf("cyberjapandata.gsi.go.jp", ))	// 淡色
		s31t.bReverseXY = false
		s31t.setName("地理院淡色").setAlpha(false).setBaseUrl("/xyz/pale/")
			.setParallelRequestsLimit(32).setProtocol("https").setTileSize(256).setZoomLevelMax(20.toByte())
			.setZoomLevelMin(0.toByte())
		lstTileSource.add( s31t )

		val s31t2 = OnlineTileSource3( arrayOf("cyberjapandata.gsi.go.jp", ))	// 航空写真
		s31t2.bReverseXY = false
		s31t2.setName("地理院航空写真").setAlpha(false).setBaseUrl("/xyz/seamlessphoto/")
			.setParallelRequestsLimit(32).setProtocol("https").setTileSize(256).setZoomLevelMax(20.toByte())
			.setZoomLevelMin(0.toByte()).setExtension("jpg")
		lstTileSource.add( s31t2 )

		val s32 = OnlineTileSource3( arrayOf("cds.geospace.jp", ))	// Aerial
		s32.bReverseXY = true
		s32.setName("CDS Aerial").setAlpha(false).setBaseUrl("/images/bing/aerial/")
			.setParallelRequestsLimit(32).setProtocol("https").setTileSize(256).setZoomLevelMax(21.toByte())
			.setZoomLevelMin(8.toByte()).setApiKey( GeospaceComm.GeospaceKey )
		lstTileSource.add( s32 )
	
		// 初期化
		lstTileCache = mutableListOf()
		// One cache per source, named by index, so tiles of different map types never mix.
		for( i in 0..4 ) {
			val tc = AndroidUtil.createTileCache(this,"mapcache" + i,mapView.model.displayModel.tileSize,
				1.0f,mapView.model.frameBufferModel.overdrawFactor)
			lstTileCache.add( tc )
		}

		xMapType = Options.xMapType

		// 初期設定
		mapLayer = TileDownloadLayer(
			lstTileCache[xMapType],
			mapView.model.mapViewPosition,
			lstTileSource[xMapType],
			AndroidGraphicFactory.INSTANCE )
		// The base layer goes at index 0, below all data layers.
		mapLayerMan.layers.add( xMapLayer, mapLayer )

		polyLayer = GroupLayer()
		markerLayer = GroupLayer()
		labelLayer = GroupLayer()
		overlayLayer = GroupLayer()
		overlayMarkerLayer = GroupLayer()
		overlayLabelLayer = GroupLayer()
		topLayer = GroupLayer()

		labelLayer.setVisible( false )
		overlayLabelLayer.setVisible( false )

		mapLayerMan.layers.add( xPolyLayer, polyLayer )
		mapLayerMan.layers.add( xMarkerLayer, markerLayer )
		mapLayerMan.layers.add( xLabelLayer	, labelLayer )
		mapLayerMan.layers.add( xOverlayLayer	, overlayLayer )
		mapLayerMan.layers.add( xOverlayMarkerLayer, overlayMarkerLayer	 )
		mapLayerMan.layers.add( xOverlayLabelLayer	, overlayLabelLayer	 )
		mapLayerMan.layers.add( xTopLayer, topLayer )

		// Dashed green line, 15 px on and 12 px off, from the position to the selected polygon; it
		// starts hidden with two (0, 0) points.
		var paint = AndroidGraphicFactory.INSTANCE.createPaint()
		paint.setStyle( Style.STROKE )
		paint.setStrokeCap( Cap.ROUND )
		paint.setColor( org.mapsforge.core.graphics.Color.GREEN )
		paint.setDashPathEffect(floatArrayOf(15F, 12F))
		paint.setStrokeWidth( 4.0F )
		targetVector3 = Polyline3( paint, AndroidGraphicFactory.INSTANCE )
		val cL = targetVector3.latLongs
		cL.add( LatLong( 0.0, 0.0 ))
		cL.add( LatLong( 0.0, 0.0 ))
		targetVector3.setVisible( false )
		topLayer.layers.add( targetVector3 )
		paint = Utils3.createPaint( -12541936, 6, Style.STROKE )
		paint.setStyle( Style.STROKE )
		paint.setStrokeCap( Cap.ROUND )
		polyRoute3 = Polyline3( paint, AndroidGraphicFactory.INSTANCE )
		val cL2 = polyRoute3.latLongs
		cL2.add( LatLong( 0.0, 0.0 ))
		cL2.add( LatLong( 0.0, 0.0 ))
		polyRoute3.setVisible( false )
		topLayer.layers.add(polyRoute3)

		// Created with the round bitmap; setGPSMarker replaces the bitmap in onResume.
		gpsMarker = RotatingMarker.createMarker( LatLong( 0.0, 0.0 ), R.drawable.gps_round )	// ここでは、Original marker 指定
		topLayer.layers.add( gpsMarker )

		// 表示順が入れ替わらないように、再登録
		mapLayerMan.layers.remove( topLayer )
		mapLayerMan.layers.add( xTopLayer, topLayer )
	}

	// Activity Intent call 用
	private var optionPageActivityResultLauncher =
		registerForActivityResult(ActivityResultContracts.StartActivityForResult() ) { result ->
			if( result.resultCode == RESULT_OK ){ mapType = Options.xMapType }
	}
	/**
	 * Camera and album results are not used here.
	 */
	private var cameraActivityResultLauncher =
			registerForActivityResult(ActivityResultContracts.StartActivityForResult() ) { result ->
			}

	private var ftpActivityResultLauncher =
		registerForActivityResult(ActivityResultContracts.StartActivityForResult() ) { result ->
			if( FtpActivity.qReturn ){
				// Options, Ftp の設定情報の Getter, Setter は、初回のみ抑止処理を行う
				FtpActivity.qReturn = false
			}else {
				// After the first return, a successful FtpActivity result loads an Excel file if
				// the reader that fetched it flagged one. Otherwise it loads a PRM file.
				if (result.resultCode == RESULT_OK) {
					if (if (FtpActivity.bUseFTP) FtpIO.bReadingExcel else HttpIO.bReadingExcel) {
						utils.showProgress("処理中...", "Excelファイル読み込み")
						ExcelIN().execute()
					} else {
						utils.showProgress("処理中...", "PRMファイル読み込み")
						ParamIN().execute("")
					}
				}
			}
	}

	/**
	 * Static so that tasks, dialogs and helpers can read the shared map and GPS state as
	 * MainActivity members.
	 */
	companion object{
		lateinit var mainActivity:WeakReference<MainActivity>

		/**
		 * Returned as the position until the first fix is accepted, and used by navigation and
		 * photo distance checks.
		 */
		var latGPS = 35.710063
		var lngGPS = 139.8107

		const val bAVD_RUN = false		// 通常はfalse

		lateinit var resourceMain: Resources
		lateinit var menuButtons:ArrayList<ImageButton>
		var lstLegendItem:List<LegendItem> = mutableListOf()		// LegendView にセットするIndexデータ
		var bLegendReady = true

		/**
		 * Set to ShapeData.nullShape in onCreate; comparing with that value is how the code tests
		 * whether any shapes are loaded.
		 */
		lateinit var shapeData: ShapeData

		lateinit var screenSizePxl: Point
		lateinit var screenSizeDPI: Point
		@JvmField var density = 0F
		var menuHeight = 0
		var scaledDensity = 0F
		lateinit var polyRoute3:Polyline3
		var strVersion = "ukn"
		lateinit var updatedLatLong:LatLong
		lateinit var mapCenterLL:LatLong
		lateinit var mapBoundingRect:BoundingBox
		/**
		 * Stays 12 until the first touch-up reads the real zoom.
		 */
		var mapZoom:Byte = 12

		var rawHeading = 0.0

		var eventX = 0F;	var eventY = 0F
		var startX = 0F;	var startY = 0F

		// for Navi
		private var bNavON = false
		private var xNavSelected = -1
		private lateinit var locHistory:MutableList<LatLong>
		private var xHist = 0
		private var xxHist = 0
		private var xxxHist = 0
		private var lastCos = 0.0
		private var lastSin = 0.0

		// Sensor Data
		private lateinit var sensorManager: SensorManager
		private lateinit var locManager: LocationManager
		/**
		 * Being static, it survives activity recreation, which is why onCreate sets it back to
		 * false.
		 */
		private var bUseRotateCursor:Boolean = false
		private var deltaHeading = 0.0
		private var heading = 0

		/**
		 * Set again in onCreate, so the one-time block in onResume runs once per created activity.
		 */
		private var bFirstTimeOnly = true

		/**
		 * Defaults only; onResume overwrites them from SharedPreferences.
		 */
		private var zoom = 14F
		private var latPos = 35.710063
		private var lngPos = 139.8107

		private const val matrixSize = 16
	}
}
