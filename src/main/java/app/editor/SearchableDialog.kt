/*
 * Runs a full-screen picker over a SearchableItem tree. Builder sets the private settings before
 * the dialog is shown. onCreateView then binds the views, and onActivityCreated flattens the tree
 * and builds both adapters around the same ResultCallback. Each query change afterwards swaps the
 * RecyclerView between the tree adapter and the flat filter adapter.
 */
package app.editor

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.SearchView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.SearchableAdapter
import app.adapter.SearchableFilterAdapter
import app.callback.ResultCallback
import gal.tic.gapp.elementos.SearchableItem
import gal.tic.gapp.selfservice.R

/**
 * Shows rootItem as a tree and switches to a flat filtered list while the search query is
 * non-blank. Instances come from Builder; the public no-argument constructor is only for the
 * framework, which re-creates a showing dialog after rotation or process restore.
 */
class SearchableDialog private constructor(private val rootItem: SearchableItem) : DialogFragment(), SearchView.OnQueryTextListener {

    /**
     * The empty root is never displayed, because a framework re-creation arrives with a saved
     * state and is dismissed in onActivityCreated.
     */
    constructor() : this(SearchableItem(""))

    private lateinit var fakeButton: FrameLayout
    private lateinit var recycler: RecyclerView
    private lateinit var logoView: ImageView
    private lateinit var titleView: TextView
    private lateinit var searchView: SearchView
    private lateinit var button: ConstraintLayout

    /**
     * Filled once by collectItems before filterAdapter is created, and handed to that adapter as
     * its source list.
     */
    private val items by lazy { arrayListOf<SearchableItem>() }

    private lateinit var customAdapter: SearchableAdapter
    private lateinit var filterAdapter: SearchableFilterAdapter

    private var onClickListener: ResultCallback? = null

    // Flattens the tree: every descendant with a numeric id goes into the filter list
    private fun collectItems(item: SearchableItem) {
        // The root itself is never added, and recursion ignores whether a parent had an id. For
        // root → A (no id) → B (id 5), only B goes into the list.
        for (it in item.children) {
            it.numericId?.let { _ -> items += it }
            if (it.children.isNotEmpty()) collectItems(it)
        }
    }

    private fun showFilterAdapter() {
        // Switches only from the tree adapter, so later keystrokes keep the same filter adapter.
        // Item decorations are removed before the swap.
        if (recycler.adapter is SearchableAdapter) {
            while (recycler.itemDecorationCount > 0) {
                recycler.removeItemDecorationAt(0)
            }
            recycler.adapter = filterAdapter
        }
    }

    private fun showCustomAdapter() {
        if (recycler.adapter is SearchableFilterAdapter) {
            recycler.adapter = customAdapter
        }
    }

    /**
     * onCreateView runs before this callback, so the lateinit views are already bound here.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Re-created by the framework: the tree, title, logo and listener were not kept, so the
        // dialog closes and is opened again from its chip or button.
        if (savedInstanceState != null) {
            dismiss()
            return
        }

        // Must run before filterAdapter is built, or the filter list would start empty.
        collectItems(rootItem)

        button.setOnClickListener { dismiss() }

        titleView.text = title

        context?.let { context ->
            logoView.setImageDrawable(ContextCompat.getDrawable(context, logoRes))
        }

        searchView.apply {
            setOnQueryTextListener(this@SearchableDialog)
            // Hides the title and logo while the search field is expanded. The close listener
            // restores them and returns false, which leaves SearchView's default close behaviour
            // in place.
            setOnSearchClickListener { titleView.visibility = View.INVISIBLE;logoView.visibility = View.INVISIBLE }
            setOnCloseListener { titleView.visibility = View.VISIBLE;logoView.visibility = View.VISIBLE;false }
        }

        customAdapter = SearchableAdapter(
            rootItem,
            startingItem,
            fakeButton,
            onClickListener
        )
        // The tree adapter receives fakeButton and also supplies its click handler, so back
        // navigation stays inside that adapter.
        fakeButton.setOnClickListener(customAdapter.backClickListener)
        filterAdapter = SearchableFilterAdapter(items, onClickListener)

        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = customAdapter

        // Scrolls to startingItem's index among its parent's children, or to 0 when it has no
        // parent.
        startingItem?.let {
            val parent = it.parent
            val children = parent?.children
            val index = if (parent != null && children != null) {
                children.indexOf(it)
            } else 0
            recycler.scrollToPosition(index)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.searchable_dialog_layout, container, false)

        recycler = root.findViewById(R.id.recycler)
        logoView = root.findViewById(R.id.logo)
        searchView = root.findViewById(R.id.search)
        button = root.findViewById(R.id.button)
        titleView = root.findViewById(R.id.title)
        fakeButton = root.findViewById(R.id.fake_button)

        return root
    }

    /**
     * Sets the layout here because the dialog window exists by onStart, which makes the dialog
     * fill the screen both ways.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window
            ?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
    }

    /**
     * Returns true to mark the submit as handled, since filtering already happens on every text
     * change.
     */
    override fun onQueryTextSubmit(query: String?): Boolean = true
    override fun onQueryTextChange(newText: String?): Boolean {
        // A blank query such as "  " brings back the tree. Any other text, for example "ab",
        // filters the flat list and refreshes it.
        if (newText.isNullOrBlank()) {
            showCustomAdapter()
        } else {
            showFilterAdapter()
            filterAdapter.filter(newText)
            filterAdapter.notifyDataSetChanged()
        }
        return true
    }

    /**
     * The dialog is created when the Builder is, and every setter changes that same instance.
     * Calling build twice therefore returns one dialog.
     */
    class Builder(rootItem: SearchableItem) {

        private val dialog = SearchableDialog(rootItem)

        fun startingItem(startingItem: SearchableItem?): Builder {
            dialog.startingItem = startingItem
            return this
        }

        fun logoRes(@DrawableRes logoRes: Int): Builder {
            dialog.logoRes = logoRes
            return this
        }

        fun title(title: String): Builder {
            dialog.title = title
            return this
        }

        fun onClickListener(onClickListener: ResultCallback): Builder {
            dialog.onClickListener = onClickListener
            return this
        }

        fun build() = dialog
    }

    /**
     * Set only through Builder and never saved, which is why a re-created dialog dismisses itself.
     */
    @DrawableRes private var logoRes: Int = 0
    private var title: String = ""
    private var startingItem: SearchableItem? = null

}
