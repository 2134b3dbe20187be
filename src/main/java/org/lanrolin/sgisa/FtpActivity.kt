/*
 * Lets the user pick one of three stored remote connections (URL, ID, password), list a remote
 * directory over FTP or HTTP, move through its folders and choose a file to fetch. onResume loads
 * the slot picked by xConnection into the companion fields strURL_X, strID_X and strPW_X and
 * starts an FtpIO or HttpIO "list" task. One of the two showListContent overloads then fills the
 * list and records the entered connection through updateConnection. The current remote path lives
 * in the shared stack stkSubDir, whose bottom entry is "/". The three slots are written back to
 * Options only when the user is not logged in.
 */
package org.lanrolin.sgisa

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.text.format.DateFormat
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton

import androidx.appcompat.widget.SwitchCompat

import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Stack

import org.lanrolin.sgisa.asyncTask.FtpIO
import org.lanrolin.sgisa.asyncTask.HttpIO
import org.lanrolin.sgisa.dialogs.XOwnerDialog
import org.lanrolin.sgisa.utils.CryptMan
import org.lanrolin.sgisa.utils.Utils
import org.lanrolin.sgisa.webAPI.FileAPI
import org.lanrolin.sgisa.webAPI.FileAPISync
import org.apache.commons.net.ftp.FTPFile

class FtpActivity : Activity(), View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {

    /**
     * While true, onCheckedChanged returns at once, so changes made to the switch and toggle
     * during onCreate neither play a tap tone nor write the companion flags.
     */
    private var bCreating = false
    /**
     * Row highlighted by the last item click; it is painted white again when another row is
     * clicked, and onResume clears it.
     */
    private var lastView: View? = null
    /**
     * Taken from SgisApp; gives deviceName for owner colouring, the toast context and the fragment
     * manager for the owner dialog.
     */
    private lateinit var mainActivity: MainActivity
    private lateinit var etxID: EditText
    private lateinit var etxPW: EditText
    private lateinit var etxURL: EditText
    private lateinit var swbPassiveMode: SwitchCompat
    private lateinit var tgbUseUTF8: ToggleButton
    private lateinit var btnAccept: Button
    private lateinit var btnBack: Button
    private lateinit var imgFTP: ImageView
    private lateinit var tvPasv: TextView
    private lateinit var lvFileList: ListView
    private lateinit var adapter: ImageArrayAdapter
    /**
     * Parallel three-slot arrays: the same index in strURLs, strIDs and strPWs forms one
     * connection, and xConnection selects the active one.
     */
    private lateinit var strURLs:Array<String>
    private lateinit var strIDs:Array<String>
    private lateinit var strPWs:Array<String>

    /**
     * Binds FileListItem rows to the layout resourceId; items must not be null, because the base
     * constructor call unwraps it with !!.
     */
    private inner class ImageArrayAdapter(context: Context,
                                          private val resourceId: Int,
                                          private val items: MutableList<FileListItem>?) : ArrayAdapter<FileListItem>(context, resourceId, items!!) {
        private val inflater: LayoutInflater
        // Reuses convertView when given. The colour is first reset to black, so a recycled row
        // keeps no colour from an earlier item. Owned items are then drawn blue when the owner
        // equals this device's name and red otherwise.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var rowView = convertView
            if (rowView == null) {
                rowView = inflater.inflate(resourceId, null)
            }
            val item = items!![position]
            val imageView = rowView!!.findViewById<ImageView>(R.id.ftp_item_image)
            imageView.setImageResource(item.imageId)
            val textView = rowView.findViewById<TextView>(R.id.ftp_item_filename)
            textView.text = item.filename
            textView.setTextColor(Color.BLACK)
            if (item.bIsOwned) {
                textView.setTextColor(if (item.owner == mainActivity.deviceName) Color.BLUE else Color.RED)
            }
            val tvSize = rowView.findViewById<TextView>(R.id.ftp_item_size)
            tvSize.text = item.strSize
            val tvDate = rowView.findViewById<TextView>(R.id.ftp_item_date)
            tvDate.text = item.strDate
            return rowView
        }

        init {
            inflater = context.getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }
    }

    /**
     * Copies the three saved connections from Options into the slot arrays and wires every view.
     * Pressing Done in a text field only copies its text into the matching _X field. The slot
     * arrays change later, in updateConnection.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainActivity = (application as SgisApp).mainActivity
        (application as SgisApp).ftpActivity = this
        setContentView(R.layout.activity_ftp)
        strURLs = arrayOf("", "", "")
        strIDs = arrayOf("", "", "")
        strPWs = arrayOf("", "", "")
        strURLs[0] = Options.strFTP_URL0
        strURLs[1] = Options.strFTP_URL1
        strURLs[2] = Options.strFTP_URL2
        strIDs[0] = Options.strFTP_ID0
        strIDs[1] = Options.strFTP_ID1
        strIDs[2] = Options.strFTP_ID2
        strPWs[0] = Options.strFTP_PW0
        strPWs[1] = Options.strFTP_PW1
        strPWs[2] = Options.strFTP_PW2
        // Set for the rest of onCreate so listener callbacks raised while the widgets are set up
        // are ignored.
        bCreating = true
        etxURL = findViewById<EditText>(R.id.ftp_etx_url)
        etxURL.setOnEditorActionListener(TextView.OnEditorActionListener { view: TextView?, actionId: Int, keyEvent: KeyEvent? ->
            return@OnEditorActionListener if (actionId == EditorInfo.IME_ACTION_DONE) {
                strURL_X = etxURL.text.toString()
                val inputMethodManager = this@FtpActivity.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(etxURL.windowToken, 0)
                true
            } else false
        })
        etxID = findViewById<EditText>(R.id.ftp_etx_id)
        etxID.setOnEditorActionListener(TextView.OnEditorActionListener { view: TextView?, actionId: Int, keyEvent: KeyEvent? ->
            return@OnEditorActionListener if (actionId == EditorInfo.IME_ACTION_DONE) {
                strID_X = etxID.text.toString()
                val inputMethodManager = this@FtpActivity.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(etxID.windowToken, 0)
                true
            } else false
        })
        etxPW = findViewById<EditText>(R.id.ftp_etx_password)
        etxPW.setOnEditorActionListener(TextView.OnEditorActionListener { view: TextView?, actionId: Int, keyEvent: KeyEvent? ->
            return@OnEditorActionListener if (actionId == EditorInfo.IME_ACTION_DONE) {
                strPW_X = etxPW.text.toString()
                val inputMethodManager = this@FtpActivity.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(etxPW.windowToken, 0)
                true
            } else false
        })
        swbPassiveMode = findViewById<SwitchCompat>(R.id.sw_ftp_pasv)
        // The initial value is assigned before the listener is attached, so it does not reach
        // onCheckedChanged.
        swbPassiveMode.isChecked = bPassiveMode
        swbPassiveMode.setOnCheckedChangeListener(this)
        tgbUseUTF8 = findViewById<ToggleButton>(R.id.tgb_ftp_encode)
        tgbUseUTF8.isChecked = bUseUTF8
        tgbUseUTF8.setOnCheckedChangeListener(this)
        btnAccept = findViewById<Button>(R.id.btn_ftp_accept)
        btnAccept.setOnClickListener(this)
        btnBack = findViewById<Button>(R.id.btn_ftp_back)
        btnBack.setOnClickListener(this)
        imgFTP = findViewById<ImageView>(R.id.img_ftp_icon)
        imgFTP.setOnClickListener(this)
        tvPasv = findViewById<TextView>(R.id.tv_ftp_pasv)
        lvFileList = findViewById<ListView>(R.id.ftp_file_list)
        lvFileList.onItemClickListener = ClickEvent()
        // A new stack holding only the root "/". A size of 1 means the listing is at the root, and
        // the ".." handler never pops this last entry.
        stkSubDir = Stack()
        stkSubDir.push("/")
        bCreating = false
    }

    /**
     * Stretches the list to the full screen height in pixels and uses smaller pass-mode label text
     * on screens narrower than 360 dp.
     */
    override fun onStart() {
        super.onStart()
        val layoutParams = lvFileList.layoutParams
        layoutParams.height = MainActivity.screenSizePxl.y
        lvFileList.layoutParams = layoutParams
        lvFileList.requestLayout()
        if (MainActivity.screenSizeDPI.x < 360) {
            tvPasv.textSize = 14f
        }
        hideKB()
    }

    /**
     * Buttons are re-enabled on each resume, then disabled again for a logged-in user. In that
     * case slot 0 is rebuilt by setZgisParam, the URL and ID are masked as passwords, all three
     * fields stop taking focus and the HTTP icon is shown.
     */
    override fun onResume() {
        super.onResume()
        imgFTP.isEnabled = true
        btnAccept.isEnabled = true
        if (Options.bLoggedIn && Options.strUserID.isNotEmpty()) {
            setZgisParam()
            bUseFTP = false
            etxURL.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
            etxID.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)

            etxURL.isFocusable=false
            etxID.isFocusable=false
            etxPW.isFocusable=false

            imgFTP.isEnabled = false
            btnAccept.isEnabled = false
            xConnection = 0
            imgFTP.setImageResource(R.drawable.zgis64)
        }
        else {
            imgFTP.setImageResource(R.drawable.ftp)
        }
        // Fills the fields from the active slot. A listing starts automatically only when URL, ID
        // and password are all non-empty.
        strURL_X = strURLs[xConnection]
        strID_X = strIDs[xConnection]
        strPW_X = strPWs[xConnection]
        etxURL.setText(strURL_X)
        etxID.setText(strID_X)
        etxPW.setText(strPW_X)
        if(strURL_X.isNotEmpty() && strID_X.isNotEmpty() && strPW_X.isNotEmpty()) {
            bUseFTP=!strURL_X.lowercase(Locale.getDefault()).contains("http")
            if(strURL_X.lowercase(Locale.getDefault()).startsWith("ftp://")){
                strURL_X=strURL_X.substring(6)
                bUseFTP=true
            }
            if(strURL_X.lowercase(Locale.getDefault()).startsWith("ftps://")){
                strURL_X=strURL_X.substring(7)
                bUseFTP=true
            }

            if (bUseFTP) FtpIO().execute("list") else HttpIO().execute("list")
        }
        // Marks that the activity has been opened at least once.
        bOnceOpened = true
        // When qReturn is set, the activity closes as cancelled right away, even though a listing
        // may already have been started above.
        if (qReturn) {
            setResult(RESULT_CANCELED, Intent())
            finish()
        }
        lastView = null
    }

    /**
     * Any tap is refused with an error tone while FtpIO.bInUse is set; only the FTP task's flag is
     * checked here.
     */
    override fun onClick(v: View) {
        if (FtpIO.bInUse) {
            Utils.toneError()
            return
        }
        Utils.toneButtonTap()
        if (v === btnBack) {
            // Slots are saved only when not logged in, so the slot 0 that setZgisParam builds from
            // the login is never written to Options.
            if (!Options.bLoggedIn) {
                Options.strFTP_URL0 = strURLs[0]
                Options.strFTP_URL1 = strURLs[1]
                Options.strFTP_URL2 = strURLs[2]
                Options.strFTP_ID0 = strIDs[0]
                Options.strFTP_ID1 = strIDs[1]
                Options.strFTP_ID2 = strIDs[2]
                Options.strFTP_PW0 = strPWs[0]
                Options.strFTP_PW1 = strPWs[1]
                Options.strFTP_PW2 = strPWs[2]
                Options.save()
            }
            setResult(Activity.RESULT_CANCELED, Intent())
            finish()
        }
        else if (v === btnAccept) {
            hideKB()
            if (etxURL.text.toString().isEmpty()) {
                // An empty URL removes the current connection and moves the later ones up
                when (xConnection) {
                    0 -> {
                        strURLs[0] = strURLs[1]
                        strURLs[1] = strURLs[2]
                        strIDs[0] = strIDs[1]
                        strIDs[1] = strIDs[2]
                        strPWs[0] = strPWs[1]
                        strPWs[1] = strPWs[2]
                        strPWs[2] = ""
                        // The also chain assigns the new empty string to slot 2's URL and ID as
                        // well.
                        strPWs[2].also { strURLs[2] = it }.also { strIDs[2] = it }
                    }
                    1 -> {
                        strURLs[1] = strURLs[2]
                        strIDs[1] = strIDs[2]
                        strPWs[1] = strPWs[2]
                        strPWs[2] = ""
                        strPWs[2].also { strURLs[2] = it }.also { strIDs[2] = it }
                    }
                    else -> {
                        strPWs[2] = ""
                        strPWs[2].also { strURLs[2] = it }.also { strIDs[2] = it }
                    }
                }
                strURL_X = strURLs[xConnection]
                strID_X = strIDs[xConnection]
                strPW_X = strPWs[xConnection]
                etxURL.setText(strURL_X)
                etxID.setText(strID_X)
                etxPW.setText(strPW_X)
                if (!Options.bLoggedIn) {
                    Options.strFTP_URL0 = strURLs[0]
                    Options.strFTP_URL1 = strURLs[1]
                    Options.strFTP_URL2 = strURLs[2]
                    Options.strFTP_ID0 = strIDs[0]
                    Options.strFTP_ID1 = strIDs[1]
                    Options.strFTP_ID2 = strIDs[2]
                    Options.strFTP_PW0 = strPWs[0]
                    Options.strFTP_PW1 = strPWs[1]
                    Options.strFTP_PW2 = strPWs[2]
                    Options.save()
                }
                return
            }
            // Uses the field text, which may differ from the stored slot. The slot arrays are
            // updated only when updateConnection runs after a listing is shown or quitWith
            // succeeds.
            strURL_X = etxURL.text.toString()
            strID_X = etxID.text.toString()
            strPW_X = etxPW.text.toString()

            bUseFTP=!strURL_X.lowercase(Locale.getDefault()).contains("http")
            if(strURL_X.lowercase(Locale.getDefault()).startsWith("ftp://")){
                strURL_X=strURL_X.substring(6)
                bUseFTP=true
            }
            if(strURL_X.lowercase(Locale.getDefault()).startsWith("ftps://")){
                strURL_X=strURL_X.substring(7)
                bUseFTP=true
            }

            if (bUseFTP) FtpIO().execute("list") else HttpIO().execute("list")
        }
        else if (v === imgFTP) {
            // Returning when all slots are empty is what keeps the do-while below from looping
            // forever.
            if(strURLs[0].isEmpty() && strURLs[1].isEmpty() && strURLs[2].isEmpty())return
            // Advances to the next non-empty slot, wrapping after 2. For example, from 0 with
            // slots "A", "", "C", it skips 1 and stops at 2. The list is emptied with a fresh
            // adapter, and nothing is listed until Accept is pressed.
            do{
                xConnection++
                if (xConnection == 3) xConnection = 0
            }while(strURLs[xConnection].isEmpty())
            strURL_X = strURLs[xConnection]
            strID_X = strIDs[xConnection]
            strPW_X = strPWs[xConnection]
            etxURL.setText(strURL_X)
            etxID.setText(strID_X)
            etxPW.setText(strPW_X)
            lstFileItem = ArrayList()
            adapter = ImageArrayAdapter(this, R.layout.ftp_listview_item, lstFileItem)
            lvFileList.adapter = adapter
            val layoutParams = lvFileList.layoutParams
            layoutParams.height = MainActivity.screenSizePxl.y
            lvFileList.layoutParams = layoutParams
            lvFileList.requestLayout()
        }
    }

    fun setZgisParam(){
        var strUserId = Options.strUserID.replace("@", "").replace(".", "")
        if (strUserId.length > 20) {
            strUserId = strUserId.substring(0, 20)
        }
        val strPass = CryptMan.pw0(strUserId).replace("^", "")

        strIDs[0]= strUserId.replace("@", "").replace(".", "").also { strID_X = it }
        strURLs[0]= (Options.strZgisServer + "/" + strID_X).also { strURL_X = it }
        strPWs[0]= ("pW_"+strPass.substring(0,11)).also{strPW_X=it}
    }

    /**
     * Records the field contents as a stored connection. When logged in, it only forces slot 0 and
     * HTTP. A slot whose URL and ID both equal the fields counts as already stored, and the
     * password is not compared, so that slot keeps its saved password and xConnection is
     * unchanged.
     */
    private fun updateConnection(){
        var xCon = 0
        if(Options.bLoggedIn && Options.strUserID.isNotEmpty()) {
            xConnection = 0
            bUseFTP = false
            return
        }
        val strURL=etxURL.text.toString()
        val strID=etxID.text.toString()
        val strPW=etxPW.text.toString()
        if(strURLs[0]==strURL){
            if(strIDs[0]==strID)return
        }
        if(strURLs[1]==strURL){
            if(strIDs[1]==strID)return
        }
        if(strURLs[2]==strURL){
            if(strIDs[2]==strID)return
        }
        // Store a new connection in the first free slot, or push the older ones down
        when {
            strURLs[0].isEmpty() -> {
                xCon = 0
            }
            strURLs[1].isEmpty() -> {
                xCon = 1
            }
            strURLs[2].isEmpty() -> {
                xCon = 2
            }
            else -> {
                // Each line reads the old slot 1 value first, then also() copies slot 0 into slot
                // 1, and the old slot 1 lands in slot 2. For example, A, B, C becomes A, A, B; C
                // is dropped, and slot 0 then receives the new entry.
                strURLs[2] = strURLs[1].also { strURLs[1] = strURLs[0] }
                strIDs[2] = strIDs[1].also { strIDs[1] = strIDs[0] }
                strPWs[2] = strPWs[1].also { strPWs[1] = strPWs[0] }
                xCon = 0
            }
        }
        strURLs[xCon] = strURL
        strIDs[xCon] = strID
        strPWs[xCon] = strPW
        xConnection=xCon
    }

    /**
     * Hides the soft keyboard for all three fields and resets the list height to the screen
     * height.
     */
    private fun hideKB() {
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(etxURL.windowToken, 0)
        inputMethodManager.hideSoftInputFromWindow(etxID.windowToken, 0)
        inputMethodManager.hideSoftInputFromWindow(etxPW.windowToken, 0)
        val layoutParams = lvFileList.layoutParams
        layoutParams.height = MainActivity.screenSizePxl.y
        lvFileList.layoutParams = layoutParams
        lvFileList.requestLayout()
    }


    /**
     * Shows an FTP listing. A ".." directory stamped with the current time is put first unless the
     * server already sent one. Dates use the long format on screens at least 600 dp wide and
     * "yy/MM/dd" otherwise. Any name containing "xlsx" in any case gets the spreadsheet icon.
     * Items carry no owner, an empty path and a null date. The connection is recorded at the end.
     */
    fun showListContent(_files:Array<FTPFile>) {
        var files=_files
        lstFileItem = ArrayList()
        if (files.any { it.name == ".." }==false) {
            val item = FTPFile()
            item.name = ".."
            item.setType(FTPFile.DIRECTORY_TYPE)
            item.timestamp = Calendar.getInstance()
            val tempList=files.toMutableList()
            tempList.add(0,item)
            files=tempList.toTypedArray()
        }
        for (ftpFile in files) {
            val fileName = ftpFile.name
            val size = ftpFile.size
            val tStamp = ftpFile.timestamp
            val strDate = if (MainActivity.screenSizeDPI.x >= 600) {
                DateFormat.format("yyyy/MM/dd kk:mm:ss", tStamp).toString()
            } else {
                DateFormat.format("yy/MM/dd", tStamp).toString()
            }
            val type = ftpFile.type
            val imgID = if (type == FTPFile.DIRECTORY_TYPE) {
                R.drawable.folder_icon
            } else {
                if (fileName.lowercase(Locale.getDefault()).contains("xlsx")) {
                    R.drawable.excel_icon
                } else {
                    R.drawable.file_icon
                }
            }
            val item = FileListItem(imgID, fileName, size.toInt(), strDate, type, false, "", "", null)
            lstFileItem.add(item)
        }
        lstFileItem = sortFileListItem(lstFileItem)
        adapter = ImageArrayAdapter(this, R.layout.ftp_listview_item, lstFileItem)
        lvFileList.adapter = adapter
        val layoutParams = lvFileList.layoutParams
        layoutParams.height = MainActivity.screenSizePxl.y
        lvFileList.layoutParams = layoutParams
        lvFileList.requestLayout()
        updateConnection()
    }

    /**
     * Shows an HTTP listing, always starting with a ".." entry. mimeType is unwrapped with !!, and
     * the value "dir" in any case marks a directory.
     */
    fun showListContent(lstRemoteFile: List<HttpIO.RemoteFile>) {
        lstFileItem = ArrayList()
        val item = FileListItem(R.drawable.folder_icon, "..", 0, "", FTPFile.DIRECTORY_TYPE, false, "", "", null)
        lstFileItem.add(item)
        for (remoteFile in lstRemoteFile) {
            var fileName: String=remoteFile.filename

            val size =  remoteFile.fileSize
            val tStamp =  remoteFile.modifiedTimeStamp
            val calendar = Calendar.getInstance(Locale.JAPAN)
            calendar.timeInMillis = tStamp
            val strDate = if (MainActivity.screenSizeDPI.x >= 600) {
                DateFormat.format("yyyy/MM/dd kk:mm:ss", calendar).toString()
            } else {
                DateFormat.format("yy/MM/dd", calendar).toString()
            }

            val type = if(remoteFile.mimeType!!.lowercase(Locale.getDefault())=="dir")FTPFile.DIRECTORY_TYPE else FTPFile.FILE_TYPE
            val imgID = if (type == FTPFile.DIRECTORY_TYPE) {
                R.drawable.folder_icon
            } else {
                if (fileName.lowercase(Locale.getDefault()).contains("xlsx")) {
                    R.drawable.excel_icon
                } else {
                    R.drawable.file_icon
                }
            }

            // Server names carry the current path as a prefix. With "/docs" on the stack the
            // prefix is "/docs/", so "/docs/a.xlsx" shows as "a.xlsx", "/docs/sub/" as "sub", and
            // "/docs" itself and "/docs/.x" are skipped. At the root the prefix is just "/". The
            // comparison ignores case, and the cut is made by length.
            val strCurDir=stkSubDir.peek().lowercase(Locale.getDefault())
            val strStart=if(stkSubDir.size>1){strCurDir+"/"}else{strCurDir}
            if((fileName.lowercase(Locale.getDefault()) == strStart)
                ||(fileName.lowercase(Locale.getDefault()).startsWith(strStart+"."))){
                continue
            }
            if(fileName.lowercase(Locale.getDefault()).startsWith(strStart)){
                fileName=fileName.substring(strStart.length)
            }
            if(fileName.endsWith("/")) fileName=fileName.substring(0,fileName.length-1)
            var item = FileListItem(imgID, fileName, size.toInt(), strDate, type, remoteFile.bXOwned, remoteFile.xOwner, remoteFile.relPath, remoteFile.creationDate)
            lstFileItem.add(item)
        }
        lstFileItem=sortFileListItem(lstFileItem)
        adapter = ImageArrayAdapter(this, R.layout.ftp_listview_item, lstFileItem)
        lvFileList.adapter = adapter
        val layoutParams = lvFileList.layoutParams
        layoutParams.height = MainActivity.screenSizePxl.y
        lvFileList.layoutParams = layoutParams
        lvFileList.requestLayout()
        updateConnection()
    }

    /**
     * Writes the toggle into bUseUTF8 and the switch into bPassiveMode; nothing is listed again
     * here.
     */
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        if (bCreating) return
        Utils.toneButtonTap()
        if (compoundButton === tgbUseUTF8)
            bUseUTF8 = isChecked
        else if (compoundButton === swbPassiveMode) bPassiveMode = isChecked
    }

    /**
     * Highlights the tapped row and handles navigation. A "." entry does nothing. ".." pops one
     * level and relists, but only above the root. Any other directory is pushed onto the path and
     * listed: "sub" at the root gives "/sub", and "x" below it gives "/sub/x". lstFileItem is the
     * same list given to the adapter, so position indexes it directly.
     */
    private inner class ClickEvent  : AdapterView.OnItemClickListener{
        override fun onItemClick(parent: AdapterView<*>?, view: View, position: Int, id: Long) {
            Utils.toneButtonTap()
            val item = lstFileItem[position]
            if (lastView != null) lastView!!.setBackgroundColor(Color.WHITE)
            view.setBackgroundColor(Color.argb(0x90, 0x50, 0xc0, 0xff))
            lastView = view
            if (item.type == FTPFile.DIRECTORY_TYPE) {
                if (item.filename == ".") {
                } else if (item.filename == "..") {
                    if (stkSubDir.size >  1) {
                        stkSubDir.pop()
                        if (bUseFTP) FtpIO().execute("list") else HttpIO().execute(
                            "list"
                        )
                    }
                } else {
                    if (stkSubDir.size == 1) {
                        stkSubDir.push(stkSubDir.peek() + item.filename)
                    } else {
                        stkSubDir.push(stkSubDir.peek() + "/" + item.filename)
                    }
                    if (bUseFTP) FtpIO().execute("list") else HttpIO().execute("list")
                }
            }
            else { // ファイルの時
                // A file name containing a space is refused with a toast, and its highlight is
                // cleared.
                if (item.filename.contains(" ")) {
                    Toast.makeText(
                        this@FtpActivity.mainActivity,
                        "ファイル名に不正文字（半角空白等）が含まれています。\nこのファイルは読みこめません", Toast.LENGTH_LONG
                    ).show()
                    view.setBackgroundColor(Color.WHITE)
                    return
                }
                // The chosen name is stored before the "get" task starts.
                strFtpFilename = item.filename
                if (bUseFTP) FtpIO().execute("get")
                else {
                    // With owner tracking on over HTTP, an unowned file goes to FileAPI
                    // "setOwnerAndRead" with the current directory and name. A file owned by this
                    // device is fetched directly. A file owned by another device opens
                    // XOwnerDialog on the main activity and closes this one.
                    // commitAllowingStateLoss lets that commit go through even after the host's
                    // state has been saved.
                    if(Options.bUseXOwner) {
                        if (!item.bIsOwned) {
                            FileAPI().execute("setOwnerAndRead", stkSubDir.peek(), item.filename)
                        } else {
                            if (item.owner == mainActivity.deviceName) HttpIO().execute("get") else {
                                val xOwnerDialog = XOwnerDialog()
                                xOwnerDialog.strOwningDevice = item.owner

                                xOwnerDialog.ownedPath = FileAPISync.makePath(stkSubDir.peek(), item.filename)

                                val ft = this@FtpActivity.mainActivity.supportFragmentManager.beginTransaction()
                                ft.add(xOwnerDialog, null)
                                ft.commitAllowingStateLoss()
                                finish()
                            }
                        }
                    }else{
                        HttpIO().execute("get")
                    }
                }
            }
        }

    }

    /**
     * Stable partition: directories first, then files, each group keeping its incoming order, with
     * no sorting by name. A null list throws at the !!.
     */
    private fun sortFileListItem(_oldList: List<FileListItem>?): MutableList<FileListItem> {
        val dirList: MutableList<FileListItem> = ArrayList()
        val fileList: MutableList<FileListItem> = ArrayList()
        for (item in _oldList!!) {
            if (item.type == FTPFile.DIRECTORY_TYPE) {
                dirList.add(item)
            } else {
                fileList.add(item)
            }
        }
        dirList.addAll(fileList)
        return dirList
    }

    /**
     * Row model. The byte size is divided by 1000 in integer arithmetic first. Above 10000 KB it
     * shows megabytes with one decimal, otherwise whole kilobytes. For example, 12,345,678 bytes
     * gives 12345, shown as "12.3 Mb", while 999 bytes shows "0 Kb". Separators follow the default
     * locale.
     */
    inner class FileListItem(imageId: Int, _fileName: String, _size: Int,
                             _date: String?, _type: Int, _bIsOwned: Boolean, _owner: String, _relPath: String, _cdate:Date?) {
        var imageId = 0
        var filename = ""
        var strSize = ""
        var strDate: String? = ""
        var type = 0
        var bIsOwned = false
        var owner=""
        private var relPath=""
        private var cDate:Date?=null

        init {

            this.imageId = imageId
            filename = _fileName
            val fKB = (_size / 1000).toFloat()
            strSize = if (fKB > 10000f) String.format("%,.1f Mb", fKB / 1000f) else String.format("%,.0f Kb", fKB)
            strDate = _date
            type = _type
            bIsOwned = _bIsOwned
            owner=_owner
            relPath=_relPath
            cDate=_cdate
        }
    }

    /**
     * Back returns false without calling the base method, and every other key is reported as
     * handled.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK -> {
                false
            }
            else -> {
                true
            }
        }
    }

    /**
     * Ends the activity with a result. On success the entered connection is recorded first, so the
     * saved slots include it. Slots are saved to Options only when not logged in.
     */
    fun quitWith(bRes: Boolean) {
        hideKB()
        val intent = Intent()
        if (bRes) {
            setResult(RESULT_OK, intent)
            updateConnection()
        } else {
            setResult(RESULT_CANCELED, intent)
        }
        if (!Options.bLoggedIn) {
            Options.strFTP_URL0 = strURLs[0]
            Options.strFTP_URL1 = strURLs[1]
            Options.strFTP_URL2 = strURLs[2]
            Options.strFTP_ID0 = strIDs[0]
            Options.strFTP_ID1 = strIDs[1]
            Options.strFTP_ID2 = strIDs[2]
            Options.strFTP_PW0 = strPWs[0]
            Options.strFTP_PW1 = strPWs[1]
            Options.strFTP_PW2 = strPWs[2]
            Options.save()
        }
        finish()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {}

    /**
     * Process-wide state shared with other classes; it outlives any single instance of the
     * activity.
     */
    companion object {

        @JvmField
        var bOnceOpened = false
        /**
         * Read in onResume; when true, the activity closes as cancelled on every resume.
         */
        @JvmField
        var qReturn = false
        /**
         * Index of the active slot, always 0 to 2.
         */
        private var xConnection=0
        /**
         * Must be assigned before any row click, because ClickEvent reads it by position.
         */
        lateinit var lstFileItem: MutableList<FileListItem>
        lateinit var stkSubDir: Stack<String>
        /**
         * Set just before each "get" task is started.
         */
        lateinit var strFtpFilename: String
        @JvmField
        var bPassiveMode = true
        @JvmField
        var bUseUTF8 = true
        /**
         * Chosen from the URL each time a listing starts; false means HttpIO is used.
         */
        var bUseFTP = true

        var strURL_X = ""
        var strID_X = ""
        var strPW_X = ""
    }
}
