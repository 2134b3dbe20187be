/*
 * Shows one photo thumbnail next to a tapped point and lets the user step through that tag's
 * photos. The photo file comes from mainIndex, the tag, and subIndex, the photo. Both live in the
 * companion object, so the last photo viewed is kept across dialog instances unless mainIndex
 * changes. A horizontal swipe moves through the photos, wrapping at either end, and a press held
 * for more than 600 ms opens the album at that photo. Each image that is shown starts a 10-second
 * auto-dismiss timer. The caller sets mainIndex and tappedPos before showing the dialog, and
 * onStart creates the handler before onResume calls setImage.
 */
package org.lanrolin.sgisa.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import java.io.File
import java.util.Calendar
import java.util.Date
import java.util.Locale

import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.R
import org.lanrolin.sgisa.SgisApp
import org.lanrolin.sgisa.camera.AlbumActivity
import org.lanrolin.sgisa.fileIO.PhotoIO
import org.mapsforge.core.model.Point

/*
   サムネイル・ダイアログ
*/

class ThumbnailDialog : DialogFragment() {

    companion object {

        /**
         * Holds the mainIndex of the previous dialog. onCreateDialog compares against it to decide
         * whether to keep subIndex.
         */
        private var lastMainIndex = 0

        private var subIndex  = 0      // サムネイル・インデックス
        @JvmField var mainIndex = 0      // タグのインデックス
        /**
         * onStart dereferences this with !!, so it must be set before the dialog starts.
         */
        var tappedPos : Point? = null // タップ位置

        /**
         * A value of -1 means no ACTION_DOWN has been recorded yet, and in that case ACTION_UP
         * skips the swipe logic.
         */
        private var lastTouchX = -1f
        private var tm : Date? = null
    }

    private lateinit var mainActivity : MainActivity
    private lateinit var thumbnailDialog : ThumbnailDialog

    private lateinit var content : View
    private lateinit var handler : Handler

    private val delay = 10000       // 表示時間(msec)

    /*
          ダイアログ・パラメータの設定
    */

    override fun onCreateDialog(savedInstanceState : Bundle?) : Dialog {

        val activity = requireActivity()
        mainActivity = (activity.applicationContext as SgisApp).mainActivity

        // ビューの生成
        val builder = AlertDialog.Builder(activity)
        // Kept so that the inner FlickTouchListener can call setImage and dismiss on this
        // instance.
        thumbnailDialog = this
        content = View.inflate(context, R.layout.thumail_dialog, null)
        builder.setView(content)

        // ダイアログの生成
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(false)

        // タグインデックスの変更をチェック
        if(mainIndex != lastMainIndex ){
            subIndex = 0
        }
        lastMainIndex = mainIndex

        return dialog
    }

    /*
         サムネイルの設定
    */

    fun setImage() {

        val dlg = this.dialog as Dialog

        val img = dlg.findViewById<ImageView>(R.id.thumnail_image)
        val txt = dlg.findViewById<TextView>(R.id.photo_comment)

        // For example, mainIndex 3 and subIndex 1 give "photo-03-01", which is loaded from
        // PictureDirName/photo-03-01.jpg.
        val photoName = String.format(Locale.ENGLISH,"photo-%02d-%02d", mainIndex, subIndex)
        val file = File("${PhotoIO.PictureDirName}/$photoName.jpg")
        if(file.exists()){
            img.setImageBitmap( BitmapFactory.decodeFile(file.absolutePath) )

            // コメントの設定
            val timeStamp = PhotoIO.dicTimeStampFilename[photoName] as String?
            val comment   = PhotoIO.dicCommentTimeStamp[timeStamp]  as String?
            txt.ellipsize = TextUtils.TruncateAt.END
            txt.setHorizontallyScrolling(true)
            // The comment comes from two lookups: file name to timestamp, then timestamp to
            // comment. If either lookup misses, the text is null and the TextView is left empty.
            txt.text = comment

            // Clears any pending dismiss before posting a new one, so the dialog closes 10 s after
            // the most recently shown photo rather than the first.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({ dlg.dismiss()}, delay.toLong())

        }else{
            // If the file is missing, the current image stays on screen and only the index goes
            // back to the first photo.
            subIndex  = 0
        }
    }

    /*
         ダイアログのオブジェクトの設定
    */

    override fun onStart() {
        super.onStart()

        val dialog = super.getDialog()!!

        // サイズの計算
        val w = if (MainActivity.screenSizeDPI.x > 360) {  // Large Size
            (300 *  MainActivity.density).toInt()
        } else if (MainActivity.screenSizeDPI.x > 320) {   // Normal size
            (230 *  MainActivity.density).toInt()
        } else {                                            // Small size
            (210 *  MainActivity.density).toInt()
        }

        val h = if (MainActivity.screenSizeDPI.x > 360) {  // Large Size
            (250 *  MainActivity.density).toInt()
        } else if (MainActivity.screenSizeDPI.x > 320) {   // Normal size
            (200 *  MainActivity.density).toInt()
        } else {  // Small Size
            (180 *  MainActivity.density).toInt()
        }
        dialog.window!!.setLayout(w, h)
        // The window behind the dialog is not dimmed.
        dialog.window!!.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

        // 位置の設定
        val layoutParams = dialog.window!!.attributes
        layoutParams.gravity = Gravity.START or Gravity.TOP
        // With START|TOP gravity the thumbnail is centred horizontally on the tap, with its top
        // edge at the tap's y. For example, tap x 500 and w 460 give x = 270.
        layoutParams.x=tappedPos!!.x.toInt() - w / 2
        layoutParams.y=tappedPos!!.y.toInt()
        dialog.window!!.attributes = layoutParams

        // タッチ・リスナを設定する
        val img = dialog.window!!.findViewById<View>(R.id.thumnail_image)
        img.setOnTouchListener( FlickTouchListener() )

        // Created here and not in onCreateDialog. setImage, called from onResume, and onStop both
        // use it, so it must exist before them.
        handler = Handler(Looper.getMainLooper())

        // タップ音の設定
        val bUseSound = Options.bUseSound
        content.isSoundEffectsEnabled = bUseSound
    }

    /*
         ダイアログのオブジェクトのレジューム
    */

    override fun onResume() {
        super.onResume()

        // バッグ・キーの抑止
        val dialog = super.getDialog()
        dialog!!.setOnKeyListener{ _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }

        // Runs on every resume, which reloads the current photo and restarts the dismiss timer.
        setImage()
    }

    override fun onStop() {
        super.onStop()

        // Removes the pending dismiss so it cannot run once the dialog is no longer started.
        handler.removeCallbacksAndMessages(null)
    }

    /*
        フリック・リスナーOnTouchListener実装
    */

    private inner class FlickTouchListener : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {          //押された時
                    lastTouchX = event.x
                    // The press time is stored so ACTION_UP can tell a long press from a swipe.
                    tm = Calendar.getInstance().time  //クリック時間の取得
                }
                MotionEvent.ACTION_UP -> {            //離された時
                    v.performClick()
                    val tm2 = Calendar.getInstance().time
                    val diff = tm2.time - tm!!.time   //クリック時間の差分取得(ミリ秒)
                    // 600ミリ秒を超える長押しでアルバムを開く
                    if (diff > 600) {
                        // If the press lasts longer than 600 ms, for example 800 ms, the album
                        // opens at the plain index of the current photo and no swipe is processed.
                        AlbumActivity.initPage = PhotoIO.getPlainIndex(mainIndex, subIndex)
                        mainActivity.openAlbum()
                        thumbnailDialog.dismiss()

                        return true
                    }

                    val x = event.x

                    if(lastTouchX >= 0) {
                        // An ACTION_UP with no movement (x equal to lastTouchX) also falls into
                        // this branch, so a short tap moves forward. With 3 photos, subIndex goes
                        // 0→1→2 and then wraps back to 0.
                        if (x <= lastTouchX) { // 右から左
                            // Read as the number of photos stored for this tag.
                            val nPhotos = PhotoIO.dicPhotoIndex[mainIndex] as Int
                            if (nPhotos > subIndex + 1) {
                                ++subIndex
                                thumbnailDialog.setImage()
                            } else if (subIndex > 0) {
                                subIndex = 0
                                thumbnailDialog.setImage()
                            }
                        } else {                        // 左から右
                            val nPhotos = PhotoIO.dicPhotoIndex[mainIndex] as Int
                            // Moving backwards from the first photo wraps to the last. For
                            // example, with 3 photos, subIndex goes from 0 to 2.
                            if (subIndex > 0) {
                                --subIndex
                                thumbnailDialog.setImage()
                            } else if (nPhotos > 0) {
                                subIndex = nPhotos - 1
                                thumbnailDialog.setImage()
                            }
                        }
                    }
                }
            }
            // Every touch event is consumed, so the image view never passes it on.
            return true
        }
    }
}
