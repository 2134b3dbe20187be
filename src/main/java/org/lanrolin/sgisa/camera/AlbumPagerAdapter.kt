package org.lanrolin.sgisa.camera

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter

/**
 * Pages of the album's ViewPager: one ImageView per bitmap of AlbumActivity.lstPhotoImage, in the
 * same order. AlbumActivity builds a new adapter after the list changes.
 */
class AlbumPagerAdapter(private val activity: AlbumActivity) : PagerAdapter() {

    override fun getCount(): Int {
        return AlbumActivity.lstPhotoImage.size
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val imageView = ImageView(activity)
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        imageView.setImageBitmap(AlbumActivity.lstPhotoImage[position])
        container.addView(imageView)
        return imageView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }
}
