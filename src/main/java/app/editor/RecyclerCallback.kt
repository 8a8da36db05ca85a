package app.editor

/**
 * The pinned-header decoration under the name UploadManagerFragment uses: recyclerView,
 * itemDraggable and isDragCondition are the same arguments as in SearchableDecoration.
 */
typealias RecyclerCallback = SearchableDecoration
