/*
 * Shows a live camera preview on a TextureView through Camera2Manager, with a shutter button, a
 * return button and a zoom slider. The camera opens when the preview surface first becomes
 * available, opens again in onStart when the surface already exists, and closes in onStop or when
 * the return button is pressed. A shutter press calls takePhoto, raises the option and photo
 * flags, and then saves the options. A photo-frame image is sized from the screen metrics and
 * centred vertically.
 */
package org.lanrolin.sgisa.camera

import android.app.Activity
import android.content.Intent
import android.content.res.Resources
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.os.Bundle
import android.view.TextureView
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar

import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.R
import org.lanrolin.sgisa.SgisApp
import org.lanrolin.sgisa.fileIO.PhotoIO

class CameraActivity
    : Activity(), View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    // windowMan lives in the companion object, so it is shared by every instance and holds the
    // window manager of the most recently created activity.
    companion object {
        //WindowManager取得のためのオブジェクト
        var windowMan: WindowManager? = null
    }

    //MainActivity
    private var mainActivity: MainActivity? = null

    //ボタン
    private lateinit var btnRet: Button
    private lateinit var btnShutter: ImageButton

    //ズームスライダー
    private lateinit var skZoom: SeekBar

    //カメラマン(Camera2API 導出)
    private lateinit var camMan : Camera2Manager

    //フォトフレーム
    private lateinit var ivPhotoFrame: ImageView

    //プレビュービュー
    private lateinit var preview:TextureView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //MainActivityの取得
        mainActivity = application!!.let {
            (it as SgisApp).mainActivity
        }

        //WindowManagerの取得
        windowMan = windowManager

        //画面の生成
        setContentView(R.layout.activity_camera)

        //戻るボタン
        btnRet = findViewById(R.id.btnCamRet)
        btnRet.setOnClickListener(this)
        //シャッターボタン
        btnShutter = findViewById(R.id.btnCamShutter)
        btnShutter.setOnClickListener(this)
        //ズームスライダー
        skZoom = findViewById(R.id.skZoom)
        skZoom.setOnSeekBarChangeListener(this)
       //フォトフレーム
        ivPhotoFrame = findViewById(R.id.photo_frame)

        //Camera2Manager API導出
        preview = findViewById( R.id.tvCamera )
        // The manager is built before the surface listener is set, so it already exists when the
        // listener first calls open.
        camMan = Camera2Manager( preview, this)

            //カメラオープン
        preview.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                // Covers the first start; later restarts are handled in onStart because this
                // callback does not fire again while the surface survives.
                camMan.open()
            }

            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {}

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean{
                return false}

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
        }

        //フォトフレームのサイズ設定
        //スクリーンサイズの取得
        val dm = Resources.getSystem().displayMetrics
        // These are the whole display's system metrics, not the window's, so system bars are
        // included.
        val width = dm.widthPixels
        val height = dm.heightPixels
        val point = Point(width, height)

        val layoutParams = ivPhotoFrame.layoutParams
        layoutParams.width = point.x
        // The frame is as wide as the screen and has a 3:2 aspect ratio; on a 1080×2340 screen it
        // gets a height of 720.
        layoutParams.height = layoutParams.width * 2 / 3

        // Centres the frame vertically; in the same example, (2340 - 720) / 2 = 810 pixels from
        // the top.
        val frameTop = (point.y - layoutParams.height) / 2
        ivPhotoFrame.translationY = frameTop.toFloat()

    }

    override fun onStart() {
        super.onStart()
        // onStop closed the camera; back on the screen it opens again on the same preview. At the
        // first start the preview has no surface yet, and its listener opens the camera.
        if (preview.isAvailable) {
            camMan.open()
        }
    }

    override fun onStop() {
        super.onStop()

        // Paired with the open in onStart, so the camera is held only while the activity is
        // visible.
        camMan.close()
    }

    //ボタンイベント
    override fun onClick(v: View) {
        // Compares the clicked view with the stored button references.
        if (v == btnRet) {
            //カメラリリース
            camMan.close()

            //受け渡すインテント
            val returnIntent = Intent()
            //String値の設定
            val bundle = Bundle()
            // A fixed string under "key.StringData" is returned as the result extra.
            bundle.putString("key.StringData", "送り返す文字列")
            returnIntent.putExtras(bundle)
            setResult(RESULT_OK, returnIntent)

            //呼び出し元に処理を戻す
            finish()
        } else if (v == btnShutter) {
            //写真の取り込み処理
            camMan.takePhoto()

            //オプション設定
            Options.bInternalUpdated = true
            // The flags are set before Options.save() so that the saved options include them.
            Options.bFileUpdated = true

            //写真を保存したのでtrue
            PhotoIO.bHavePhotoImages = true

            //オプションの保存
            Options.save()

        }
    }

    //スライダーを動かした時のイベントリスナー
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {

        // fromUser is ignored, so programmatic changes to the slider also change the zoom; the
        // maximum is passed so the manager sees progress relative to the slider's range.
        val max = seekBar.getMax()
        camMan.setZoom( progress, max )
    }

    // Only onProgressChanged drives the zoom; the touch-tracking callbacks do nothing.
    override fun onStartTrackingTouch(seekBar: SeekBar) {}

    override fun onStopTrackingTouch(seekBar: SeekBar) {}

}
