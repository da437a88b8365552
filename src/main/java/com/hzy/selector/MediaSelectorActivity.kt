/*
 * Lists images on the device for choosing and returns the chosen paths to the caller. onCreate
 * reads the options, restores any saved choice and wires the bar and the grid. loadImages then
 * queries images on a background thread and hands the list to the main thread, which fills images,
 * trims chosen and refreshes the adapter. images holds the grid's paths in display order, and
 * chosen holds the chosen paths in the order they were tapped. toggle changes chosen, and
 * updateBar and the adapter redraw from both lists.
 */
package com.hzy.selector

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.app.exchangestation.R
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.hzy.selector.bean.MediaSelectorFile
import com.hzy.selector.resolver.Const
import java.io.File
import java.util.Locale

/**
 * The picker MediaSelector opens: lists the device's images (newest first) in a grid, a tap
 * chooses or unchooses one (up to MediaOptions.maxChooseMedia; with a maximum of 1 a tap swaps
 * the choice), "完成" returns the chosen files with result code Const.CODE_RESULT_MEDIA, back
 * returns nothing.
 */
class MediaSelectorActivity : AppCompatActivity() {

    private lateinit var options: MediaSelector.MediaOptions
    /**
     * Paths at the same positions as the grid cells.
     */
    private val images = ArrayList<String>()
    /**
     * Chosen paths in the order tapped; a cell's badge number is its index + 1, and the list is
     * saved across recreation.
     */
    private val chosen = ArrayList<String>()
    private lateinit var adapter: MediaAdapter
    private lateinit var tvTitle: TextView
    private lateinit var tvDone: TextView
    /**
     * Cell height in pixels, computed once in onCreate.
     */
    private var itemSize = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.hzy_media_selector)
        @Suppress("DEPRECATION")
        val extra = intent.getSerializableExtra(MediaSelector.EXTRA_MEDIA_OPTIONS)
        // A missing or wrong-type extra gives default options (up to 9 files).
        options = extra as? MediaSelector.MediaOptions ?: MediaSelector.MediaOptions()
        // Restored paths may no longer exist; loadImages trims them with retainAll once the new
        // list is known.
        savedInstanceState?.getStringArrayList(STATE_CHOSEN)?.let { chosen.addAll(it) }

        tvTitle = findViewById<TextView>(R.id.hzy_selector_title)!!
        tvDone = findViewById<TextView>(R.id.hzy_selector_done)!!
        findViewById<View>(R.id.hzy_selector_back)!!.setOnClickListener { finish() }
        tvDone.setOnClickListener { done() }

        val metrics = resources.displayMetrics
        // 2dp rounded to pixels: a density of 3 gives 6.5, which truncates to 6.
        val spacing = (2 * metrics.density + 0.5f).toInt()
        // Width of one column after the gaps left of, between and right of the four columns: 1080
        // px with 6 px gaps gives (1080 − 30) / 4 = 262 (integer division). It is used as the cell
        // height and as the Glide size, so cells come out square.
        itemSize = (metrics.widthPixels - spacing * (COLUMNS + 1)) / COLUMNS

        val grid = findViewById<GridView>(R.id.hzy_selector_grid)!!
        adapter = MediaAdapter()
        grid.adapter = adapter
        // Runs before the images load, so a restored choice already shows in the title and the
        // done button.
        updateBar()
        loadImages()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList(STATE_CHOSEN, chosen)
    }

    private fun loadImages() {
        // The query runs off the main thread; its result is applied on the UI thread, where the
        // adapter reads images and chosen.
        Thread({
            val found = queryImages()
            runOnUiThread {
                // Drops the result when the activity is already finishing by the time the query
                // returns.
                if (isFinishing) return@runOnUiThread
                images.clear()
                images.addAll(found)
                // Keeps only chosen paths that are still listed.
                chosen.retainAll(found)
                findViewById<View>(R.id.hzy_selector_progress)!!.visibility = View.GONE
                findViewById<View>(R.id.hzy_selector_empty)!!.visibility =
                    if (images.isEmpty()) View.VISIBLE else View.GONE
                adapter.notifyDataSetChanged()
                updateBar()
            }
        }, "hzy-media-query").start()
    }

    /** Image paths from MediaStore, newest first; without any, the usual picture folders. */
    private fun queryImages(): List<String> {
        // LinkedHashSet keeps the query's order and drops a path listed twice.
        val result = LinkedHashSet<String>()
        try {
            @Suppress("DEPRECATION")
            val dataColumn = MediaStore.Images.Media.DATA
            contentResolver.query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                arrayOf(dataColumn),
                null,
                null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC"
            )?.use { cursor ->
                val index = cursor.getColumnIndex(dataColumn)
                // If the column is missing, index is -1, the loop never runs, and the folder scan
                // below takes over.
                while (index >= 0 && cursor.moveToNext()) {
                    val path = cursor.getString(index) ?: continue
                    val file = File(path)
                    // Skips rows whose file is gone or empty.
                    if (file.isFile && file.length() > 0) result.add(file.absolutePath)
                }
            }
        } catch (e: Exception) {
            // A query that throws counts as finding nothing, which leads to the folder fallback.
            e.printStackTrace()
        }
        if (result.isEmpty()) {
            // The folder scan runs only when MediaStore gave no usable path.
            result.addAll(scanFolders())
        }
        return ArrayList(result)
    }

    @Suppress("DEPRECATION")
    private fun scanFolders(): List<String> {
        val files = ArrayList<File>()
        val roots = ArrayList<File?>()
        try {
            // If one call throws, the roots already added are kept and the later ones are skipped.
            roots.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM))
            roots.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES))
            roots.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        for (root in roots) {
            if (root != null) collect(root, files, 0)
        }
        // Newest first by file time, matching the DATE_MODIFIED order of the query.
        files.sortWith(Comparator { a, b -> java.lang.Long.compare(b.lastModified(), a.lastModified()) })
        // distinct drops a file reached through two roots.
        return files.map { it.absolutePath }.distinct()
    }

    private fun collect(dir: File, out: MutableList<File>, depth: Int) {
        val children = dir.listFiles() ?: return
        for (child in children) {
            if (child.isDirectory) {
                // collect(root, 0) recurses only while depth < 4, so files up to four folders
                // below a root are found; folders whose names start with "." are skipped.
                if (depth < 4 && !child.name.startsWith(".")) collect(child, out, depth + 1)
            } else if (child.length() > 0 && isImage(child.name)) {
                out.add(child)
            }
        }
    }

    private fun isImage(name: String): Boolean {
        // Locale.ROOT gives "photo.jpg" for "PHOTO.JPG" whatever the device language.
        val lower = name.lowercase(Locale.ROOT)
        return IMAGE_SUFFIXES.any { lower.endsWith(it) }
    }

    private fun toggle(position: Int) {
        // A position outside the current list is ignored.
        val path = images.getOrNull(position) ?: return
        val max = options.maxChooseMedia
        // Case order: unchoosing comes first, so a full choice can still shrink; then add while
        // under max; with max 1 the new path replaces the old; otherwise show a toast and return
        // without redrawing. Example: with max 9 and 9 chosen, tapping an unchosen image only
        // shows the toast.
        when {
            chosen.contains(path) -> chosen.remove(path)
            chosen.size < max -> chosen.add(path)
            max == 1 -> {
                chosen.clear()
                chosen.add(path)
            }
            else -> {
                Toast.makeText(this, getString(R.string.hzy_selector_max, max), Toast.LENGTH_SHORT).show()
                return
            }
        }
        adapter.notifyDataSetChanged()
        updateBar()
    }

    private fun updateBar() {
        val title = getString(R.string.hzy_selector_title)
        // For example, 3 chosen of 9 shows the title followed by "(3/9)".
        tvTitle.text = if (chosen.isEmpty()) title else "$title(${chosen.size}/${options.maxChooseMedia})"
        tvDone.isEnabled = chosen.isNotEmpty()
        tvDone.setBackgroundResource(
            if (chosen.isEmpty()) R.color.hzy_selector_done_disabled else R.color.hzy_selector_done
        )
    }

    private fun done() {
        // Also guards a tap on the disabled button.
        if (chosen.isEmpty()) return
        val files = ArrayList<MediaSelectorFile>()
        // Files keep the order they were tapped in.
        for (path in chosen) files.add(MediaSelectorFile(path))
        val data = Intent()
        // The ArrayList is Serializable, so MediaSelector.obtainMediaFile reads it back with
        // getSerializableExtra.
        data.putExtra(MediaSelector.EXTRA_MEDIA_FILES, files)
        setResult(Const.CODE_RESULT_MEDIA, data)
        finish()
    }

    private inner class MediaAdapter : BaseAdapter() {
        override fun getCount(): Int = images.size

        override fun getItem(position: Int): Any = images[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView ?: layoutInflater.inflate(R.layout.hzy_item_media, parent, false)
            // Set on every bind because cells arrive recycled from other positions.
            view.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemSize)
            val path = images[position]
            val image = view.findViewById<ImageView>(R.id.hzy_media_image)!!
            val check = view.findViewById<TextView>(R.id.hzy_media_check)!!
            val mask = view.findViewById<View>(R.id.hzy_media_mask)!!
            // The picture itself takes the tap (it fills the cell).
            image.setTag(R.id.hzy_media_position, position)
            // The tag is rewritten on each bind, so a tap reads the position the cell shows now.
            image.setOnClickListener { v -> toggle(v.getTag(R.id.hzy_media_position) as Int) }
            Glide.with(this@MediaSelectorActivity)
                .load(File(path))
                .apply(RequestOptions().centerCrop().override(itemSize, itemSize))
                .into(image)
            // The badge shows the choice order: the third image tapped shows 3.
            val index = chosen.indexOf(path)
            if (index >= 0) {
                check.setBackgroundResource(R.drawable.hzy_check_on)
                check.text = (index + 1).toString()
                mask.visibility = View.VISIBLE
            } else {
                // Both branches set the badge, its text and the mask, so a recycled cell never
                // keeps the previous image's state.
                check.setBackgroundResource(R.drawable.hzy_check_off)
                check.text = ""
                mask.visibility = View.GONE
            }
            return view
        }
    }

    companion object {
        private const val COLUMNS = 4
        private const val STATE_CHOSEN = "hzy_chosen"
        /**
         * Used only by the folder scan; MediaStore results are not filtered by suffix.
         */
        private val IMAGE_SUFFIXES = arrayOf(".jpg", ".jpeg", ".png", ".webp", ".gif", ".bmp")
    }
}
