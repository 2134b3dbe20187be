/*
 * Shows the stored JPEG photos as a swipeable album with a thumbnail strip and displays the
 * metadata embedded in each photo's EXIF UserComment. It lets the user edit a photo's comment,
 * overwrite every comment from one attribute-table column, or delete photos. onCreate turns each
 * file listed by PhotoIO.listPhotoPath() into a full bitmap, a thumbnail and a parsed
 * ExifUserComment, and keeps these lists position-aligned so that xPhotoIndex selects the same
 * photo in each. Edits go into PhotoIO's filename-to-timestamp and timestamp-to-comment
 * dictionaries, set the Options flags before Options.save(), and are written back into the JPEG by
 * writeExif. Deletion renames the remaining "photo-KK-NN.jpg" files and their dictionary keys so
 * numbers within a key close up, and deletePhotoOfAttr also shifts keys and EXIF indexes after an
 * attribute row is removed.
 */
package org.lanrolin.sgisa.camera

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.util.Base64
import android.view.View
import android.view.View.OnClickListener
import android.view.View.OnFocusChangeListener
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.Arrays
import java.util.Locale
import kotlin.text.Charsets
import org.lanrolin.sgisa.MainActivity
import org.lanrolin.sgisa.Options
import org.lanrolin.sgisa.R
import org.lanrolin.sgisa.SgisApp
import org.lanrolin.sgisa.fileIO.PhotoIO
import org.lanrolin.sgisa.utils.CustomLinearLayout
import org.lanrolin.sgisa.utils.Utils
import org.apache.commons.io.FileUtils
import org.apache.commons.io.comparator.NameFileComparator
import org.apache.sanselan.Sanselan
import org.apache.sanselan.formats.jpeg.JpegImageMetadata
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter
import org.apache.sanselan.formats.tiff.TiffField
import org.apache.sanselan.formats.tiff.TiffImageMetadata
import org.apache.sanselan.formats.tiff.constants.ExifTagConstants
import org.apache.sanselan.formats.tiff.write.TiffOutputField
import org.apache.sanselan.formats.tiff.write.TiffOutputSet

/**
 * Implements OnClickListener so that the return button and the trash button both go to onClick,
 * which tells them apart by comparing the view instances.
 */
class AlbumActivity : Activity(), OnClickListener
{
    private lateinit var mainActivity: MainActivity

    companion object
    {
        // Thumbnail position that onResume selects and scrolls to when it is greater than 0, after
        // which it is reset to -1. A value of 0 or below leaves the selection that onCreate made;
        // within this class it is only read and reset.
        var initPage = -1
        // Comment text per photo in page order. It is rebuilt from PhotoIO.listPhotoComment()
        // after every change to PhotoIO's dictionaries, so the editor shows the stored value.
        private lateinit var lstPhotoComment : MutableList<String>
        // Parsed UserComment of each photo, in the order of PhotoIO.listPhotoPath() at creation;
        // deletePhoto removes entries in step with lstPhotoImage so that both stay indexed by
        // page.
        private lateinit var lstExifComment : MutableList<ExifUserComment>
        // Full-size decoded bitmaps, one per photo in the same order; the field is public so code
        // outside this class can reach it, and deletePhoto trims it together with the other lists.
        lateinit var lstPhotoImage : MutableList<Bitmap>
    }

    var xPhotoIndex = 0                             // 現在のアルバム内のフォトのインデック
    private lateinit var strEditing : String        // キーボード入力中、一時的に入力内容を保存
    private lateinit var adapter : AlbumPagerAdapter
    private lateinit var thumbnailContainer : LinearLayout
    // Scaled thumbnails in page order, kept so that deletePhoto can rebuild the strip without
    // decoding the files again.
    private lateinit var lstThumbnailBmp : MutableList<Bitmap>
    private var lastTappedView : View? = null            // 画像選択時、選択中の画像を記憶して、選択状態をクリアするのに使う
    private lateinit var albumActivityLayout : CustomLinearLayout
    private lateinit var vpMainPhoto : ViewPager
    private lateinit var inputMethodManager : InputMethodManager
    private lateinit var tvPhotoPos : TextView
    private lateinit var ibTrash : ImageButton
    private lateinit var tvDataLabel : TextView
    lateinit var tvExifInfo : TextView
    private lateinit var tvCommentLabel : TextView
    private lateinit var spnrAlbumXComment : Spinner
    // Spinner labels: index 0 is "N/A" and index j is the title of shapeData.lstDesc[j - 1], so
    // spinner position p selects row-data column p - 1.
    private lateinit var columnNames : Array<String?>
    private lateinit var commentEditor : EditText
    private lateinit var btnRet : Button

    // Builds all per-photo lists before any view reads them; tvExifInfo and commentEditor show
    // entry 0, so at least one readable photo must exist. The page listener registered here uses
    // commentEditor, tvExifInfo and tvPhotoPos, which are assigned further down, so all of them
    // must be set before any page change is delivered.
    override fun onCreate(savedInstanceState : Bundle?)
    {
        super.onCreate(savedInstanceState)

        // Registers this instance on the application object; the spinner's confirmation dialog
        // reads it back from there to use as its context.
        mainActivity = (application as SgisApp).mainActivity
        (application as SgisApp).albumActivity = this

        setContentView(R.layout.activity_album)

        inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        albumActivityLayout = findViewById(R.id.albumView_layout)
        // Tapping the background hides the keyboard through hideKB; returning false leaves the
        // touch event unconsumed.
        albumActivityLayout.setOnTouchListener(View.OnTouchListener { view, _ ->
            view.performClick()

            hideKB()

            false
        })

        lstPhotoImage 		= ArrayList()
        lstThumbnailBmp 	= ArrayList()
        lstExifComment 		= ArrayList()

        // 一枚一枚、ギャラリーに表示用のサムネイル写真画像を作りと、リストに追加
        xPhotoIndex = 0
        thumbnailContainer = findViewById(R.id.galleryContainer)
        lastTappedView = null
        // Running thumbnail position; each click listener captures its value before it is
        // incremented.
        var i = 0
        val lst = PhotoIO.listPhotoPath()
        for (photoPath in lst)
        {
            // readExif returns null when the file has no readable UserComment with both an index
            // and a non-empty comment, and the !! turns that into a NullPointerException here.
            val photoComment = readExif(photoPath)!!
            lstExifComment.add(photoComment)

            val picture = BitmapFactory.decodeFile(photoPath)
            lstPhotoImage.add(picture)
            // Thumbnail width depends on the screen's dp width: above 640 it is a fifth of the
            // pixel width, above 360 it is the pixel width divided by 4.5, and otherwise it is a
            // quarter. For example, 1080 px at 411 dp gives 1080 / 4.5 = 240, and the height below
            // becomes 240 * 2 / 3 = 160.
            val nWidth = if (MainActivity.screenSizeDPI.x > 640)
                            MainActivity.screenSizePxl.x / 5
                        else if (MainActivity.screenSizeDPI.x > 360)
                            (MainActivity.screenSizePxl.x / 4.5).toInt()
                        else if (MainActivity.screenSizeDPI.x > 320)
                            MainActivity.screenSizePxl.x / 4
                        else
                            MainActivity.screenSizePxl.x / 4
            val nHeight = nWidth * 2 / 3
            val thumbnail = Bitmap.createScaledBitmap(picture, nWidth, nHeight, false)
            lstThumbnailBmp.add(thumbnail)
            val viewPagerItem_layout = View.inflate(this, R.layout.pager_item, null)
            val imageView = viewPagerItem_layout.findViewById<ImageView> (R.id.pagerPhotoImage)
            imageView.setImageBitmap(thumbnail)
            // The green background shows only around a padded view, so it serves as the selection
            // frame that updateThumb moves between thumbnails.
            imageView.setBackgroundColor(Color.argb(255, 0, 255, 0))
            // The pager starts on page 0, so the first thumbnail starts out selected and is
            // remembered so its frame can be cleared later.
            if (i == 0)
            {
                lastTappedView = imageView
                imageView.setPadding(2, 2, 2, 3)
            }
            thumbnailContainer.addView(viewPagerItem_layout)
            // The listener receives the position before the increment, so every thumbnail opens
            // its own page.
            imageView.setOnClickListener(onChangePageClickListener(i++))
        }

        // アルバム内容をViewPagerに時定
        lstPhotoComment = ArrayList(PhotoIO.listPhotoComment())
        vpMainPhoto = findViewById(R.id.vpAlbumGallery)
        adapter = AlbumPagerAdapter(this)
        vpMainPhoto.adapter = adapter
        vpMainPhoto.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position : Int)
            {
                // An edit of the comment is committed to the page it was made on, before the
                // editor takes the new page's comment.
                hideKB()
                xPhotoIndex = position
                // The editor, the metadata text and the position label all follow the new page;
                // the total is read again from PhotoIO.listPhotoPath() each time.
                commentEditor.setText(lstPhotoComment[position])
                tvExifInfo.text = lstExifComment[position].toString()
                tvPhotoPos.text = "${position + 1} / ${PhotoIO.listPhotoPath().size}"
            }

            override fun onPageScrolled(position : Int, positionOffset : Float, positionOffsetPixels : Int)
            {
            }

            override fun onPageScrollStateChanged(state : Int)
            {

            }
        })

        tvDataLabel = findViewById(R.id.tvAlbumDataLabel)


        tvExifInfo = findViewById(R.id.tvExifInfo)
        tvExifInfo.setMovementMethod(ScrollingMovementMethod.getInstance())
        tvExifInfo.text = lstExifComment[xPhotoIndex].toString()

        tvCommentLabel = findViewById(R.id.tvAlbumCommentLabel)

        columnNames = arrayOfNulls(MainActivity.shapeData.lstDesc.size + 1)
        columnNames[0] = "N/A"
        for (j in 1 until MainActivity.shapeData.lstDesc.size + 1)
        {
            columnNames[j] = MainActivity.shapeData.lstDesc[j - 1].title
        }
        spnrAlbumXComment = findViewById(R.id.spnrAlbumXComment)
        val columnAdapter = ArrayAdapter(this, R.layout.spinner_item, columnNames)
        columnAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spnrAlbumXComment.adapter = columnAdapter

        // Position 0 is selected before the listener is attached. A callback for position 0 only
        // stores the value, because the dialog opens only for positions above 0.
        spnrAlbumXComment.setSelection(0)
        spnrAlbumXComment.onItemSelectedListener = object : OnItemSelectedListener
        {
            override fun onItemSelected(adapterView : AdapterView<*>, view : View, position : Int, id : Long)
            {
                // The chosen position is kept in PhotoIO.xPosForceComment, and
                // setCommentWithAttribute subtracts one from it to get the row-data column.
                PhotoIO.xPosForceComment = (adapterView as Spinner).selectedItemPosition
                if (PhotoIO.xPosForceComment > 0)
                {
                    // onCreate stored this activity in SgisApp.albumActivity, so the dialog is
                    // built on this same instance.
                    val act = (application as SgisApp).albumActivity
                    AlertDialog.Builder(act)
                        .setTitle("コメントの自動生成")
                        .setMessage("指定した属性表カラムの内容で、\n全写真のコメントを書き換えます。\nこの操作は取り消せません。\nこのまま実行しますか？")
                        .setPositiveButton("はい") { _, _ ->
                            Utils.toneButtonTap()
                            setCommentWithAttribute()
                        }
                        .setNegativeButton("いいえ") { _,_ ->
                            Utils.toneButtonTap()
                        }
                        .show()
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>)
            {
            }
        }
        // Touching the spinner plays a sound and hides the keyboard, which also lets a pending
        // comment edit commit through the editor's focus listener; returning false lets the
        // spinner still open.
        spnrAlbumXComment.setOnTouchListener { v, _ ->
            v.performClick()
            Utils.toneSmallSound()
            hideKB()
            false
        }

        commentEditor = findViewById(R.id.etAlbumComment)
        commentEditor.setText(lstPhotoComment[xPhotoIndex])
        // Gaining focus takes a snapshot of the text, and losing focus commits a changed text. The
        // entry PhotoIO.commentList[xPhotoIndex], for example "03-01", gives the filename key
        // "photo-03-01", that key gives the timestamp, and the timestamp keys the stored comment.
        // After the dictionary update, the page list is rebuilt, the cached EXIF record is
        // changed, Options is flagged and saved, and the JPEG's UserComment is rewritten.
        commentEditor.onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
            if (hasFocus)
                strEditing = commentEditor.text.toString()
            else
            {
                val str = commentEditor.text.toString()
                if (str != strEditing)
                {
                    // コメント辞書を更新
                    val photoFilename = "photo-" + PhotoIO.commentList[xPhotoIndex]
                    // This throws if the filename has no timestamp entry, so commentList and
                    // dicTimeStampFilename must hold matching names.
                    val strTimeStamp = PhotoIO.dicTimeStampFilename[photoFilename]!!
                    PhotoIO.dicCommentTimeStamp[strTimeStamp] = str

                    lstPhotoComment = ArrayList(PhotoIO.listPhotoComment())

                    // JPS画像写真のeffフォーマットコメントを更新
                    lstExifComment[xPhotoIndex].photoComment = str
                    Options.bInternalUpdated = true
                    Options.bFileUpdated = true
                    Options.save()
                    writeExif(xPhotoIndex, str)
                }
            }
        }
        // Keeps the comment on one line. When the first character of a changed range is a newline,
        // that character is cut out, the text is set again and the keyboard hides, so Enter works
        // as a finish key. For example, pressing Enter after "ab" gives start 2, prefix "ab" and
        // suffix "", so the text stays "ab".
        val photoCommentWatcher = object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int)
            {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
                if (charSequence.isEmpty())
                    return
                // A deletion at the end reports a start equal to the new length, so there is no
                // character to test.
                if (start >= charSequence.length || start < 0)
                    return
                val strChar = charSequence.subSequence(start, start + 1).toString()
                if (strChar.equals("\n", ignoreCase = true))
                {
                    val prefix = if (start > 0)
                        charSequence.subSequence(0, start).toString()
                    else
                        ""
                    val suffix = if (start < charSequence.length)
                        charSequence.subSequence(start + 1, charSequence.length).toString()
                    else
                        ""
                    val filteredCharSequence = prefix + suffix
                    // setText calls onTextChanged again with start 0, and that pass changes
                    // nothing unless the text now begins with a newline.
                    commentEditor.setText(filteredCharSequence)
                    hideKB()
                }
            }

            override fun afterTextChanged(editable : Editable)
            {

            }
        }
        commentEditor.addTextChangedListener(photoCommentWatcher)
        tvPhotoPos = findViewById(R.id.tvAlbumPage)
        // Shows a one-based position, for example "1 / 12" for the first of twelve photos.
        tvPhotoPos.text = String.format("%d / %d", xPhotoIndex + 1, PhotoIO.listPhotoPath().size)

        ibTrash = findViewById(R.id.ibTrash)
        ibTrash.setOnClickListener(this@AlbumActivity)

        btnRet = findViewById(R.id.btnAlbumRet)
        btnRet.setOnClickListener(this@AlbumActivity)   //OnClick()が呼ばれる
    }

    // Screens 320 dp wide or less get 11 sp text, 9 sp for the position label and 12 sp for the
    // return button, plus compact spinner layouts. The replacement spinner adapter is built on the
    // same columnNames, so each position still maps to the same column.
    override fun onStart()
    {
        super.onStart()

        if (MainActivity.screenSizeDPI.x <= 320)
        {
            val smallFontSize = 11f

            tvDataLabel.textSize = smallFontSize
            tvExifInfo.textSize = smallFontSize
            tvCommentLabel.textSize = smallFontSize

            val columnAdapter = ArrayAdapter(this, R.layout.spinner_very_small_item, columnNames)
            columnAdapter.setDropDownViewResource(R.layout.spinner_dropdown_very_small_item)
            spnrAlbumXComment.adapter = columnAdapter

            commentEditor.textSize = smallFontSize
            tvPhotoPos.textSize = smallFontSize - 2

            btnRet.textSize = smallFontSize + 1
            btnRet.setPadding(6, 2, 6, 2)
        }
    }

    // When initPage is above 0, the strip child at that position (the inflated pager_item root)
    // gets the green frame and is passed to updateThumb, which pads it and moves the pager.
    // initPage is then reset so that a later resume does not repeat the jump.
    override fun onResume()
    {
        super.onResume()

        if (initPage > 0)
        {
            val thumbnail = thumbnailContainer.getChildAt(initPage)
            thumbnail.setBackgroundColor(Color.argb(255, 0, 255, 0))
            updateThumb(thumbnail, initPage)

            initPage = -1
        }
    }

    // Hides the keyboard before the activity stops being visible.
    override fun onStop()
    {
        hideKB()

        super.onStop()
    }

    // The return button finishes with RESULT_OK and a bundle under "key.StringData". The trash
    // button asks for confirmation, and only the positive answer calls deletePhoto.
    override fun onClick(v : View)
    {
        if (v == btnRet)
        {
            Utils.toneButtonTap()
            val returnIntent = Intent()
            val bundle = Bundle()
            bundle.putString ("key.StringData", "送り返す文字列")
            returnIntent.putExtras(bundle)

            setResult(Activity.RESULT_OK, returnIntent)
            finish()
        }
        else if (v == ibTrash)
        {
            Utils.toneButtonTap()

            // 写真を削除
            AlertDialog.Builder(this)
                .setTitle("写真の削除")
                .setMessage("指定した写真を削除します。\nこの操作は取り消せません。\nこのまま実行しますか？")
                .setPositiveButton("はい") { _, _ ->
                    Utils.toneButtonTap()
                    deletePhoto()
                }
                .setNegativeButton("いいえ") { _,_ ->
                    Utils.toneButtonTap()
                }
                .show()
        }
    }

    // Replaces every photo comment with a value from the attribute table. The first two characters
    // of each commentList entry are a row number into shapeData.dT.rows, and the column is
    // xPosForceComment - 1, so entry "03-01" with spinner position 2 takes rows[3].rowData[1].
    // writeExif picks the file by the same position i in PhotoIO.listPhotoPath(), so this relies
    // on both lists sharing one order.
    fun setCommentWithAttribute()
    {
        for (i in PhotoIO.commentList.indices)
        {
            // コメントを抽出
            val str = PhotoIO.commentList[i]
            val key = str.substring(0, 2)
            val xMain = key.toInt()
            val strComment = MainActivity.shapeData.dT.rows[xMain].rowData[PhotoIO.xPosForceComment - 1]

            // コメント辞書を更新
            val photoFilename = "photo-" + PhotoIO.commentList[i]
            val strTimeStamp = PhotoIO.dicTimeStampFilename[photoFilename]!!
            PhotoIO.dicCommentTimeStamp[strTimeStamp] = strComment

            // JPS画像写真のeffフォーマットコメントを更新
            writeExif(i, strComment)
        }

        // ExifUserCommentを更新
        for (photoComment in lstExifComment)
        {
            // The cached records are matched by the index parsed from each photo's EXIF, not by
            // the name key, and they take the same column.
            val xMain = photoComment.mainIndex
            photoComment.photoComment = MainActivity.shapeData.dT.rows[xMain].rowData[PhotoIO.xPosForceComment - 1]
        }

        lstPhotoComment = ArrayList(PhotoIO.listPhotoComment())
        // Setting the text does not trigger the editor's focus listener, so this adds no second
        // file write.
        commentEditor.setText(lstExifComment[xPhotoIndex].photoComment)
    }

    // Removes the current photo through deletePhotoAt, and if none remain it leaves the way the
    // return button does. Otherwise it drops the photo from the bitmap and EXIF lists and installs
    // a fresh AlbumPagerAdapter so the pager reads its content again. It then rebuilds the
    // thumbnail strip from the remaining cached thumbnails and returns to page 0.
    fun deletePhoto()
    {
        deletePhotoAt(xPhotoIndex)

        val nSize = PhotoIO.commentList.size
        if (nSize == 0)
        {
            onClick(btnRet)
            return
        }

        // Deleted view from album
        lstPhotoImage.removeAt(xPhotoIndex)
        lstExifComment.removeAt(xPhotoIndex)

        // アルバム内容をViewPagerに時定
        adapter = AlbumPagerAdapter(this)
        vpMainPhoto.adapter = adapter

        // 一枚一枚、ギャラリーに表示用のサムネイル写真画像を作りと、リストに追加
        val nPicCount = lstThumbnailBmp.size
        // The count was taken before the thumbnail was removed, so it equals the number of strip
        // views, and removing index 0 that many times empties the strip.
        for (m in 0 until nPicCount)
            thumbnailContainer.removeViewAt(0)
        thumbnailContainer = findViewById(R.id.galleryContainer)
        lstThumbnailBmp.removeAt(xPhotoIndex)
        var i = 0
        val len = lstThumbnailBmp.size
        while (i < len)
        {
            val thumbnail = lstThumbnailBmp[i]
            val viewPagerItem_layout = View.inflate(this, R.layout.pager_item, null)
            thumbnailContainer.addView(viewPagerItem_layout)
            val imageView = viewPagerItem_layout.findViewById<ImageView> (R.id.pagerPhotoImage)
            imageView.setImageBitmap(thumbnail)
            imageView.setBackgroundColor(Color.argb(255, 0, 255, 0))
            if (i == 0)
            {
                lastTappedView = imageView
                imageView.setPadding(2, 2, 2, 3)
            }
            // The rebuilt listeners receive the new positions, so thumbnails after the deleted one
            // point one page earlier.
            imageView.setOnClickListener(onChangePageClickListener(i++))
        }

        tvPhotoPos.text = String.format("1 / %d", PhotoIO.listPhotoPath().size)

        xPhotoIndex = 0
        // deletePhotoAt has already rebuilt lstPhotoComment, so it matches the shortened lists.
        commentEditor.setText(lstPhotoComment[xPhotoIndex])
        tvExifInfo.text = lstExifComment[xPhotoIndex].toString()
    }


    // Entries of PhotoIO.commentList have the form "KK-NN", where KK (two digits) is the attribute
    // key and NN is the photo number within that key, and the file is "photo-KK-NN.jpg" in
    // PhotoIO.PictureDirName. The method removes the entry, its filename and timestamp dictionary
    // entries and its file. It then lowers the per-key count in dicPhotoIndex by one and shifts
    // higher numbers of the same key down.
    private fun deletePhotoAt(idxPhoto : Int)
    {
        val strCom = PhotoIO.commentList[idxPhoto]
        val keyAttr = strCom.substring(0, 2)

        PhotoIO.commentList.removeAt(idxPhoto)

        val photoFilename = "photo-$strCom"
        val strTimeStamp = PhotoIO.dicTimeStampFilename[photoFilename]
        PhotoIO.dicTimeStampFilename.remove(photoFilename)
        PhotoIO.dicCommentTimeStamp.remove(strTimeStamp)

        val key = strCom.substring(0, 2)
        val keyCat = key.toInt()
        // This throws if the key has no count; for key 3 with a count of 2, the stored count
        // becomes 1.
        val nCount = PhotoIO.dicPhotoIndex[keyCat]!! - 1
        PhotoIO.dicPhotoIndex[keyCat] = nCount

        val photoPath = File(PhotoIO.PictureDirName, "$photoFilename.jpg")
        photoPath.delete()

        // Entries that share the key are copied out first, because the loop below rewrites
        // commentList by index.
        val lstSameAttr = ArrayList<String>()
        for (comment in PhotoIO.commentList)
        {
            val keyKey = comment.substring(0, 2)
            if (keyKey == keyAttr)
                lstSameAttr.add(comment)
        }
        // Every remaining entry of the same key numbered after the deleted one moves down by one,
        // along with its file and timestamp entry. For example, deleting "03-00" turns "03-01" and
        // "03-02" into "03-00" and "03-01".
        for (comment in lstSameAttr)
        {
            val keyOne = comment.substring(0, 2).toInt()
            val keyLower = comment.substring(3, 5).toInt()
            if (keyLower > strCom.substring(3, 5).toInt())
            {
                val keyOneLower = String.format("%02d-%02d", keyOne, keyLower - 1)

                val srcPictureFileOneNew = File(PhotoIO.PictureDirName + "/photo-" + keyOneLower + ".jpg")
                val srcPictureFileOne = File(PhotoIO.PictureDirName + "/photo-" + comment + ".jpg")
                try {
                    // FileUtils.moveFile fails when the destination exists, so the shift succeeds
                    // only when a key's entries come in ascending number order, with each move
                    // freeing the name that the next one needs. Any failure is swallowed by the
                    // empty catch.
                    FileUtils.moveFile(srcPictureFileOne, srcPictureFileOneNew)
                }
                catch(ex : Exception) {
                }

                // コメント表を更新
                val keyOneTwo = String.format("%02d-%02d", keyOne, keyLower)
                val size = PhotoIO.commentList.size
                for (j in 0 until size)
                {
                    if (keyOneTwo == PhotoIO.commentList[j])
                        PhotoIO.commentList[j] = keyOneLower
                }

                // dictionary を更新
                val photoFilenameOld = "photo-$keyOneTwo"
                val photoFilenameNew = "photo-$keyOneLower"
                // The timestamp moves to the new filename key; the timestamp-to-comment entry
                // needs no change because its key is the timestamp.
                val timeStamp = PhotoIO.dicTimeStampFilename[photoFilenameOld]!!
                PhotoIO.dicTimeStampFilename.remove(photoFilenameOld)
                PhotoIO.dicTimeStampFilename[photoFilenameNew] = timeStamp
            }
        }

        lstPhotoComment = ArrayList(PhotoIO.listPhotoComment())

        Options.bInternalUpdated = true
        Options.bFileUpdated = true
        Options.save()
    }

    // After an attribute row is gone, shifts every key at or above xThres down by one in
    // commentList entries, dicTimeStampFilename keys and file names, then recounts dicPhotoIndex
    // from the folder. With xThres 3, "05-01" becomes "04-01" and "photo-05-01.jpg" becomes
    // "photo-04-01.jpg", while keys below 3 are kept.
    private fun updateNames(xThres : Int)
    {
        // コメント表を更新
        var newCaption = ""
        val lstCatPhoto = ArrayList<String>()
        for (str in PhotoIO.commentList)
        {
            var comment = str

            val keyOne = comment.substring(0, 2).toInt()
            val keyTwo = comment.substring(3, 5).toInt()
            if (keyOne >= xThres)
            {
                newCaption = String.format("%02d-%02d", keyOne - 1, keyTwo)
                comment = newCaption
            }

            lstCatPhoto.add(comment)
        }
        PhotoIO.commentList = lstCatPhoto

        // dictionary を更新
        var photoFilenameNew : String
        val dicNewPhotoTimeStampPair = HashMap<String, String>()


        for (photoFilename in PhotoIO.dicTimeStampFilename.keys)
        {
            val timeStamp = PhotoIO.dicTimeStampFilename[photoFilename]!!

            // In "photo-KK-NN", the six-character prefix places KK at characters 6 and 7 and NN at
            // characters 9 and 10.
            val keyOne = photoFilename.substring(6, 8).toInt()
            val keyTwo = photoFilename.substring(9, 11).toInt()
            if (keyOne >= xThres)
            {
                photoFilenameNew = String.format("photo-%02d-%02d", keyOne - 1, keyTwo)

                dicNewPhotoTimeStampPair[photoFilenameNew] = timeStamp
            }
            else
                dicNewPhotoTimeStampPair[photoFilename] = timeStamp
        }
        // The map is built anew instead of being edited while its keys are iterated.
        PhotoIO.dicTimeStampFilename = dicNewPhotoTimeStampPair

        // 写真ファイル名・ふぉるだう内容を更新
        val pictureFolder = File(PhotoIO.PictureDirName)
        var pictureFiles : Array<File>?
        pictureFiles = pictureFolder.listFiles()
        if (pictureFiles != null)
        {
            // Files are renamed in ascending name order, so a lower key is vacated before the next
            // key moves into it: "photo-04-…" goes to 03 before "photo-05-…" goes to 04.
            Arrays.sort(pictureFiles, NameFileComparator.NAME_COMPARATOR)
            for (pictureFile in pictureFiles)
            {
                if (pictureFile.isFile)
                {
                    val filePath = pictureFile.absolutePath
                    if (filePath.contains(".jpg") || filePath.contains(".jpeg"))
                    {
                        var pictureFileOld : File
                        val idxName = filePath.indexOf("photo-")
                        // preFix keeps the path up to and including "photo-", and postFix keeps
                        // everything after the two key digits, so only the key changes:
                        // ".../photo-05-01.jpg" becomes ".../photo-" + "04" + "-01.jpg".
                        val preFix = filePath.substring(0, idxName + "photo-".length)
                        var postFix = filePath.substring(idxName + "photo-".length + 2)

                        pictureFileOld = File(filePath)
                        val key = filePath.substring(idxName + 6, idxName + 8)
                        val keyPre = key.toInt()
                        if (keyPre >= xThres)
                        {
                            val keyPost = String.format("%02d", keyPre - 1)
                            val filePathNew = preFix + keyPost + postFix
                            val pictureFileNew = File(filePathNew)
                            try {
                                FileUtils.moveFile(pictureFileOld, pictureFileNew)
                            }
                            catch(ex : Exception) {
                            }
                        }
                    }
                }
            }
        }

        pictureFiles = pictureFolder.listFiles()
        if (pictureFiles != null)
        {
            // Counts are rebuilt from the files on disk, adding one per matching file to its key,
            // so photo-02-00.jpg and photo-02-01.jpg give {2: 2}.
            PhotoIO.dicPhotoIndex = HashMap()
            for (pictureFile in pictureFiles)
            {
                if (pictureFile.isFile)
                {
                    val filePath = pictureFile.absolutePath
                    if (filePath.contains(".jpg") || filePath.contains(".jpeg"))
                    {
                        val idxName = filePath.indexOf("photo-")
                        val key = filePath.substring(idxName + 6, idxName + 8)
                        val keyId = key.toInt()

                        var keyCount = PhotoIO.dicPhotoIndex[keyId] ?: 0
                        PhotoIO.dicPhotoIndex[keyId] = ++keyCount
                    }
                }
            }
        }
    }


    // Deletes every photo whose key equals xAttr, then moves higher keys down by one, first in the
    // EXIF index and then in the names.
    fun deletePhotoOfAttr(xAttr : Int)
    {
        val lstDeletingIndex = ArrayList<Int>()
        for ((i, str) in PhotoIO.commentList.withIndex())
        {
            val idxComment = str.substring(0, 2).toInt()

            if (idxComment == xAttr)
                lstDeletingIndex.add(i)
        }

        if (lstDeletingIndex.size == 0)
            return

        // Deleting from the highest position down keeps the smaller positions valid after each
        // removeAt. When a key's entries are listed in ascending number order, each deleted entry
        // is also the highest remaining number of its key, so deletePhotoAt has nothing to shift.
        lstDeletingIndex.sortDescending()
        for (idxPhoto in lstDeletingIndex)
            deletePhotoAt(idxPhoto)

        // The result is not checked, and names are shifted whatever the EXIF pass returned.
        updateExifUserCommentIndex(xAttr)
        updateNames(xAttr)
    }


    //region: アルバム画面から、キーボードを非表示化
    private fun hideKB()
    {
        // Hides the soft keyboard from the layout's window; HIDE_NOT_ALWAYS keeps it open if it
        // was shown with SHOW_FORCED.
        inputMethodManager.hideSoftInputFromWindow(albumActivityLayout.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        // Moving focus to the layout lets the comment editor lose focus, which runs its commit
        // path when the text has changed.
        albumActivityLayout.requestFocus()
    }
    //endregion


    //region: ギャラリーから、写真を変更するイベントリスナー
    private fun onChangePageClickListener(pos : Int) : View.OnClickListener
    {
        // Each listener keeps the position it was created with, so tapping a thumbnail always
        // opens that page.
        return OnClickListener { v -> updateThumb(v, pos) }
    }
    //endregion


    //region: ギャラリーからの画像サムネイルの選択状態を
    private fun updateThumb(view : View, pos : Int)
    {
        // Only one thumbnail keeps its padding at a time, because the previous one loses its frame
        // before the new one is padded. Setting currentItem moves the pager, and a change of page
        // runs onPageSelected, which updates the editor and the labels.
        lastTappedView?.setPadding(0, 0, 0, 0)
        view.setPadding(2, 2, 2, 3)
        lastTappedView = view

        vpMainPhoto.currentItem = pos
    }
    //endregion


    //region: 指定した写真のExif内に埋め込んだコメントを読み取ります。
    inner class ExifUserComment
    {
        // Index read from the "index" segment of the UserComment; setCommentWithAttribute uses it
        // as the row into shapeData.dT.rows.
        var mainIndex = 0
        lateinit var photoDate : String
        // Comment text, updated together with edits so that it matches what writeExif stores.
        lateinit var photoComment : String
        lateinit var targetPolyPos : String
        lateinit var photoDist : String
        lateinit var photoDirection : String

        // Builds the label block shown in tvExifInfo, with one "label：\tvalue" line each for time,
        // target position, distance and direction; photoComment appears in the editor instead.
        override fun toString(): String
        {
            val postFix = "\n"
            val strDate = "撮影時刻：\t"   + photoDate + postFix
            val strPos  = "目標位置：\t"  + targetPolyPos + postFix
            val strDist = "距離(m)：\t" + photoDist + postFix
            val strDir  = "方位(度)：\t"  + photoDirection + postFix
            val strNum  = "index：\t"

            return strDate + strPos + strDist + strDir + strNum
        }

    }


    // Decodes a photo's EXIF UserComment, which holds Base64 of UTF-8 text made of "key>value"
    // segments joined by "$". Keys are lowercased with the default locale, so "Index" also
    // matches. For example, "index>3$comment>tree" gives mainIndex 3 and comment "tree". It
    // returns null when the file has no JPEG metadata or EXIF, when no index or only an empty
    // comment is found, or when any step throws, for example on a non-numeric index.
    private fun readExif(jpgPath : String): ExifUserComment?
    {
        var strComment = ""
        var strDate = ""
        var strDir = ""
        var strDist = ""
        var strPos = ""
        var mainIndex = -1
        try
        {
            val imageFile = File(jpgPath)
            val xMetadata = Sanselan.getMetadata(imageFile)
            if (xMetadata is JpegImageMetadata)
            {
                val xEXIF = xMetadata.exif
                if (xEXIF != null)
                {
                    val field: TiffField = xEXIF.findField(ExifTagConstants.EXIF_TAG_USER_COMMENT)
                    val encodeComment = field.stringValue
                    val encodeBytes = Base64.decode(encodeComment, Base64.DEFAULT)
                    val decodeBytes = String(encodeBytes, Charsets.UTF_8)

                    val aComment = decodeBytes.split("$").toTypedArray()
                    if (aComment.isEmpty())
                        return null
                    for (segment in aComment)
                    {
                        val keyValue = segment.split(">").toTypedArray()
                        keyValue[0] = keyValue[0].lowercase(Locale.getDefault())
                        // Unknown keys are ignored, and a repeated key keeps its last value.
                        when (keyValue[0])
                        {
                            "index"      -> mainIndex   = keyValue[1].toInt()
                            "撮影時刻"    -> strDate     = keyValue[1]
                            "方位(度)"    -> strDir      = keyValue[1]
                            "距離(m)"     -> strDist     = keyValue[1]
                            "目標位置"    -> strPos      = keyValue[1]
                            "comment"    -> strComment  = keyValue[1]
                        }
                    }

                    if (mainIndex == -1)
                        return null

                    if (strComment == "")
                        return null
                }
                else
                    return null
            }
            else
                return null
        }
        catch (ex : Exception)
        {
            return null
        }

        val photoComment = ExifUserComment()
        photoComment.mainIndex       = mainIndex
        photoComment.photoDate       = strDate
        photoComment.photoDirection  = strDir
        photoComment.photoComment    = strComment
        photoComment.photoDist       = strDist
        photoComment.targetPolyPos   = strPos

        return photoComment
    }
    //endregion


    //region: 画像写真JPS内のコメントを変更
    private fun writeExif(mainIndex : Int, updatedComment : String): Boolean
    {
        // Rewrites only the comment segment in the UserComment of the photo at position mainIndex
        // of PhotoIO.listPhotoPath() and keeps all other segments. The result is false only for
        // the two early returns, and every other path, including a caught exception, returns true.
        val photoPath = PhotoIO.listPhotoPath()[mainIndex]

        try
        {
            val file: File = File(photoPath)
            val xMetadata = Sanselan.getMetadata(file) as? JpegImageMetadata ?: return false
            val exif: TiffImageMetadata = xMetadata.exif ?: return false
            val field: TiffField = exif.findField(ExifTagConstants.EXIF_TAG_USER_COMMENT)
            val oldStrComment = field.stringValue
            val bytes = Base64.decode(oldStrComment, Base64.DEFAULT)
            val oldEncodedComment = String(bytes, Charsets.UTF_8)
            // The comment's text, up to the next "$" or the end, is replaced by the new text.
            val deli = oldEncodedComment.indexOf("comment>")
            val tail = oldEncodedComment.indexOf("$", deli).let { if (it < 0) oldEncodedComment.length else it }
            // With "index>3$comment>old$x>1" and "new", the kept head is "index>3$comment>" and
            // the tail is "$x>1", which gives "index>3$comment>new$x>1".
            val newEncodedComment = oldEncodedComment.substring(0, deli + "comment>".length) + updatedComment +
                oldEncodedComment.substring(tail)
            val newBytesComment = newEncodedComment.toByteArray(Charsets.UTF_8)
            val finalStrComment = Base64.encode(newBytesComment, Base64.DEFAULT)
            val finalBytesComment = String(finalStrComment, Charsets.UTF_8).toByteArray(Charsets.UTF_8)

            val outputSet = exif.outputSet
            val tiffOutputDirectory = outputSet.orCreateExifDirectory
            val userCommentTag = ExifTagConstants.EXIF_TAG_USER_COMMENT
            tiffOutputDirectory.removeField(userCommentTag)
            val nLength = finalBytesComment.size
            // The field is added with the tag's first listed data type and with the encoded byte
            // count as its length.
            tiffOutputDirectory.add(TiffOutputField(userCommentTag, userCommentTag.dataTypes[0], nLength, finalBytesComment))

            // The lossless rewrite goes to photoTemp.jpg in the picture folder, which is then
            // copied over the original and deleted, so the source file is never read and written
            // at the same time.
            val strSave = PhotoIO.PictureDirName + "/photoTemp.jpg"
            val fileSave = File(strSave)
            val fosSave: OutputStream = FileOutputStream(fileSave)
            val bosSave = BufferedOutputStream(fosSave)

            ExifRewriter().updateExifMetadataLossless(file, bosSave, outputSet)
            bosSave.close()
            fosSave.close()

            FileUtils.copyFile(fileSave, file)
            fileSave.delete()
        }
        catch (ex : Exception)
        {
        }

        return true
    }
    //endregion


    //region: 属性表行抹殺により、写真コメントのインデックスを変更する
    private fun updateExifUserCommentIndex(indexThres : Int): Boolean?
    {
        // Lowers by one the EXIF index of every .jpg or .jpeg photo in the picture folder whose
        // index is at least indexThres. The rebuilt text keeps everything before "$index>" and
        // everything from "$comment>" on, so the index segment must follow another segment and
        // come before the comment. For example, "撮影時刻>t$index>5$comment>x" with threshold 3
        // becomes "撮影時刻>t$index>4$comment>x".
        val pictureFolder = File(PhotoIO.PictureDirName)
        val pictureFiles: Array<File>? = pictureFolder.listFiles()
        if (pictureFiles != null)
        {
            for (pictureFile in pictureFiles)
            {
                if (pictureFile.isFile)
                {
                    val filePath = pictureFile.absolutePath
                    if (filePath.contains(".jpg") || filePath.contains(".jpeg"))
                    {
                        val pictureFileObj: File = File(filePath)
                        try
                        {
                            // A file without JPEG metadata or EXIF ends the whole scan with false
                            // and leaves later files unchanged; a missing index or any exception
                            // ends it the same way.
                            val xMetadata = Sanselan.getMetadata(pictureFileObj) as? JpegImageMetadata ?: return false
                            val exif: TiffImageMetadata = xMetadata.exif ?: return false
                            val field: TiffField = exif.findField(ExifTagConstants.EXIF_TAG_USER_COMMENT)
                            val strFieldComment = field.stringValue
                            val bytes = Base64.decode(strFieldComment, Base64.DEFAULT)
                            val strComment = String(bytes, Charsets.UTF_8)

                            val aComment = strComment.split("$").toTypedArray()
                            if (aComment.isEmpty())
                                return null

                            var index = -1
                            for (segment in aComment)
                            {
                                val keyValue = segment.split(">").toTypedArray()
                                keyValue[0] = keyValue[0].lowercase(Locale.getDefault())
                                if (keyValue[0] == "index")
                                {
                                    index = keyValue[1].toInt()
                                    break
                                }
                            }

                            if (index < 0)
                                return false
                            if (index >= indexThres)
                            {
                                index--
                                var aPart = strComment.substring(0, strComment.indexOf("\$index>") + "\$index>".length)
                                val bPart = strComment.substring(strComment.indexOf("\$comment>"))
                                val strNewComment = "$aPart$index$bPart"
                                val bytesNewComment = strNewComment.toByteArray(Charsets.UTF_8)
                                val finalStrComment = Base64.encode(bytesNewComment, Base64.DEFAULT)
                                val finalBytesComment = String(finalStrComment, Charsets.UTF_8).toByteArray(Charsets.UTF_8)

                                val outputSet: TiffOutputSet = exif.outputSet
                                val tiffOutputDirectory = outputSet.orCreateExifDirectory
                                val userCommentTag = ExifTagConstants.EXIF_TAG_USER_COMMENT
                                tiffOutputDirectory.removeField(userCommentTag)
                                val nLength = finalBytesComment.size
                                tiffOutputDirectory.add(TiffOutputField(userCommentTag, userCommentTag.dataTypes[0], nLength, finalBytesComment))

                                val strSave = PhotoIO.PictureDirName + "/photoTemp.jpg"
                                val fileSave = File(strSave)
                                val fosSave: OutputStream = FileOutputStream(fileSave)
                                val bosSave = BufferedOutputStream(fosSave)

                                ExifRewriter().updateExifMetadataLossless(pictureFileObj, bosSave, outputSet)
                                bosSave.close()
                                fosSave.close()

                                FileUtils.copyFile(fileSave, pictureFileObj)
                                fileSave.delete()
                            }
                        }
                        catch (ex : Exception)
                        {
                            return false
                        }
                    }
                }
            }
        }
        else
            return false

        // Returns true when every file was handled, which includes an empty folder or one where
        // all indexes are below the threshold.
        return true
    }
    //endregion
}
