/*
 * Backs InputActivity's field list: each row shows a title, its current value and a button that
 * asks how to edit that value. One path is a pick list, filled from ExcelDDL.checkDDL when it
 * returns a source and otherwise from fixed choices. The other is a single-line text box. Each
 * path that sets a value writes into the ListItem itself, records the position in updateNumber and
 * calls notifyDataSetChanged. getView then redraws edited values in the accent colour, and
 * InputActivity later copies the items back into its row.
 */
package org.lanrolin.sgisa

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.text.InputFilter
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.content.Context
import androidx.core.content.ContextCompat
import java.util.Calendar
import java.util.Locale
import org.lanrolin.sgisa.asyncTask.ExcelDDL

class MyArrayAdapter(context: Context, resource: Int)
    : ArrayAdapter<ListItem>(context, resource){
    /**
     * Positions edited so far. It starts with -1, which no real position matches. Each += builds a
     * new, longer array, so a position can appear more than once.
     */
    var updateNumber = arrayOf(-1)

    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    // リスト内のアイテムの表示方法を設定する
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val viewHolder: ViewHolder
        // 再利用可能なViewがあれば再利用する
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item, parent, false)

            val titleView = view.findViewById<TextView>(R.id.item_title)
            val descriptionView = view.findViewById<TextView>(R.id.item_description)
            val button = view.findViewById<Button>(R.id.check_button)
            viewHolder = ViewHolder(titleView, descriptionView, button)

            // Storing the found views in the tag lets a recycled row skip the findViewById calls.
            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = view.tag as ViewHolder
        }

        val dV = viewHolder.descriptionView
        // Ends with the accent colour when position is in updateNumber, because the loop breaks on
        // a match, and with black otherwise; e.g. with [-1, 2], position 2 is set black at index
        // 0, then accent at index 1.
        for (i in 0..updateNumber.size - 1) {
            if (position == updateNumber[i]) {
                dV.setTextColor(ContextCompat.getColor(context, R.color.colorAccent))
                break
            }
            dV.setTextColor(ContextCompat.getColor(context, R.color.colorBlack))
        }

        val item = getItem(position)!!

        viewHolder.titleView.text = item.title
        viewHolder.descriptionView.text = item.description

        // ボタンのクリックに応答する処理
        viewHolder.checkButton.setOnClickListener {
            // Reads the row from InputActivity's companion, so InputActivity.onCreate must have
            // set it first.
            showConfirmationDialogPre(item, position, InputActivity.rowNumber)

            // リストを更新する
            notifyDataSetChanged()
        }

        return view
    }

    // 確認ダイアログを表示する
    private fun showConfirmationDialogPre(listItem: ListItem, targetNumber: Int, rowNumber: Int) {
        AlertDialog.Builder(context)
            .setMessage("入力方法を選択してください")
            .setPositiveButton("リスト", { _, _ ->
                // リストが選ばれた場合イベントのコード
                showConfirmationDialogList(listItem, targetNumber, rowNumber)
            })
            .setNegativeButton("テキスト入力", { _, _ ->
                // テキストが選ばれた場合イベントのコード
                showConfirmationEditDialog(listItem, targetNumber)
            })
            .setNeutralButton("キャンセル", { dialog, which ->
                // 特に何もしない
            })
            .setCancelable(true)
            .create()
            .show()
    }

    private fun showConfirmationDialogList(listItem: ListItem, targetNumber: Int, rowNumber: Int){
        // 確認ダイアログを作成する
        val builder = AlertDialog.Builder(context)

        // The time is read once when the list opens, so "現在日時" stores the opening time, not the
        // time of the tap. Calendar months start at 0, hence month + 1: March gives 2 and prints
        // as 03.
        var calendar: Calendar = Calendar.getInstance(Locale.JAPAN)
        val year: Int = calendar.get(Calendar.YEAR)
        val month: Int = calendar.get(Calendar.MONTH)
        val day: Int = calendar.get(Calendar.DAY_OF_MONTH)

        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)

        val nowDateAndTime = String.format(
            Locale.getDefault(), "%04d/%02d/%02d %02d:%02d",
            year, month + 1, day, hour, minute
        )


        val ddl = ExcelDDL.checkDDL(targetNumber, rowNumber)

        var strList = arrayOf("作業完了","未完了","現在日時", "日付選択", "クリア")

        // A source replaces all five fixed entries, so the special branches below act only if the
        // source holds those exact strings.
        if(ddl != null){
            val ss = Array(ddl.ddlSource!!.lstValue.size, {""})

            for(i in 0..ddl.ddlSource!!.lstValue.size - 1) {
                ss[i] = ddl.ddlSource!!.lstValue[i]
            }
            strList = ss
        }

        builder.setTitle("リスト選択ダイアログ")
        builder.setItems(strList, { dialog, which ->
            if(strList[which] == "現在日時"){
                listItem.description = nowDateAndTime
                updateNumber += targetNumber
            }
            else if(strList[which] == "クリア") {
                // Clearing does not add the position to updateNumber, so the row keeps whatever
                // colour it already had.
                listItem.description = ""
            }
            else if(strList[which] == "日付選択"){
                // 選択ダイアログを表示

                // DataPickerDialogの呼び出し
                var dpd: DatePickerDialog = DatePickerDialog(
                    context,
                    { view, nYear, nMonth, nDay ->
                        val dateStr: String = String.format(
                            Locale.getDefault(), "%04d/%02d/%02d",
                            nYear, nMonth + 1, nDay
                        )
                        listItem.description = dateStr
                        updateNumber += targetNumber
                        // The date callback runs after the click handler has returned, so it must
                        // refresh the list itself.
                        notifyDataSetChanged()
                    },
                    year, month, day
                )
                dpd.show()
            }
            else {
                // Any other entry, including values from a source, is stored as its own text.
                listItem.description = strList[which]
                updateNumber += targetNumber
            }

            // リストを更新する
            notifyDataSetChanged()
        }).create().show()
    }

    private fun showConfirmationEditDialog(listItem: ListItem, targetNumber: Int){
        // 確認ダイアログを作成する
        val builder = AlertDialog.Builder(context)

        val input = EditText(context)
        // Returning "" drops the whole inserted chunk when it contains a newline, e.g. pasting
        // "a\nb" inserts nothing; null keeps the input unchanged.
        input.filters = arrayOf(
            InputFilter { source: CharSequence, start: Int, end: Int, dest: Spanned,
                          dstart: Int, dend: Int ->
                for (i in start until end) {
                    // 改行の排除
                    if (source[i] == '\n') {
                        return@InputFilter ""
                    }
                }
                null
            }
        )

        builder.setTitle("テキスト入力")
        input.setText(listItem.description)
        builder.setView(input)

        builder.setPositiveButton("OK", { dialog, which ->
            listItem.description = input.text.toString()
            updateNumber += targetNumber

            // リストを更新する
            notifyDataSetChanged()
        })

        builder.setNegativeButton("キャンセル", { dialog, which ->
            // 特に何もしない
        }).setCancelable(true).create().show()
    }
}
