/*
 * Tracks photos stored as photo-<timestamp>.jpg in the app's Pictures folder, using companion
 * state shared across the process. init sets the folder and initDic resets the lookup tables; both
 * must run before the lateinit fields are read. commentList holds timestamp strings in display
 * order, and the listing, lookup and index methods all walk it. As a result, a path and a comment
 * returned at the same position belong together.
 */
package org.lanrolin.sgisa.fileIO

import android.content.Context
import android.os.Environment
import java.io.File

class PhotoIO {
    companion object {
        fun init(context: Context) {
            pictureDir =
                context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
            PictureDirName = pictureDir.toString()

            if (!pictureDir.exists()) pictureDir.mkdirs()
        }

        /**
         * Does nothing until init has set PictureDirName. It deletes only files whose names
         * contain ".jpg" or ".jpeg" with that exact casing, and leaves subfolders alone.
         */
        fun clearPhotoDir() {
            if (PictureDirName.length > 0) {
                pictureDir.let {
                    for (file in it.listFiles()!!) {
                        if (file.isDirectory) continue
                        val filename = file.name
                        if (filename.contains(".jpg") || filename.contains(".jpeg")) file.delete()
                    }
                }
            }
        }

        /**
         * New maps and a new list replace the old ones, so any earlier photo set is dropped and
         * the flags return to their defaults.
         */
        fun initDic() {
            dicPhotoIndex = HashMap()
            dicCommentTimeStamp = HashMap()
            dicTimeStampFilename = HashMap()
            commentList = ArrayList()
            xPosForceComment = 0
            bHavePhotoImages = false
        }

        fun havingPhoto(): Boolean {
            return commentList.size > 0
        }

        fun hasPhotoOfIndex(index: Int): Boolean {
            // Index 3 gives "03-". Any commentList entry containing it counts.
            val indexStr = String.format("%02d-", index)
            for (timestampStr in commentList) {
                if (timestampStr.contains(indexStr)) return true
            }

            return false
        }

        fun listPhotoPath(): List<String> {
            val pathList: MutableList<String> = ArrayList()
            if (commentList.size == 0) return pathList

            for (timestamp in commentList) {
                // Paths follow commentList order, the same order as listPhotoComment, so the two
                // lists line up by position.
                pathList.add(PictureDirName + "/photo-" + timestamp + ".jpg")
            }

            return pathList
        }

        fun listPhotoComment(): List<String>{
            val comments: MutableList<String> = ArrayList()
            if (commentList.size == 0) return comments

            for (timestampStr in commentList) {
                // A timestamp maps through dicTimeStampFilename to a file key, and that key maps
                // through dicCommentTimeStamp to the comment text.
                val key = "photo-" + timestampStr

                val fileNameKey = dicTimeStampFilename[key]!!
                val comment = dicCommentTimeStamp[fileNameKey] //comment
                comments.add(comment!!)
            }

            return comments
        }

        //ex: _mainIndex 01, _subIndex 02
        fun getPlainIndex(_mainIndex: Int, _subIndex: Int): Int {
            // Main 1 and sub 2 give "01-02". The result is the position of the first commentList
            // entry containing that text, or -1 if none does.
            val filenameKey = String.format("%02d-%02d", _mainIndex, _subIndex)
            var i = 0
            for (key in commentList) {
                if (key.contains(filenameKey)) return i
                ++i
            }
            return -1
        }

        lateinit var pictureDir: File
        lateinit var dicPhotoIndex: HashMap<Int, Int>
        lateinit var dicCommentTimeStamp: HashMap<String, String>
        lateinit var dicTimeStampFilename: HashMap<String, String>
        lateinit var commentList: MutableList<String>
        var bHavePhotoImages = false
        var xPosForceComment = 0
        var PictureDirName = ""
    }
}
