/*
 * Shows a dialog that uploads files one after another and reports the outcome to the caller's
 * ApiCallback. Each upload result arrives in uploadCallback, which records the file's state,
 * advances uploadIndex and calls uploadNextFile again, so only one upload runs at a time. When no
 * files are left, a run with no failures reports success and dismisses the dialog. A run with
 * failures lets the user close the dialog and reports failure from onDismiss.
 */
package app.ui

import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.UploadListAdapter
import app.callback.ApiCallback
import app.editor.SearchableDecoration
import app.gapp.TaskLauncher
import gal.tic.gapp.elementos.ConfigGapp
import gal.tic.gapp.elementos.GappFile
import gal.tic.gapp.elementos.GlpiApiError
import gal.tic.gapp.elementos.GlpiUser
import gal.tic.gapp.selfservice.R

/**
 * This class 'UploadManagerFragment' extends DialogFragment.
 * */
class UploadManagerFragment private constructor(
    private val files: ArrayList<GappFile> ,
    private val ticketId : Int ,
    private val userGapp : GlpiUser ,
    private val configGapp : ConfigGapp ,
    private val originInterface: ApiCallback
) : DialogFragment() {
    private lateinit var recycler: RecyclerView
    private lateinit var adapter: UploadListAdapter
    /**
     * Starts at 1 because onCreateView inserts a filler item at position 0 of files; the filler is
     * shown but never uploaded.
     */
    private var uploadIndex = 1
    /**
     * Set only when the run ends with at least one failed file; onDismiss reads it to decide
     * whether to report failure.
     */
    private var hadErrors = false

    companion object {
        /**
         * This method generates a new instance of this fragment.
         * */
        @JvmStatic
        fun  newInstance (
            files: ArrayList<GappFile> ,
            ticketId: Int ,
            userGapp: GlpiUser ,
            configGapp: ConfigGapp ,
            originInterface: ApiCallback // Interface usada para enviar la informacion al origen cuando los ficheros son enviados.
        ): UploadManagerFragment {
            return UploadManagerFragment(
                files,
                ticketId ,
                userGapp ,
                configGapp ,
                originInterface
            );
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater ,
        container: ViewGroup? ,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.new_upload_manager_fragment , container , false)
        dialog?.window?.setBackgroundDrawableResource(R.drawable.background_badge_squared_upload_manager)
        recycler = view.findViewById(R.id.recycler_view)
        recycler.addItemDecoration(
            SearchableDecoration(
                recyclerView = recycler ,
                itemDraggable = true ,
                isDragCondition = { position ->
                    // Condicion para la posicion 0 (elemento de relleno)
                    position == 0
                }
            )
        )
        // Creamos un item de relleno
        files.add(0 , GappFile(UploadListAdapter.TITLE_MARKER , Uri.EMPTY))
        return view
    }

    override fun onActivityCreated(savedInstanceState : Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Stops the user from closing the dialog while uploads run; it becomes closable again only
        // after a run that ends with errors.
        isCancelable = false

        adapter = UploadListAdapter(
            configGapp = configGapp ,
            userGapp = userGapp ,
            files
        )
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = adapter

        // Iniciar la primera subida
        lifecycleScope.launchWhenResumed {
            // Runs once the fragment is resumed, after the adapter has been attached above, so the
            // first file can be shown as uploading.
            uploadNextFile()
        }
    }

    /**
     * Recibe el resultado de cada subida y continua con el siguiente archivo.
     * */
    private val uploadCallback = object : ApiCallback {
        override fun onResult(code : Int , success : Boolean , error : GlpiApiError , o : Any?) {
            if (success) {
                // uploadIndex still points at the file this result belongs to, because it is only
                // advanced after the state is recorded.
                files[uploadIndex].uploadState = 2
            } else {
                files[uploadIndex].uploadState = 3
                files[uploadIndex].failureReason = error.errorMessage
            }

            // Advancing before uploadNextFile moves the chain on; without this step the same file
            // would be uploaded again.
            uploadIndex++
            adapter.notifyDataSetChanged()
            uploadNextFile()
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onDismiss(dialog : DialogInterface) {
        super.onDismiss(dialog)
        // Only the error path reaches here with hadErrors set; a run with no failures has already
        // reported success before dismissing, so the caller gets a single result.
        if (hadErrors) {
            originInterface.onResult(
                777 ,
                false ,
                GlpiApiError.fromMessage("") ,
                null
            )
        }
    }

    private fun uploadNextFile() {
        // With two real files, files.size is 3 (the filler plus two), so indices 1 and 2 are
        // uploaded and index 3 ends the run; an empty list ends at once with no errors and reports
        // success.
        if (uploadIndex < files.size) {
            // Update UI to show loading of newest file to upload.
            files[uploadIndex].uploadState = 1
            adapter.notifyDataSetChanged()
            TaskLauncher.uploadFile(
                files[uploadIndex] ,
                ticketId ,
                uploadCallback ,
                0 ,
                userGapp ,
                configGapp
            )
        } else {
            // Get number of files that caused error during upload.
            val errors = files.count { file ->
                file.uploadState == 3
            }

            // The filler item never reaches state 3, so only real files that failed are counted.
            if (errors == 0) {

                originInterface.onResult(
                    777 ,
                    true ,
                    GlpiApiError.fromMessage("") ,
                    null
                )
                dismiss() // No se produjeron errores
            } else {
                hadErrors = true // Indicate the dialog that some files was not loaded correctly.
                isCancelable = true // allow to close the dialog
            }
        }
    }
}
