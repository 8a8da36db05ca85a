/*
 * Shows attached files as RecyclerView rows, each with the file's display name, formatted size, a
 * type icon and a delete button. The adapter keeps the caller's list and reads it on every bind
 * and count. A delete tap does not remove anything from that list: it reports the file's source
 * URI to the ApiCallback, and the callback's owner must update the list and notify the adapter.
 */
package app.adapter;

import android.content.ContentResolver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.callback.ApiCallback;

import gal.tic.gapp.elementos.GappFile;
import gal.tic.gapp.elementos.GlpiApiError;
import gal.tic.gapp.selfservice.R;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {

    /**
     * The caller's list, held by reference, so the owner's changes appear after it notifies the
     * adapter.
     */
    private final ArrayList<GappFile> files;
    private final ApiCallback listener;

    public FileListAdapter(ArrayList<GappFile> files, ApiCallback callback) {
        this.files = files;
        this.listener = callback;
    }

    /**
     * Reports the delete to the listener as result code 20 with success true, a new GlpiApiError
     * and the file's source URI as the value.
     */
    private void deleteFile(GappFile file, View v) {
        listener.onResult(20, true, new GlpiApiError(), file.getSourceUri());
    }

    @Override
    public void onBindViewHolder(@NotNull FileViewHolder holder, int position) {

        GappFile file = files.get(position);
        holder.nameView.setText(files.get(position).getDisplayName());
        holder.sizeView.setText(files.get(position).formatSize());
        // The lambda captures the file bound here, and each bind replaces the listener, so a
        // recycled row never deletes the file it showed before.
        holder.deleteView.setOnClickListener(v -> deleteFile(file, v));

       // The first matching substring picks the icon, so the order of the checks matters. For
       // example, "application/pdf" gets the PDF icon, "application/x-rar-compressed" gets the zip
       // icon, and an OpenXML type containing "officedocument" gets the office icon. A null MIME
       // type, or one that matches none of the substrings, gets the generic file icon.
       if (files.get(position).getMime() != null) {
            if (files.get(position).getMime().contains("image")) {
                holder.logoView.setImageResource(R.drawable.icon_file_image);
            } else if (files.get(position).getMime().contains("pdf")) {
                holder.logoView.setImageResource(R.drawable.icon_file_pdf);
            } else if (files.get(position).getMime().contains("zip") || files.get(position).getMime().contains("rar")) {
                holder.logoView.setImageResource(R.drawable.icon_file_zip);
            } else if (files.get(position).getMime().contains("office")) {
                holder.logoView.setImageResource(R.drawable.icon_file_office);
            } else if (files.get(position).getMime().contains("video")) {
                holder.logoView.setImageResource(R.drawable.icon_file_video);
            } else if (files.get(position).getMime().contains("audio")) {
                holder.logoView.setImageResource(R.drawable.icon_file_audio);
            } else {
                holder.logoView.setImageResource(R.drawable.icon_file_file);
            }
        } else {
            holder.logoView.setImageResource(R.drawable.icon_file_file);
        }
    }

    @Override
    public @NotNull FileViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_file_row, parent, false);

        return new FileViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public static class FileViewHolder extends RecyclerView.ViewHolder {

        public ContentResolver contentResolver;
        public TextView nameView, sizeView;
        public View progressView;
        public ImageView deleteView, imageView, logoView;


        /**
         * Looks up the row's child views once per holder, so binds reuse them. The content
         * resolver comes from the row's own context.
         */
        public FileViewHolder(View v) {

            super(v);
            contentResolver = v.getContext().getContentResolver();
            nameView = v.findViewById(R.id.file_row_name);
            progressView = v.findViewById(R.id.file_progress);
            sizeView = v.findViewById(R.id.file_row_size);
            deleteView = v.findViewById(R.id.file_row_delete);
            imageView = v.findViewById(R.id.file_row_image);
            logoView = v.findViewById(R.id.file_row_logo);
        }
    }
}
