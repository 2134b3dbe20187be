/*
 * Drives the back camera through Camera2 to show a zoomable preview in a TextureView and to take a
 * still photo that is cropped, tagged with survey data and saved as a numbered JPEG. open() picks
 * the camera and opens it, and the device callback then builds a preview-only session whose
 * onConfigured starts the repeating preview request. takePhoto() replaces that session with one
 * that holds a JPEG ImageReader and fires one capture once it is configured; the capture callback
 * then rebuilds the preview session. The ImageReader listener writes a temp file, crops and
 * rotates it, rewrites its EXIF and saves it under its final name while updating the shared
 * PhotoIO lists. The crop margins cropW and cropH are shared state, so the preview, the zoom and
 * the photo all use the same crop region.
 */
package org.lanrolin.sgisa.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.Image
import android.media.ImageReader
import android.media.MediaActionSound
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.util.Base64
import android.util.Size
import android.util.SparseIntArray
import android.view.Surface
import android.view.TextureView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.core.app.ActivityCompat

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

import kotlin.text.Charsets

import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.asyncTask.LocationSetter
import org.lanrolin.sgisa.dataStructure.XPolygon
import org.lanrolin.sgisa.fileIO.PhotoIO
import org.apache.sanselan.Sanselan
import org.apache.sanselan.formats.jpeg.JpegImageMetadata
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter
import org.apache.sanselan.formats.tiff.TiffImageMetadata
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants
import org.apache.sanselan.formats.tiff.constants.TiffFieldTypeConstants
import org.apache.sanselan.formats.tiff.constants.TiffTagConstants
import org.apache.sanselan.formats.tiff.write.TiffOutputField
import org.mapsforge.core.model.LatLong

/**
 * open() must run before setZoom or takePhoto. rect0 and manager are set only in open(),
 * previewBuilder only in createCaptureSession and previewSession only in onConfigured, so using
 * them any earlier throws for an uninitialized lateinit property.
 */
class Camera2Manager(
    private val preview: TextureView,
    private val context: Context
) {
    /**
     * This is the largest digital zoom factor the camera reports, and setZoom maps its slider onto
     * the range from 1 up to this value.
     */
    private var maxZoom = 0f
    private var cameraDevice: CameraDevice? = null
    /**
     * This is the zoom factor computed by setZoom, and it is read only inside setZoom right after
     * being set; cropW and cropH are what carry the zoom elsewhere.
     */
    private var currentZoom = 1f
    /**
     * takePhoto builds this still-capture request, and sessionStateListener2 submits it once the
     * photo session is configured.
     */
    private var captureBuilder: CaptureRequest.Builder? = null
    /**
     * This handler runs on the camera HandlerThread. Whichever of updatePreview, setZoom or
     * takePhoto runs first creates it, and close() quits its looper and clears it.
     */
    private var backgroundHandler: Handler? = null
    private var mediaActionSound: MediaActionSound? = null
    /**
     * cropW and cropH are the horizontal and vertical margins, in active-array pixels, cut from
     * each side of rect0. A value of 0 means no zoom.
     */
    private var cropW = 0
    private var cropH = 0
    /**
     * This is the buffer size for the preview SurfaceTexture. open() takes it as the first size
     * the stream map lists for SurfaceTexture.
     */
    private lateinit var cameraSize: Size
    private lateinit var previewBuilder: CaptureRequest.Builder
    private lateinit var previewSession: CameraCaptureSession
    private lateinit var manager: CameraManager
    /**
     * This is the sensor active-array size read in open(), and every crop rectangle is built
     * inside its width and height.
     */
    private lateinit var rect0: Rect

    /**
     * Device callbacks go to the looper of the thread that called open(), because openCamera gets
     * a null handler. A successful open leads straight to building the preview session.
     */
    private val cameraDeviceCallback: CameraDevice.StateCallback =
        object : CameraDevice.StateCallback() {
            override fun onOpened(camera: CameraDevice) {
                cameraDevice = camera
                createCaptureSession()
            }

            override fun onDisconnected(camera: CameraDevice) {
                camera.close()
                cameraDevice = null
            }

            override fun onError(camera: CameraDevice, error: Int) {
                if (cameraDevice != null) {
                    cameraDevice!!.close()
                }
                cameraDevice = null
            }
        }
    /**
     * These callbacks belong to the preview-only session. onConfigured is the point where
     * previewSession becomes usable, so setZoom and close depend on it having run.
     */
    private var sessionStateListener: CameraCaptureSession.StateCallback =
        object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                previewSession = session
                updatePreview()
            }

            override fun onConfigureFailed(session: CameraCaptureSession) {
                // From Android P this runs on a pool thread, which has no looper for a toast.
                Handler(context.mainLooper).post {
                    Toast.makeText(context, "onConfigureFailed", Toast.LENGTH_LONG).show()
                }
            }
        }
    /**
     * This fires once the single still capture finishes and rebuilds the preview-only session,
     * which brings the live preview back. The photo session has no repeating request, so the view
     * does not update between the shot and this call.
     */
    var captureListener: CameraCaptureSession.CaptureCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(
            session: CameraCaptureSession,
            request: CaptureRequest,
            result: TotalCaptureResult
        ) {
            super.onCaptureCompleted(session, request, result)
            createCaptureSession()
        }
    }

    //撮影用（カメラ用）
    fun open() {
        // The loop goes over all camera ids and stops at the first back-facing one. maxZoom and
        // rect0 are read before the facing test, so after the loop they hold the back camera's
        // values, or the last camera's values when there is no back camera and nothing is opened.
        try {
            manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            for (id in manager.cameraIdList) {
                val characteristics = manager.getCameraCharacteristics(id)
                //最大ズーム
                maxZoom = characteristics.get<Float>(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)!!
                //ベース画角
                rect0 = characteristics.get<Rect>(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE)!!
                //背面カメラを使用
                val facing = characteristics.get<Int>(CameraCharacteristics.LENS_FACING)
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK) {
                    continue
                }
                //解像度の選択
                val configurationMap =
                    characteristics.get<StreamConfigurationMap>(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
                // The first listed size is taken as it is, and no size is compared with the view.
                cameraSize = configurationMap.getOutputSizes(SurfaceTexture::class.java)[0]
                //権限チェック
                if (ActivityCompat.checkSelfPermission(MainActivity.mainActivity.get()!!, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Without camera permission open() returns before opening, so no device
                    // callback fires and no preview session is ever built.
                    return
                }
                //カメラを開く
                manager.openCamera(id, cameraDeviceCallback, null)
                // The shutter sound is loaded only after openCamera has been called, and
                // sessionStateListener2 plays it when Options.bUseSound is set.
                mediaActionSound = MediaActionSound()
                mediaActionSound!!.load(MediaActionSound.SHUTTER_CLICK)
                break
            }
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    fun close() {
        try {
            // Repeating preview stops before in-flight captures are aborted and the device is
            // closed. A session that was never set up or is already closed skips only these two
            // steps; the device, the shutter sound and the camera thread are released anyway.
            previewSession.stopRepeating()
            previewSession.abortCaptures()
        } catch (e: Exception) {
        } finally {
            cameraDevice?.close()
            cameraDevice = null
            if (mediaActionSound != null) {
                mediaActionSound!!.release()
            }
            // quitSafely lets messages already queued run before the thread ends. Because the
            // handler is cleared, the next updatePreview, setZoom or takePhoto starts a fresh
            // thread.
            backgroundHandler?.looper?.quitSafely()
            backgroundHandler = null
        }
    }

    /**
     * This builds a preview-only session on the TextureView's surface. A true result means the
     * session request was accepted; the session itself arrives later in
     * sessionStateListener.onConfigured, which starts the preview. It is called when the device
     * opens and after each still capture.
     */
    private fun createCaptureSession(): Boolean {
        //サーフェステクスチャの準備ができていなければならない
        if (!preview.isAvailable) {
            // When the TextureView has no surface yet, no session is built and false is returned.
            return false
        }
        //サーフェステクスチャの取得
        val surfaceTexture = preview.surfaceTexture
        // The buffer size is set before the texture is wrapped in a Surface, so preview frames
        // come at cameraSize.
        surfaceTexture!!.setDefaultBufferSize(cameraSize.width, cameraSize.height)
        val previewSurface = Surface(surfaceTexture);
        //キャプチャリクエストの用意
        try {
            // Each call makes a new builder, so updatePreview sets the AF mode and crop region
            // again every time a session is rebuilt. The zoom survives only through cropW and
            // cropH.
            previewBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
        } catch (e: CameraAccessException) {
            return false
        }
        previewBuilder.addTarget(previewSurface)
        try {
            //キャプチャセッションの用意（キャプチャリクエストの送信）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return setCameraDevicecreateCaptureSessionPandLater(previewSurface, sessionStateListener)
            } else {
                return setCameraDevicecreateCaptureSessionBeforeP(previewSurface, sessionStateListener)
            }
        } catch (e: Exception) {
        }
        return false
    }

    /**
     * On Android P and later the session is described by a SessionConfiguration with one output.
     * Its callbacks run on a new cached thread pool made for each call, not on a looper.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    private fun setCameraDevicecreateCaptureSessionPandLater(
        previewSurface: Surface?, sessionStateListener: CameraCaptureSession.StateCallback
    ): Boolean {
        try {
            val outputConfig = List<OutputConfiguration>(1) {
                OutputConfiguration(previewSurface!!)
            }
            val sessionConfig = SessionConfiguration(
                SessionConfiguration.SESSION_REGULAR,
                outputConfig,
                Executors.newCachedThreadPool(),
                sessionStateListener
            )
            cameraDevice!!.createCaptureSession(sessionConfig)
            return true
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
        return false
    }

    /**
     * Before P the surface-list form is used, and the null handler sends the session callbacks to
     * the looper of the calling thread.
     */
    private fun setCameraDevicecreateCaptureSessionBeforeP(
        previewSurface: Surface?, sessionStateListener: CameraCaptureSession.StateCallback
    ): Boolean {
        try {
            cameraDevice!!.createCaptureSession(
                Arrays.asList(previewSurface),
                sessionStateListener,
                null
            )
            return true
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
        return false
    }

    //プレビュー
    private fun updatePreview() {
        //オート フォーカス
        previewBuilder.set(
            CaptureRequest.CONTROL_AF_MODE,
            CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE
        )
        //ズーム表示
        val rect = Rect(
            cropW,
            cropH,
            rect0.width() - cropW,
            rect0.height() - cropH
        )
        // The region is rebuilt from cropW and cropH, so a session rebuilt after a photo keeps the
        // zoom that was last set.
        previewBuilder.set(CaptureRequest.SCALER_CROP_REGION, rect)

        // One camera thread serves the preview, the zoom and the shots until close() ends it.
        if (backgroundHandler == null) {
            val mThread = HandlerThread("CameraPreview")
            mThread.start()
            backgroundHandler = Handler(mThread.getLooper())
        }
        //リクエスト
        try {
            // The repeating request replaces any earlier one on this session, and with a null
            // capture callback no per-frame results are delivered.
            previewSession.setRepeatingRequest(
                previewBuilder.build(),
                null,
                backgroundHandler
            )
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    //ズーム
    fun setZoom(_zoom: Int, _maxZoom: Int) {
        // The slider position _zoom, out of 0.._maxZoom, maps linearly to a factor from 1 up to
        // just under maxZoom, because it divides by _maxZoom + 1. Example: maxZoom 4, _zoom 50 and
        // _maxZoom 99 give 1 + 3 * 0.5 = 2.5. With a 4000x3000 active array the kept area is
        // 1600x1200, so cropW is 1200, cropH is 900 and the region is Rect(1200, 900, 2800, 2100).
        currentZoom = 1 + (maxZoom - 1) * (_zoom.toFloat() / (_maxZoom + 1))
        val minW = (rect0.width() / currentZoom).toInt()
        val minH = (rect0.height() / currentZoom).toInt()
        cropW = (rect0.width() - minW) / 2
        cropH = (rect0.height() - minH) / 2
        val rect = Rect(
            cropW,
            cropH,
            rect0.width() - cropW,
            rect0.height() - cropH
        )
        // Setting the region on previewBuilder and sending the repeating request again applies the
        // zoom to the running preview. Both steps need a configured preview session first.
        previewBuilder.set(CaptureRequest.SCALER_CROP_REGION, rect)

        // This is the same lazy thread creation as in updatePreview, only under a different thread
        // name.
        if (backgroundHandler == null) {
            val mThread = HandlerThread("CameraPreview2")
            mThread.start()
            backgroundHandler = Handler(mThread.getLooper())
        }
        try {
            previewSession.setRepeatingRequest(
                previewBuilder.build(),
                null,
                backgroundHandler
            )
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    //撮影
    fun takePhoto() {
        // This starts a photo and returns once the photo session has been requested; the rest
        // happens in callbacks. sessionStateListener2 captures, captureListener restores the
        // preview, and the ImageReader listener saves the file on the camera thread.
        try {
            val characteristics = manager.getCameraCharacteristics(cameraDevice!!.id)
            val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!

            // The 640x480 size is kept only when the camera lists no JPEG sizes.
            var w = 640
            var h = 480

            val sizes = map.getOutputSizes(ImageFormat.JPEG)

            //適当な解像度を選択
            if (sizes != null) {
                // Sort the sizes by their area in ascending order
                Arrays.sort(sizes) { a, b ->
                    (a.width * a.height) - (b.width * b.height)
                }
                // This picks the smallest-area JPEG size taller than 1000 pixels, or else the
                // largest. Example: 640x480, 1280x720, 1920x1080 and 4000x3000 give 1920x1080,
                // while a list of only 640x480 and 1280x720 falls back to 1280x720.
                for (i in 0 until sizes.size) {
                    if (sizes[i].height > 1000) {
                        w = sizes[i].width
                        h = sizes[i].height
                        break
                    }
                }
                if (h < 1000) {
                    w = sizes[sizes.size - 1].width
                    h = sizes[sizes.size - 1].height
                }
            }
            //画像作成用オブジェクトをつくる
            val imageReader = ImageReader.newInstance(w, h, ImageFormat.JPEG, 1)//これは撮影用
            val outputSurfaces: MutableList<Surface> = ArrayList(2)
            outputSurfaces.add(imageReader.surface)
            // The preview surface is part of the new session too, but no request targets it, so
            // the view keeps its last frame until the preview session is rebuilt.
            outputSurfaces.add(Surface(preview.surfaceTexture))
            captureBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)
            captureBuilder!!.addTarget(imageReader.surface)
            captureBuilder!!.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
            // The photo keeps the zoom of the preview.
            captureBuilder!!.set(
                CaptureRequest.SCALER_CROP_REGION,
                Rect(cropW, cropH, rect0.width() - cropW, rect0.height() - cropH)
            )
            // ORIENTATIONS maps ROTATION_0 to 90, so the camera is asked for a JPEG turned 90
            // degrees; the display rotation is not consulted.
            captureBuilder!!.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATIONS[Surface.ROTATION_0])
            val picDir = File(PhotoIO.pictureDir.getAbsolutePath())
            // Every shot goes through this same temp file in the picture directory, and setExif
            // deletes it once the final file is written.
            val picTempFile: File = File(picDir, "pic_temp.jpg")

            //リスナーを受け取って処理
            val onImageAvailableListener: ImageReader.OnImageAvailableListener =
                object : ImageReader.OnImageAvailableListener {
                    // cropImage fills orgExif, wx and hx and setExif reads them, so for each image
                    // those two must run in that order.
                    var orgExif: TiffImageMetadata? = null
                    var wx: Int = 0
                    var hx: Int = 0
                    override fun onImageAvailable(imageReader: ImageReader) {
                        var image: Image? = null
                        try {
                            // acquireLatestImage can return null. That case, and any failure in
                            // the steps below, ends in the catch, which closes the image and shows
                            // the error toast.
                            image = imageReader.acquireLatestImage()
                            val buffer = image.planes[0].buffer
                            val bytes = ByteArray(buffer.capacity())
                            buffer.get(bytes)
                            saveImage(bytes)//保存
                            if (!cropImage()) {//切り取り
                                throw Exception()
                            }
                            if (!setExif()) {//Exifの書き込み、改名
                                throw Exception()
                            }
                        } catch (e: Exception) {
                            if (image != null) {
                                image.close()
                            }
                            Toast.makeText(context, "写真撮影に失敗しました。\n${e.localizedMessage}", Toast.LENGTH_LONG).show()//メッセージを表示
                            return
                        }
                        if (image != null) {
                            image.close()
                        }
                        //メッセージを表示
                        Toast.makeText(context, "写真を撮影・保存しました。", Toast.LENGTH_LONG).show()
                    }

                    // This writes the JPEG bytes unchanged, overwriting the temp file. An
                    // exception from the write reaches the catch in onImageAvailable after the
                    // stream is closed.
                    private fun saveImage(data: ByteArray) {
                        //保存
                        var output: OutputStream? = null
                        try {
                            output =
                                FileOutputStream(picTempFile)
                            output.write(data)
                        } finally {
                            if (null != output) {
                                output.close()
                            }
                        }
                    }

                    // The camera's EXIF is read here, before the temp file is overwritten below by
                    // the re-encoded bitmap, so setExif can still use it. The method returns false
                    // when the metadata is not JPEG metadata, and onImageAvailable reports that as
                    // a failure.
                    private fun cropImage(): Boolean {
                        //切り出し
                        val metadata = Sanselan.getMetadata(picTempFile)
                        orgExif = null
                        if (metadata is JpegImageMetadata) {
                            orgExif = metadata.exif
                            val bitmap = BitmapFactory.decodeStream(FileInputStream(picTempFile))
                            val bitmap2: Bitmap
                            //必要な面積だけを取得
                            if (bitmap.width > bitmap.height) {
                                val s = bitmap.height * 2 / 3
                                val bitmap0 = Bitmap.createBitmap(
                                    bitmap,
                                    (bitmap.width - s) / 2,
                                    0,
                                    s,
                                    bitmap.height
                                )
                                val m = Matrix()
                                m.postRotate(90f)
                                bitmap2 = Bitmap.createBitmap(
                                    bitmap0, 0, 0,
                                    bitmap0.width, bitmap0.height,
                                    m, true
                                )
                            } else {
                                val s = bitmap.width * 2 / 3
                                bitmap2 = Bitmap.createBitmap(
                                    bitmap,
                                    0,
                                    (bitmap.height - s) / 2,
                                    bitmap.width,
                                    s
                                )
                            }
                            // wx and hx carry the new size to setExif, which writes them into the
                            // width and length tags.
                            wx = bitmap2.width
                            hx = bitmap2.height
                            //再び保存、上書き
                            if (picTempFile.exists()) {
                                picTempFile.delete()
                            }
                            val outputStream = FileOutputStream(picTempFile)
                            // The bitmap is compressed at quality 100, and the result replaces the
                            // temp file that ExifRewriter reads in setExif.
                            bitmap2.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                            outputStream.flush()
                            outputStream.close()
                            return true
                        }
                        return false
                    }

                    // This builds the comment, writes the final file with the new EXIF, deletes
                    // the temp file and records the name in the PhotoIO lists. The shape it works
                    // on is the one in XPolygon.xSelected.
                    private fun setExif(): Boolean {
                        //Exifに文字列を設定
                        val selected = XPolygon.xSelected
                        //写真インデックスを決定
                        var index: Int
                        // This is a per-shape counter: the first photo of a shape gets index 0,
                        // and later photos get the stored value.
                        if (PhotoIO.dicPhotoIndex.get(selected) == null) {
                            PhotoIO.dicPhotoIndex[selected] = 0
                            index = 0
                        } else {
                            index = PhotoIO.dicPhotoIndex[selected]!!
                        }

                        // Both numbers are padded to two digits, so selected 3 with index 0 gives
                        // "03-00". Values of 100 and above print three digits, and then string
                        // order differs from numeric order, for example "100-00" sorts before
                        // "99-00".
                        val desFileIndex = String.format("%02d-%02d", selected, index)

                        // The counter is advanced here, before the file is written, so an
                        // exception later in this method still uses up the index.
                        PhotoIO.dicPhotoIndex[selected] = index + 1//インクリメント

                        //コメントを設定
                        var strXComment = "..."
                        // xPosForceComment is a 1-based column of the selected row; 0 turns it off
                        // and keeps the "..." comment.
                        if (PhotoIO.xPosForceComment > 0) {
                            val row = MainActivity.shapeData.dT.rows[selected]
                            val rowStr = row!!.rowData
                            // Example: xPosForceComment 2 and rowData ["A", "B"] give "B". With
                            // only one column the setting is reset to 0, which also turns it off
                            // for later photos.
                            if (rowStr.size > PhotoIO.xPosForceComment - 1) {
                                strXComment = rowStr[PhotoIO.xPosForceComment - 1]
                            } else {
                                PhotoIO.xPosForceComment = 0
                            }
                        }
                        // The time stamp has one-second resolution, and the same string becomes
                        // the key in dicCommentTimeStamp below.
                        val sdf = SimpleDateFormat("yyyy/MM/dd-HH:mm:ss", Locale.JAPAN)
                        val timeStamp = sdf.format(Date())

                        // The comment is a run of key>value pairs, each ended by '$' except the
                        // last: the time, the target position as longitude then latitude, the
                        // distance from the GPS fix to the shape centre, the heading truncated to
                        // whole degrees, the shape index and the comment text.
                        val comment = StringBuilder()
                        comment.append("撮影時刻>$timeStamp$")

                        val pt = MainActivity.shapeData.lstXPoly[selected].centerGP
                        comment.append(String.format("目標位置>(%12.8f, %12.8f)$", pt.longitude, pt.latitude))

                        val gp = LatLong(MainActivity.latGPS, MainActivity.lngGPS)
                        val distance = LocationSetter.distance(gp, pt)

                        comment.append(String.format("距離(m)>%.1f$", distance))
                        comment.append(String.format("方位(度)>%d$", MainActivity.rawHeading.toInt()))
                        comment.append(String.format("index>%d$", selected))

                        comment.append("comment>$strXComment")

                        // Base64.DEFAULT inserts line breaks into longer output and ends with a
                        // newline.
                        val bImagePlainBase64 =
                            Base64.encode(comment.toString().toByteArray(Charsets.UTF_8), Base64.DEFAULT)
                        // Base64 output is ASCII, so the UTF-8 bytes taken below equal the encoded
                        // text, and the Japanese keys are kept intact inside the encoding.
                        val imagePlainBase64 = String(bImagePlainBase64, Charsets.UTF_8)

                        //ここを書き変える
                        val userCommentTag =
                            ExifTagConstants.EXIF_TAG_USER_COMMENT//UserComment
                        // The output set starts from the camera's original EXIF saved by
                        // cropImage, so the other camera tags carry over into the final file.
                        val outputSet = orgExif!!.outputSet
                        val exifDirectory = outputSet.orCreateExifDirectory
                        // Removing the field before adding it leaves a single UserComment field.
                        exifDirectory.removeField(userCommentTag)

                        val comments = imagePlainBase64.toByteArray(Charsets.UTF_8)
                        // The field uses the tag's first allowed data type, with a count equal to
                        // the byte length of the Base64 text.
                        val commentField = TiffOutputField(
                            userCommentTag,
                            userCommentTag.dataTypes[0],
                            comments.size,
                            comments
                        )
                        exifDirectory.add(commentField)

                        // ImageWidth and ImageLength are set to the cropped size held in wx and
                        // hx, each stored as one LONG in the output set's byte order.
                        var sizeField: TiffOutputField = TiffOutputField(
                            TiffTagConstants.TIFF_TAG_IMAGE_WIDTH,
                            TiffFieldTypeConstants.FIELD_TYPE_LONG,
                            1, TiffFieldTypeConstants.FIELD_TYPE_LONG
                                .writeData(
                                    intArrayOf(
                                        wx
                                    ), outputSet.byteOrder!!
                                )
                        )
                        exifDirectory.removeField(TiffTagConstants.TIFF_TAG_IMAGE_WIDTH)
                        exifDirectory.add(sizeField)
                        sizeField = TiffOutputField(
                            TiffTagConstants.TIFF_TAG_IMAGE_LENGTH,
                            TiffFieldTypeConstants.FIELD_TYPE_LONG,
                            1, TiffFieldTypeConstants.FIELD_TYPE_LONG
                                .writeData(
                                    intArrayOf(
                                        hx
                                    ), outputSet.byteOrder!!
                                )
                        )
                        exifDirectory.removeField(TiffTagConstants.TIFF_TAG_IMAGE_LENGTH)
                        exifDirectory.add(sizeField)
                        // The Exif pixel dimension tags are dropped rather than rewritten.
                        exifDirectory.removeField(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_WIDTH)
                        exifDirectory.removeField(ExifTagConstants.EXIF_TAG_EXIF_IMAGE_LENGTH)
                        // cropImage has turned the pixels upright, so the camera's orientation tag
                        // would have viewers turn them once more.
                        outputSet.removeField(TiffTagConstants.TIFF_TAG_ORIENTATION)

                        // The name takes the form "photo-03-00", and an existing file with that
                        // name is replaced.
                        val desFileName = "photo-" + desFileIndex
                        //最終的なファイルに保存、前のは消す
                        val desFile = File(picDir, "$desFileName.jpg")
                        if (desFile.exists()) {
                            desFile.delete()
                        }
                        //保持
                        val os: OutputStream =
                            FileOutputStream(desFile)
                        val bos: OutputStream =
                            BufferedOutputStream(os)

                        val exifRewriter = ExifRewriter()
                        // This copies the image data of the re-encoded temp file into the final
                        // file and writes outputSet as its EXIF. Closing bos flushes the buffer
                        // before the underlying stream is closed.
                        exifRewriter.updateExifMetadataLossless(picTempFile, bos, outputSet)
                        bos.close()
                        os.close()
                        //保存された（はず）
                        picTempFile.delete()

                        //以下、desFileIndexの文字列の昇順に追加するだけ
                        var pos = 0
                        for (item in PhotoIO.commentList) {
                            if (item.compareTo(desFileIndex) > 0) {
                                break
                            }
                            pos++
                        }
                        PhotoIO.commentList.add(pos, desFileIndex)

                        //辞書を更新
                        PhotoIO.dicCommentTimeStamp.put(timeStamp, strXComment)
                        // dicCommentTimeStamp is keyed by the one-second time stamp, so two photos
                        // taken within the same second share one entry and the later comment wins.
                        // This line maps the file name, without ".jpg", to that time stamp.
                        PhotoIO.dicTimeStampFilename.put(desFileName, timeStamp)

                        return true
                    }
                }
            // The listener is bound to the camera thread, so the file work above runs there rather
            // than on the caller's thread, and its toasts use that thread's looper.
            if (backgroundHandler == null) {
                val mBackgroundThread = HandlerThread("CameraPicture")
                mBackgroundThread.start()
                backgroundHandler = Handler(mBackgroundThread.getLooper())
            }
            //画像生成を受け取るリスナーを設定
            imageReader.setOnImageAvailableListener(
                onImageAvailableListener,
                backgroundHandler
            )
            // Creating this session replaces the preview session. The capture itself is issued
            // from sessionStateListener2.onConfigured, not here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setCameraDevicecreateCaptureSessionPandLater2(outputSurfaces, sessionStateListener2)
            } else {
                setCameraDevicecreateCaptureSessionBeforeP2(outputSurfaces, sessionStateListener2)
            }
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }

    /**
     * This works like the preview version but makes one OutputConfiguration per surface, here the
     * JPEG reader and the preview.
     */
    @RequiresApi(api = Build.VERSION_CODES.P)
    private fun setCameraDevicecreateCaptureSessionPandLater2(
        lstSurface: MutableList<Surface>,
        sessionStateListener2: CameraCaptureSession.StateCallback
    ): Boolean {
        val outputConfig = List<OutputConfiguration>(lstSurface.size) {
            OutputConfiguration(lstSurface[it])
        }
        val sessionConfig = SessionConfiguration(
            SessionConfiguration.SESSION_REGULAR,
            outputConfig,
            Executors.newCachedThreadPool(),
            sessionStateListener2
        )
        try {
            cameraDevice!!.createCaptureSession(sessionConfig)
            return true
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
        return false;
    }

    private fun setCameraDevicecreateCaptureSessionBeforeP2(
        lstSurface: MutableList<Surface>,
        sessionStateListener2: CameraCaptureSession.StateCallback
    ): Boolean {
        try {
            cameraDevice!!.createCaptureSession(lstSurface, sessionStateListener2, null)
            return true
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
        return false;
    }

    /**
     * This issues the single still capture on the configured photo session, with results delivered
     * on the camera thread. The shutter sound plays right after the request is submitted and needs
     * open() to have loaded it. onConfigureFailed is empty, so a failed configuration does not
     * rebuild the preview.
     */
    private var sessionStateListener2: CameraCaptureSession.StateCallback =
        object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                try {
                    cameraCaptureSession.capture(
                        captureBuilder!!.build(),
                        captureListener,
                        backgroundHandler
                    )
                    if(Options.bUseSound){
                        mediaActionSound!!.play(MediaActionSound.SHUTTER_CLICK)
                    }
                } catch (e: CameraAccessException) {
                    e.printStackTrace()
                }
            }

            override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {
            }
        }

    companion object {
        /**
         * This maps a display rotation constant to JPEG orientation degrees. takePhoto reads only
         * the ROTATION_0 entry, which is 90.
         */
        private val ORIENTATIONS = SparseIntArray()

        init {
            ORIENTATIONS.append(Surface.ROTATION_0, 90)
            ORIENTATIONS.append(Surface.ROTATION_90, 0)
            ORIENTATIONS.append(Surface.ROTATION_180, 270)
            ORIENTATIONS.append(Surface.ROTATION_270, 180)
        }
    }
}
