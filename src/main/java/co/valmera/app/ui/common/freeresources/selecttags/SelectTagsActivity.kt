/*
 * Lets the user tick tags from a list passed in the intent, optionally add new ones, and returns
 * the whole list as PARAM_ITEMS. Each NameId backs one checkbox whose listener writes isSelected
 * straight into that object, so the returned list carries every tick. Unticked entries are
 * returned too, and leaving without Done sets no result.
 */
package co.valmera.app.ui.common.freeresources.selecttags

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import co.valmera.app.R
import co.valmera.app.data.model.base.NameId
import co.valmera.app.ui.base.BaseActivity

class SelectTagsActivity : BaseActivity() {

    private lateinit var items: ArrayList<NameId>
    private lateinit var tagsList: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.select_tags)
        tagsList = findViewById(R.id.tagsList)
        // A missing extra gives an empty list rather than a crash.
        items = intent.getParcelableArrayListExtra("param_selectable_list") ?: arrayListOf()
        items.forEach { addTagView(it) }
        // The add row stays hidden unless the caller asks for it.
        if (intent.getBooleanExtra("PARAM_SHOW_ADD_OPTION", false)) findViewById<View>(R.id.addOption).visibility = View.VISIBLE
        val etNewTag = findViewById<EditText>(R.id.etNewTag)
        findViewById<View>(R.id.btnAddTag).setOnClickListener {
            val name = etNewTag.text.toString().trim()
            // Blank or whitespace-only names are ignored; adding a name twice gives two entries.
            if (name.isNotEmpty()) {
                // New tags get id 0 and start ticked.
                val tag = NameId(0, name, true)
                items.add(tag)
                addTagView(tag)
                etNewTag.text.clear()
            }
        }
        findViewById<View>(R.id.btnDone).setOnClickListener {
            setResult(RESULT_OK, Intent().putParcelableArrayListExtra("PARAM_ITEMS", items))
            finish()
        }
    }

    private fun addTagView(tag: NameId) {
        tagsList.addView(CheckBox(this).apply {
            text = tag.name
            isChecked = tag.isSelected
            setOnCheckedChangeListener { _, isChecked -> tag.isSelected = isChecked }
        })
    }
}
