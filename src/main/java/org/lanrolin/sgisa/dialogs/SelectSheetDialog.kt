/*
 * Shows the sheet names in lstSheet, which the caller must assign before the dialog is created, as
 * a list in a fixed-size dialog and records which row the user taps. The tap handler writes the
 * row position to xSelected, sets bOpened to false and dismisses, so the caller reads both fields
 * after the dialog closes. The dialog's own cancel settings and its key listener stop outside
 * touches and the back key from closing it. onStart picks the window size from the screen width
 * and applies the sound option to the buttons.
 */
package org.lanrolin.sgisa.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.PaintDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.fragment.app.DialogFragment

import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.R
import org.lanrolin.sgisa.SgisApp
import org.lanrolin.sgisa.utils.Utils

/*
  Excelファイルのシート選択ダイアログ
*/

class SelectSheetDialog : DialogFragment() {

    private var mainActivity: MainActivity? = null

    /**
     * Read only in onCreateDialog. Because it is lateinit, the dialog fails if it is created
     * before this list is assigned.
     */
    lateinit var lstSheet : List<String>
    @JvmField var bOpened  : Boolean = false
    /**
     * Stays -1 until a row is tapped. After a tap it holds the list position, and that position
     * can also point at one of the blank padding rows.
     */
    @JvmField var xSelected: Int     = -1

    /*
         Dialog パラメータの設定
    */

    override fun onCreateDialog(savedInstanceState : Bundle?) : Dialog {

        val activity = requireActivity()

        mainActivity = (activity.applicationContext as SgisApp).mainActivity

        // ビューの生成
        val builder  = AlertDialog.Builder(activity)
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val content  = inflater.inflate(R.layout.select_sheet_dialog, null)

        /*
              シート選択リストの作成
        */

        val lst = content.findViewById<ListView>(R.id.sheet_select_list)
        val lstSheetName = ArrayList<String>()
        for (sheetName in lstSheet) {
            // Each name is made exactly 32 characters long so the rows line up.
            if (sheetName.length < 32) {     // シート名を32文字に揃える
                // A short name is padded and then cut to length. For example, "Data" (4
                // characters) becomes "Data" followed by 28 spaces.
                lstSheetName.add("$sheetName                                ".substring(0, 32))
            } else {
                // A name of 32 characters or more keeps its first 29 characters plus "...", which
                // is 32 in total. A name of exactly 32 characters is shortened this way as well.
                lstSheetName.add(sheetName.substring(0, 29) + "...")
            }
        }
        // Pads the list to six rows. For example, two sheets get four " " rows, at positions 2 to
        // 5.
        if (lstSheetName.size < 6) {  // 最低6行になるよう空行を追加
            for (i in 0 until 6 - lstSheetName.size) {
                lstSheetName.add(" ")
            }
        }
        val adapter = ArrayAdapter(activity, R.layout.custom_list_item, lstSheetName)
        lst.adapter = adapter
        lst.setSelection(0)

        /*
              シートをタップで選択
        */

        lst.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, _ ->
            Utils.toneButtonTap()

            val list = parent as ListView
            // Sets the list's selector colour and tints the tapped row before the dialog closes.
            list.selector = PaintDrawable(Color.argb(64, 160, 160, 32))
            view.setBackgroundColor(Color.argb(144, 80, 192, 255))
            xSelected = position
            bOpened = false
            dismiss()
        }

        // ビューの設定
        builder.setView(content)
        builder.setTitle("Excelシートの選択")
        builder.setIcon(R.drawable.excel_icon)

        // ダイアログ生成
        val dialog = builder.create()
        // With both of these set, the dialog is not closed by an outside touch or by cancelling.
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)

        // ボタン文字のサイズ設定
        val textSize = resources.getDimensionPixelSize(R.dimen.base_font_size).toFloat()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize) // OKボタン
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize) // Cancelボタン
        }

        return dialog
    }

    /*
         ダイアログ・オープン時のアニメーション
    */

    override fun onViewCreated(v : View, b : Bundle?) {
        super.onViewCreated(v, b)
        dialog!!.window?.attributes?.windowAnimations = R.style.animation_Dialog
    }

    /*
          ダイアログのレジューム
    */

    override fun onResume() {
        // After the superclass resumes, a key listener is installed that returns true only for the
        // back key. That consumes the back key so it cannot close the dialog, while other keys
        // pass through.
        super.onResume()

        // バッグ・キーの抑止
        this.dialog!!.setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
    }

    /*
           ダイアログ・サイズとボタンの設定
    */

    override fun onStart () {
        super.onStart()
        // This cast works only because onCreateDialog returns the dialog built by
        // AlertDialog.Builder.
        val dialog = super.getDialog() as AlertDialog

        // サイズの計算
        val w: Int
        val h: Int
        // There are three size tiers based on the screen width. For example, width 400 at density
        // 2.0 gives 790×840 px, and width 340 gives 640×800 px.
        if(MainActivity.screenSizeDPI.x > 360) {
            w = ( 395 *  MainActivity.density).toInt()
            h = ( 420 *  MainActivity.density).toInt()
        }else if(MainActivity.screenSizeDPI.x > 320) {
            w = ( 320 *  MainActivity.density).toInt()
            h = ( 400 *  MainActivity.density).toInt()
        }else{
            w = ( 315 *  MainActivity.density).toInt()
            h = ( 360 *  MainActivity.density).toInt()
        }

        dialog.window!!.setLayout(w, h)

        // 音の設定
        val bUseSound = Options.bUseSound // 音の使用可/不可
        val buttonOK = dialog.getButton(AlertDialog.BUTTON_POSITIVE)

        // その他のボタン
        val buttonOther = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)

        // 音の設定(ボタン毎)
        buttonOK.isSoundEffectsEnabled    = bUseSound
        buttonOther.isSoundEffectsEnabled = bUseSound
    }
}
