package org.lanrolin.sgisa.camera

import android.os.SystemClock
import android.location.LocationManager
import android.location.Location
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.SessionConfiguration
import android.media.Image
import android.os.Handler
import android.util.Size
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.test.platform.app.InstrumentationRegistry
import androidx.viewpager.widget.ViewPager
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.Base64
import javax.imageio.ImageIO
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.sanselan.Sanselan
import org.apache.sanselan.formats.jpeg.JpegImageMetadata
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants
import org.apache.sanselan.formats.tiff.constants.TiffTagConstants
import org.apache.sanselan.formats.tiff.write.TiffOutputField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.lanrolin.sgisa.AndroidHost
import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.R
import org.lanrolin.sgisa.Workbooks
import org.lanrolin.sgisa.asyncTask.ExcelIN
import org.lanrolin.sgisa.dialogs.ThumbnailDialog
import org.lanrolin.sgisa.fileIO.FileIO
import org.lanrolin.sgisa.fileIO.PhotoIO
import org.mapsforge.core.model.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraDeviceImpl
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** The camera HAL's pixel format of JPEG streams. */
private const val BLOB = 0x21

/** J33 camera, J34 album, J23 thumbnail flick and long press, and the photo rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class PhotoTest {

    private val t1 = "2024/07/01-10:00:00"
    private val t2 = "2024/07/01-10:05:00"
    private val t3 = "2024/07/02-09:00:00"

    /**
     * Starts the app and loads a workbook of three shapes (the second one at the GPS position)
     * with these photos, as the app does when FtpActivity returns a workbook.
     */
    private fun startWithPhotos(photos: List<Triple<Int, String, String>> =
            listOf(Triple(0, "東口", t1), Triple(0, "丸の内", t2), Triple(2, "高架下", t3))): MainActivity {
        val main = AndroidHost.start()
        val book = XSSFWorkbook()
        Workbooks.gisSheet(book, "data", listOf("c", "c"), listOf("名称", "状況"), listOf(
            Workbooks.square(139.7671, 35.6812) to listOf("東京駅", "未完了"),
            Workbooks.square(MainActivity.lngGPS, MainActivity.latGPS) to listOf("押上", "作業完了"),
            Workbooks.square(139.7640, 35.6790) to listOf("有楽町", "未完了")))
        Workbooks.photoSheet(book, photos)
        File(FileIO.downloadDir, "photos.xlsx").outputStream().use { book.write(it) }
        FileIO.XLFilename = "photos.xlsx"
        ExcelIN().execute()
        AndroidHost.idleUntil(60000) { MainActivity.shapeData.dTSelected.rowCount == 3 }
        // The device's GPS fix: the default position, about 5 km from Tokyo station.
        val gps = shadowOf(main.getSystemService(LocationManager::class.java))
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        gps.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 35.710063; longitude = 139.8107
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
        AndroidHost.idle()
        return main
    }

    /** The decoded EXIF UserComment of a photo in the pictures folder. */
    private fun userComment(name: String): String {
        val exif = (Sanselan.getMetadata(File(PhotoIO.pictureDir, name)) as JpegImageMetadata).exif
        val text = exif.findField(ExifTagConstants.EXIF_TAG_USER_COMMENT).stringValue
        return String(Base64.getMimeDecoder().decode(text))
    }

    private fun clickDialogButton(dialog: AlertDialog?, which: Int) {
        dialog!!.getButton(which).performClick()
        AndroidHost.idle()
    }

    private fun tapCamera(main: MainActivity) {
        main.findViewById<View>(R.id.btnCamera).performClick()
        AndroidHost.idle()
    }

    /** A back camera as Robolectric's camera service offers it: 4x zoom, JPEG up to 4000x3000. */
    private fun addBackCamera() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(chars)
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4f)
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(Size(1920, 1080)).addOutputSize(BLOB, Size(640, 480))
            .addOutputSize(BLOB, Size(1920, 1080)).addOutputSize(BLOB, Size(4000, 3000)).build())
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", chars)
        // The frame the camera delivers: a landscape JPEG with the EXIF a camera writes, which
        // leaves turning it upright (orientation 6) to the viewer.
        val jpeg = Workbooks.jpeg("camera", 1920, 1080)
        val exif = (Sanselan.getMetadata(jpeg) as JpegImageMetadata).exif.outputSet
        exif.orCreateRootDirectory.add(TiffOutputField.create(TiffTagConstants.TIFF_TAG_ORIENTATION, exif.byteOrder, 6))
        JpegSurfaceImage.jpeg = ByteArrayOutputStream().also { ExifRewriter().updateExifMetadataLossless(jpeg, it, exif) }.toByteArray()
    }

    /** The app's camera threads that are still running. */
    private fun cameraThreads() = Thread.getAllStackTraces().keys.filter { it.isAlive && it.name.startsWith("Camera") }

    @Test
    @Config(shadows = [FrameCaptureSession::class, JpegSurfaceImage::class, TestCameraDevice::class])
    fun cameraTakesPhotoOfSelectedShape() {
        val main = startWithPhotos()
        addBackCamera()
        MainActivity.shapeData.lstXPoly[0].select()
        tapCamera(main)
        // The shape is about 5 km from the GPS position: the app asks first.
        val ask = main.supportFragmentManager.findFragmentByTag("allowPhotoDlg") as DialogFragment
        clickDialogButton(ask.dialog as AlertDialog, AlertDialog.BUTTON_POSITIVE)
        AndroidHost.runStartedActivity(main) { camera ->
            // The display system hands the preview its surface; the camera then opens.
            val preview = camera.findViewById<TextureView>(R.id.tvCamera)
            val texture = SurfaceTexture(false)
            preview.setSurfaceTexture(texture)
            // The preview session fails to configure: the app says so.
            TestCameraDevice.failSessions = true
            preview.surfaceTextureListener!!.onSurfaceTextureAvailable(texture, 1080, 1920)
            AndroidHost.idleUntil { ShadowToast.getTextOfLatestToast() == "onConfigureFailed" }
            assertEquals("onConfigureFailed", ShadowToast.getTextOfLatestToast())
            // The user switches to another app and back: the camera is closed, then opened again.
            TestCameraDevice.failSessions = false
            val host = InstrumentationRegistry.getInstrumentation()
            host.callActivityOnStop(camera)
            assertEquals(1, TestCameraDevice.closed.size)
            host.callActivityOnRestart(camera)
            host.callActivityOnStart(camera)
            AndroidHost.idleUntil { cameraThreads().isNotEmpty() }
            // Zoom in a few steps, then take the photo: it gets the preview's crop.
            for (step in 48..50) camera.findViewById<SeekBar>(R.id.skZoom).progress = step
            camera.findViewById<View>(R.id.btnCamShutter).performClick()
            AndroidHost.idleUntil(60000) { ShadowToast.getTextOfLatestToast() == "写真を撮影・保存しました。" }
            assertEquals("写真を撮影・保存しました。", ShadowToast.getTextOfLatestToast())
            assertEquals(Rect(1195, 896, 2805, 2104), FrameCaptureSession.still!!.get(CaptureRequest.SCALER_CROP_REGION))
            camera.findViewById<View>(R.id.btnCamRet).performClick()
        }
        // Both camera devices are closed, and the camera's thread has ended.
        assertEquals(2, TestCameraDevice.closed.size)
        assertTrue(AndroidHost.idleUntil { cameraThreads().isEmpty() })
        // The third photo of shape 0, cropped to 3:2 and turned upright.
        assertEquals(listOf("00-00", "00-01", "00-02", "02-00"), PhotoIO.commentList)
        val image = ImageIO.read(File(PhotoIO.pictureDir, "photo-00-02.jpg"))
        assertEquals(1080 to 720, image.width to image.height)
        val exif = (Sanselan.getMetadata(File(PhotoIO.pictureDir, "photo-00-02.jpg")) as JpegImageMetadata).exif
        assertNull(exif.findField(TiffTagConstants.TIFF_TAG_ORIENTATION))
        val comment = userComment("photo-00-02.jpg")
        val format = """撮影時刻>\d{4}/\d\d/\d\d-\d\d:\d\d:\d\d#目標位置>\(139\.76710000, +35\.68120000\)""" +
            """#距離\(m\)>5\d{3}\.\d#方位\(度\)>\d+#index>0#comment>\.\.\."""
        assertTrue(comment, Regex(format.replace("#", "\\$")).matches(comment))
        val time = comment.substring(5, 24)
        assertEquals(time, PhotoIO.dicTimeStampFilename["photo-00-02"])
        assertEquals("...", PhotoIO.dicCommentTimeStamp[time])
        assertEquals(3, PhotoIO.dicPhotoIndex[0])
        assertTrue(Options.bFileUpdated && PhotoIO.bHavePhotoImages)
    }

    @Test
    fun cameraAsksOnlyForFarShapes() {
        val main = startWithPhotos()
        shadowOf(main.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        // Far shape, and the user declines: no camera.
        MainActivity.shapeData.lstXPoly[2].select()
        tapCamera(main)
        val ask = main.supportFragmentManager.findFragmentByTag("allowPhotoDlg") as DialogFragment
        clickDialogButton(ask.dialog as AlertDialog, AlertDialog.BUTTON_NEGATIVE)
        assertNull(shadowOf(main).nextStartedActivityForResult)
        // The shape at the GPS position: the camera opens at once.
        MainActivity.shapeData.lstXPoly[1].select()
        tapCamera(main)
        assertEquals(CameraActivity::class.java.name, shadowOf(main).nextStartedActivityForResult.intent.component!!.className)
    }

    @Test
    fun albumBrowsesCommentsAndDeletes() {
        val main = startWithPhotos()
        // The sheet's comment replaced the photo's own, and the rest of the EXIF comment stays.
        assertEquals("index>0\$comment>東口\$撮影時刻>$t1", userComment("photo-00-00.jpg"))
        tapCamera(main)
        AndroidHost.runStartedActivity(main) { album ->
            album as AlbumActivity
            val pager = album.findViewById<ViewPager>(R.id.vpAlbumGallery)
            val strip = album.findViewById<LinearLayout>(R.id.galleryContainer)
            val editor = album.findViewById<EditText>(R.id.etAlbumComment)
            val page = album.findViewById<TextView>(R.id.tvAlbumPage)
            assertEquals(3, pager.adapter!!.count)
            assertEquals("1 / 3", page.text.toString())
            assertTrue(album.tvExifInfo.text.contains(t1))

            // Edit the first photo's comment, then pick the third photo from the strip.
            editor.requestFocus()
            editor.setText("東口改札")
            strip.getChildAt(2).performClick()
            assertEquals(2, pager.currentItem)
            assertEquals("3 / 3", page.text.toString())
            assertEquals("高架下", editor.text.toString())
            assertTrue(album.tvExifInfo.text.contains(t3))
            assertEquals(2, strip.getChildAt(2).paddingLeft)
            assertEquals("index>0\$comment>東口改札\$撮影時刻>$t1", userComment("photo-00-00.jpg"))

            // Delete the first photo: the second of that shape takes its name.
            strip.getChildAt(0).performClick()
            album.findViewById<View>(R.id.ibTrash).performClick()
            clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE)
            assertEquals(listOf("00-00", "02-00"), PhotoIO.commentList)
            assertEquals(setOf("photo-00-00.jpg", "photo-02-00.jpg"), PhotoIO.pictureDir.list()!!.toSet())
            assertEquals("index>0\$comment>丸の内\$撮影時刻>$t2", userComment("photo-00-00.jpg"))
            assertEquals(2, pager.adapter!!.count)
            assertEquals("1 / 2", page.text.toString())
            assertEquals("丸の内", editor.text.toString())
            assertTrue(album.tvExifInfo.text.contains(t2))

            // Fill every comment from the column 名称, the spinner reporting its choice after
            // layout as on a device.
            System.setProperty("robolectric.useRealSpinnerSelection", "true")
            album.findViewById<Spinner>(R.id.spnrAlbumXComment).setSelection(1)
            AndroidHost.idle()
            System.clearProperty("robolectric.useRealSpinnerSelection")
            clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE)
            assertEquals(listOf("東京駅", "有楽町"), PhotoIO.listPhotoComment())
            assertEquals("index>2\$comment>有楽町\$撮影時刻>$t3", userComment("photo-02-00.jpg"))
            album.findViewById<View>(R.id.btnAlbumRet).performClick()
        }
        assertTrue(Options.bFileUpdated)
    }

    @Test
    fun thumbnailFlicksAndOpensAlbum() {
        val main = startWithPhotos()
        ThumbnailDialog.tappedPos = Point(200.0, 300.0)
        main.showPhotoThumbnail(0)
        AndroidHost.idle()
        val dialog = (main.supportFragmentManager.findFragmentByTag("thumbnailDlg") as DialogFragment).dialog!!
        val image = dialog.findViewById<View>(R.id.thumnail_image)
        val comment = dialog.findViewById<TextView>(R.id.photo_comment)
        fun touch(action: Int, x: Float) = image.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 50f, 0))
        assertEquals("東口", comment.text.toString())
        // Flick right to left: the next photo of the shape, then back round to the first.
        touch(MotionEvent.ACTION_DOWN, 200f); touch(MotionEvent.ACTION_UP, 40f)
        assertEquals("丸の内", comment.text.toString())
        touch(MotionEvent.ACTION_DOWN, 200f); touch(MotionEvent.ACTION_UP, 40f)
        assertEquals("東口", comment.text.toString())
        // Left to right goes back, wrapping to the last photo.
        touch(MotionEvent.ACTION_DOWN, 40f); touch(MotionEvent.ACTION_UP, 200f)
        assertEquals("丸の内", comment.text.toString())
        // A long press opens the album at that photo.
        touch(MotionEvent.ACTION_DOWN, 100f)
        Thread.sleep(700)
        touch(MotionEvent.ACTION_UP, 100f)
        AndroidHost.runStartedActivity(main) { album ->
            assertEquals(1, album.findViewById<ViewPager>(R.id.vpAlbumGallery).currentItem)
            assertEquals("丸の内", album.findViewById<EditText>(R.id.etAlbumComment).text.toString())
            album.findViewById<View>(R.id.btnAlbumRet).performClick()
        }
        assertNull(main.supportFragmentManager.findFragmentByTag("thumbnailDlg"))
    }

    @Test
    fun deletingPhotosRenumbersTheRest() {
        val main = startWithPhotos(listOf(Triple(0, "a", t1), Triple(0, "b", t2), Triple(0, "c", t3),
            Triple(2, "d", "2024/07/03-08:00:00")))
        tapCamera(main)
        // The last photo of a shape: the earlier ones keep their names.
        AndroidHost.runStartedActivity(main) { album ->
            album.findViewById<LinearLayout>(R.id.galleryContainer).getChildAt(2).performClick()
            album.findViewById<View>(R.id.ibTrash).performClick()
            clickDialogButton(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE)
            album.findViewById<View>(R.id.btnAlbumRet).performClick()
        }
        assertEquals(listOf("00-00", "00-01", "02-00"), PhotoIO.commentList)
        assertEquals(listOf("a", "b", "d"), PhotoIO.listPhotoComment())
        assertEquals(2, PhotoIO.dicPhotoIndex[0])
        // A deleted shape (ReInitDialog) takes its photos along; later shapes move down by one.
        AlbumActivity().deletePhotoOfAttr(0)
        assertEquals(listOf("01-00"), PhotoIO.commentList)
        assertEquals(listOf("photo-01-00.jpg"), PhotoIO.pictureDir.list()!!.toList())
        assertEquals("index>1\$comment>d\$撮影時刻>2024/07/03-08:00:00", userComment("photo-01-00.jpg"))
        assertEquals(listOf("d"), PhotoIO.listPhotoComment())
    }
}

/*
 * Robolectric's camera opens, configures sessions and accepts captures, but a capture delivers no
 * frame and its images have no planes. These two shadows stand in for that part of the device.
 */

/** The camera's still capture: each target surface of the request receives one frame. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
class FrameCaptureSession : ShadowCameraCaptureSessionImpl() {
    @Implementation
    override fun capture(request: CaptureRequest, listener: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        for (surface in request.targets) surface.unlockCanvasAndPost(surface.lockCanvas(null))
        still = request
        return 1
    }

    companion object {
        var still: CaptureRequest? = null
    }
}

/** The camera device: notes its close, and fails to configure sessions while [failSessions]. */
@Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl")
class TestCameraDevice : ShadowCameraDeviceImpl() {
    @Implementation
    override fun close() {
        closed.add(this)
        super.close()
    }

    @Implementation
    override fun createCaptureSession(config: SessionConfiguration) {
        if (!failSessions) return super.createCaptureSession(config)
        val session = Shadow.newInstanceOf(Class.forName("android.hardware.camera2.impl.CameraCaptureSessionImpl"))
        config.executor.execute { config.stateCallback.onConfigureFailed(session as CameraCaptureSession) }
    }

    companion object {
        /** The devices closed, each once however often (a device's finalizer closes it too). */
        val closed = mutableSetOf<TestCameraDevice>()
        var failSessions = false
    }
}

/** A frame of the camera's JPEG stream: its one plane holds the JPEG bytes. */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class JpegSurfaceImage : ShadowImageReader.ShadowSurfaceImage() {
    @Implementation
    fun getPlanes(): Array<Image.Plane> = arrayOf(object : Image.Plane() {
        override fun getRowStride() = 0
        override fun getPixelStride() = 0
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(jpeg)
    })

    companion object {
        var jpeg = ByteArray(0)
    }
}
