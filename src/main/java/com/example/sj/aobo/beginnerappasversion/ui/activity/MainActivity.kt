/*
 * Hosts the main screen: a four-page ViewPager kept in step with a bottom navigation bar, a
 * collapsing app bar whose scroll offset fades the title, and a face image loaded through
 * MainViewModel. Menu taps move the pager, and page changes update the title and the selected menu
 * item, so pager index and menu order must match. The app bar offset passes through
 * onOffsetChanged into onStateChangedTo, which records the state in offsetState. Face results
 * arrive as Base64 strings in faceResult, are decoded, cached in SpCache on a background thread
 * and shown through Glide.
 */
package com.example.sj.aobo.beginnerappasversion.ui.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.viewpager.widget.ViewPager

import adapter.MainPagerAdapter
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.lifecycle.lifecycleOwner
import com.example.sj.aobo.beginnerappasversion.R
import com.example.sj.aobo.beginnerappasversion.model.entity.Resp2
import com.example.sj.aobo.beginnerappasversion.ui.fragment.ExamFragment
import com.example.sj.aobo.beginnerappasversion.ui.fragment.HelpFragment
import com.example.sj.aobo.beginnerappasversion.ui.fragment.LearnFragment
import com.example.sj.aobo.beginnerappasversion.ui.fragment.PersonFragment
import com.example.sj.aobo.beginnerappasversion.viewmodel.MainViewModel
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationBarView
import com.gyf.immersionbar.ImmersionBar

import dialog.ImageDialog

import glide.GlideApp


import java.io.ByteArrayOutputStream
import java.io.IOException

import kotlin.math.abs

import logging.Logger


import util.SpCache
import util.ToastUtil


/**
 * Registers itself as the listener for pager changes, bottom-menu selection and app bar offsets in
 * onCreate, so each callback below is driven by those three widgets.
 */
class MainActivity : AppCompatActivity(), ViewPager.OnPageChangeListener,
    NavigationBarView.OnItemSelectedListener,
    AppBarLayout.OnOffsetChangedListener {

    /**
     * The lazy view lookups resolve on first use, so nothing may touch them before setContentView
     * runs in onCreate.
     */
    private val titleView by lazy {
        findViewById<TextView>(R.id.tv_title)
    }

    private val appBar by lazy {
        findViewById<AppBarLayout>(R.id.appBar)
    }

    private val viewPager by lazy {
        findViewById<ViewPager>(R.id.view_pager)
    }

    private val bottomNav by lazy {
        findViewById<BottomNavigationView>(R.id.navigation)
    }

    /**
     * Starts out reloading the face when clicked; once a decoded bitmap exists, the click is
     * replaced by one that opens it in ImageDialog.
     */
    private val detailImage by lazy {
        findViewById<ImageView>(R.id.xiangqing)
    }

    /**
     * Page order is person, learn, exam, help, the same indices used by onNavigationItemSelected
     * and by menu.getItem in onPageSelected. The exam page gets the current user's sfzmhm, or an
     * empty string when there is no user; the value is read once, when the adapter is first built.
     */
    private val pages by lazy {
        MainPagerAdapter(
            supportFragmentManager,
            listOf(
                PersonFragment(),
                LearnFragment(),
                ExamFragment.newInstance(mainViewModel.currentUser()?.sfzmhm ?: ""),
                HelpFragment()
            )
        )
    }

    private val mainViewModel: MainViewModel by viewModels()

    /**
     * Starts at zero, so the first back press is always far from it and only shows the toast.
     */
    private var lastBackPressTime = 0L

    // 10: expanded, 11: collapsed, 12: idle
    private var offsetState = 12

    /**
     * Only the idle branch of onStateChangedTo calls this.
     */
    private fun setIdleAlpha(percent: Double, alpha: Float) {
        titleView.alpha = alpha
        Logger.debug("onStateChanged:IDLE->percent:%f\talpha:%f", percent, alpha)
    }

    /**
     * Expanded and collapsed both show the title at full opacity; any other state derives alpha
     * from the scroll percent.
     */
    private fun onStateChangedTo(layout: AppBarLayout, state: Int, percent: Double) {
        when {
            (state == 10) -> {
                titleView.alpha = 1.0f
                Logger.debug("onStateChanged:EXPANDED->percent:%f\talpha:%f", percent, 1.0f)
            }
            (state == 11) -> {
                titleView.alpha = 1.0f
                Logger.debug("onStateChanged:COLLAPSED->percent:%f\talpha:%f", percent, 1.0f)
            }
            else -> {
                // Alpha falls to zero at half scroll and rises to one at either end, e.g. percent
                // 0.3 gives |0.3 - 0.5| * 2 = 0.4.
                val alpha = abs(percent - 0.5).toFloat() * 2
                setIdleAlpha(percent, alpha)
            }
        }
    }

    /**
     * Switches pages without animation and collapses the app bar on every tab but person; returns
     * false for unknown items so the menu does not select them.
     */
    override fun onNavigationItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.navigation_person -> {
                mainViewModel.onPersonSelected()
                viewPager.setCurrentItem(0, false)
            }
            R.id.navigation_learn -> {
                appBar.setExpanded(false)
                mainViewModel.onLearnSelected()
                viewPager.setCurrentItem(1, false)
            }
            R.id.navigation_exam -> {
                appBar.setExpanded(false)
                // Index 2 of pages is always the ExamFragment, which makes the cast hold; the exam
                // page is reloaded on every selection of this tab.
                viewPager.setCurrentItem(2, false)
                (pages.getFragment(2) as ExamFragment).reload()
            }
            R.id.navigation_help -> {
                appBar.setExpanded(false)
                viewPager.setCurrentItem(3, false)
            }
            else -> {
                return false
            }
        }
        return true
    }

    /**
     * The zero-offset check comes first, so an app bar with a zero scroll range counts as
     * expanded. Expanded and collapsed fire onStateChangedTo only on entering the state, while the
     * idle branch fires on every offset so the title alpha tracks the scroll.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        Logger.debug("offset->%d\trange->%d", verticalOffset, appBarLayout.totalScrollRange)
        // For example, an offset of -60 with a range of 200 gives a percent of 0.3.
        val percent = abs(verticalOffset.toDouble() / appBarLayout.totalScrollRange)
        when {
            (verticalOffset == 0) -> {
                if (offsetState != 10) {
                    onStateChangedTo(appBarLayout, 10, percent)
                }
                offsetState = 10
            }
            (abs(verticalOffset) >= appBarLayout.totalScrollRange) -> {
                if (offsetState != 11) {
                    onStateChangedTo(appBarLayout, 11, percent)
                }
                offsetState = 11
            }
            else -> {
                if (offsetState != 12) {
                    offsetState = 12
                }
                // Called on every idle offset, not just on entry, unlike the other two branches.
                onStateChangedTo(appBarLayout, 12, percent)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            (requestCode == 172 && resultCode == Activity.RESULT_OK) -> {
                // Only request code 172 with RESULT_OK reloads the face; other results are
                // ignored.
                mainViewModel.loadFace()
            }
        }
    }

    /**
     * Exits only when two presses come less than 500 ms apart; otherwise it shows a toast and
     * records the time of this press.
     */
    override fun onBackPressed() {
        val currentTimeMillis = System.currentTimeMillis()
        if (currentTimeMillis - lastBackPressTime < 500) {
            super.onBackPressed()
            return
        }
        Toast.makeText(this, "再按一次退出", Toast.LENGTH_SHORT).show()
        lastBackPressTime = currentTimeMillis
    }

    /**
     * Layout and immersive status bar setup must run before any lazy view is read; the listeners
     * and adapter are attached next.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        ImmersionBar.with(this)
            .transparentStatusBar()
            .fitsSystemWindows(true)
            .init()
        appBar.addOnOffsetChangedListener(this)
        viewPager.addOnPageChangeListener(this)
        viewPager.adapter = pages
        // A limit of 3 keeps all four pages alive from any position, so the pages are not
        // recreated when the tabs switch.
        viewPager.offscreenPageLimit = 3
        bottomNav.setOnItemSelectedListener(this)
        detailImage.setOnClickListener {
            mainViewModel.loadFace()
        }
        // The tip dialog cannot be cancelled, and its confirm button finishes the activity;
        // lifecycleOwner ties the dialog to this activity's lifecycle.
        mainViewModel.tipMessage().observe(this, Observer<String> {
            MaterialDialog(this).show {
                title(R.string.tip)
                cancelable(false)
                message(text = it)
                positiveButton(R.string.confirm) {
                    finish()
                }
                lifecycleOwner(this@MainActivity)
            }
        })
        // Branches are checked in order, so success wins over the login and failure checks; null
        // responses are ignored.
        mainViewModel.faceResult()
            .observe(this, Observer<Resp2<String>> { resp ->
                if (resp != null) {
                    when {
                        (resp.isSuccess()) -> {
                            // The response data is the image itself as Base64, which is decoded
                            // straight into a bitmap.
                            val image = Base64.decode(resp.data, Base64.DEFAULT)
                            var bitmap = BitmapFactory.decodeByteArray(image, 0, image.size)
                            // 此处需要处理，由于存在很多次请求的可能，那么每次都进行本地图片存储新的，就会不好
                            // 应该先获取到，然后再进行比较，如果不存在，或者不一样，就去进行处理
                            val existFaceBase64Url = SpCache
                                .getInstance()
                                .getString("faceBase64Url")
                            // Rewrites the cache only when the stored source string differs from
                            // this response or no compressed image is stored yet, so repeated
                            // identical results skip the re-encode.
                            if (existFaceBase64Url != resp.data
                                ||
                                SpCache
                                    .getInstance()
                                    .getString("faceBase64").isEmpty()
                            ) {
                                // Compression and both writes run off the main thread; the
                                // compressed image is stored under faceBase64 and the raw response
                                // under faceBase64Url.
                                Thread {
                                    SpCache
                                        .getInstance()
                                        .put("faceBase64", bitmapToBase64(bitmap))
                                    SpCache
                                        .getInstance()
                                        .put("faceBase64Url", resp.data)
                                }.apply {
                                    start()
                                }
                            }
                            // Shows the bitmap cropped to a circle, with the default head picture
                            // as placeholder.
                            GlideApp
                                .with(this)
                                .load(bitmap)
                                .dontAnimate()
                                .placeholder(R.drawable.ic_headpic)
                                .apply(RequestOptions.bitmapTransform(CircleCrop()))
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .into(detailImage)
                            // The preview click is only installed when decoding gave a bitmap;
                            // otherwise the click still reloads the face.
                            bitmap?.apply {
                                detailImage.setOnClickListener {
                                    ImageDialog(this@MainActivity, null, bitmap).showImage()
                                }
                            }
                        }
                        (resp.isNeedLogin()) -> {
                            // A response that asks for login is passed to the view model to log in
                            // again.
                            mainViewModel.relogin()
                        }
                        (resp.isFail()) -> {
                            // A failure shows a dialog that cannot be dismissed by touch or back,
                            // and its confirm button closes the activity.
                            MaterialDialog(this).show {
                                title(R.string.tip)
                                cancelOnTouchOutside(false)
                                cancelable(false)
                                message(text = resp.message)
                                positiveButton(R.string.confirm) {
                                    finish()
                                }
                            }
                        }
                        else -> {
                            // Other outcomes show their message as a toast, and nothing at all
                            // when the message is null.
                            resp.message?.also {
                                ToastUtil.show(it)
                            }
                        }
                    }
                }
            })
        // Runs after both observers are registered, so the first face result reaches them.
        mainViewModel.loadFace()
    }

    override fun onPageSelected(position: Int) {
        Logger.debug("onPageSelected: %s", position)
        // Title and selected menu item come from the menu entry at the same index as the page,
        // which is how swiping keeps the bottom bar in sync.
        titleView.setText(bottomNav.menu.getItem(position).title)
        bottomNav.selectedItemId = bottomNav.menu.getItem(position).itemId
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    /**
     * Returns null for a null bitmap or when the stream throws; otherwise returns a JPEG as Base64
     * with no line breaks.
     */
    @SuppressLint("NewApi")
    fun bitmapToBase64(bitmap: Bitmap?): String? {
        var result: String? = null
        if (bitmap == null) {
            return null
        }
        var baos: ByteArrayOutputStream? = null
        try {
            baos = ByteArrayOutputStream()
            // The loop tries quality 30, then 20, stopping at the first result of at most 100 KB;
            // after quality 20, options reaches 10 and the loop ends regardless of size.
            var options = 30
            // Compress image to lower quality scale 1 - 100
            //从30开始，以10的大小递减进行压缩，直到不超过100kb或质量降到10
            while (options > 10
                && (baos.size() == 0 || baos.size() / 1024f > 100)
            ) {
                // The buffer is cleared before each pass so only the last compression is kept.
                baos.reset()
                bitmap.compress(Bitmap.CompressFormat.JPEG, options, baos)
                options -= 10
            }
            baos.flush()
            baos.close()
            // The byte array is read after close, which ByteArrayOutputStream still allows.
            result = Base64.encodeToString(
                baos.toByteArray(),
                Base64.NO_WRAP
            )
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                baos?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        // Still null if an IOException was caught before encoding.
        return result
    }
}
