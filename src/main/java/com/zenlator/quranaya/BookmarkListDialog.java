/*
 * Shows the saved bookmarks as a list and reports a tapped bookmark's page to the host. A long
 * press asks for confirmation and then deletes the bookmark. Labels and pages are kept in two
 * parallel lists stored under "bookKey" and "bookNo", and one position indexes both. A deletion
 * must therefore remove from both lists and write both back. onAttach must run before
 * onCreateView, because it sets listener and activity, which the adapter and the confirmation
 * dialog use.
 */
package com.zenlator.quranaya;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenlator.audio.util.AppUtils;

import java.util.ArrayList;

public class BookmarkListDialog extends android.support.v4.app.DialogFragment {

    private PrefsHelper storage;
    /**
     * Entry i of bookNames labels the page at entry i of pageNumbers, so both lists must stay the
     * same length and order.
     */
    private ArrayList<String> bookNames;
    private ArrayList<Integer> pageNumbers;

    /**
     * The adapter wraps bookNames itself. Removing from that list and then calling
     * notifyDataSetChanged is enough to update the rows.
     */
    private ArrayAdapter<String> adapter;

    BookmarkListDialogListener listener;

    MainActivity activity;



    interface BookmarkListDialogListener {
        void onBookmarkSelected(int pageNumber);

        void onBookmarkDeleted(int pageNumber);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bookmark_list, container, false);
        getDialog().setTitle(R.string.bookmarklist_dialog_title);

        ListView list = (ListView) rootView.findViewById(android.R.id.list);
        // AppUtils.appContext is assigned in VisualQuran.onCreate, so storage uses the application
        // context rather than this dialog's host.
        storage = new PrefsHelper(AppUtils.appContext);
        bookNames = storage.getStringList("bookKey");
        pageNumbers = storage.getIntList("bookNo");

        adapter = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_item, bookNames);

        list.setAdapter(adapter);
        // The empty view is shown in place of the list when no bookmarks are stored.
        list.setEmptyView(rootView.findViewById(android.R.id.empty));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position indexes pageNumbers directly because the adapter shows
                // bookNames in the same order.
                listener.onBookmarkSelected(pageNumbers.get(position));
                dismiss(); // closes the dialog
            }
        });

        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                final Context builderContext = new ContextThemeWrapper(activity, android.R.style.Theme_Holo_Light_Dialog);
                AlertDialog.Builder builder = new AlertDialog.Builder(builderContext);
                builder.setTitle(R.string.delete_dialog_title);
                builder.setMessage(R.string.delete_dialog_body);
                builder.setPositiveButton(R.string.delete_dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The page is read before removal, because removing shifts the later
                        // entries down. Reading it afterwards would return the next bookmark's
                        // page.
                        int pageNumber = pageNumbers.get(position);

                        bookNames.remove(position);
                        // Position is an int, so this removes by index rather than removing the
                        // first Integer equal to position.
                        pageNumbers.remove(position);
                        // Both lists are written back together so the stored copies stay aligned.
                        storage.putStringList("bookKey", bookNames);
                        storage.putIntList("bookNo", pageNumbers);
                        adapter.notifyDataSetChanged();

                        // The host is told only after storage and the list have been updated.
                        listener.onBookmarkDeleted(pageNumber);

                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.delete_dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Just cancel
                        dialog.dismiss();
                    }
                });

                builder.show();
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (BookmarkListDialogListener) context;
            // The host must also be a MainActivity. Otherwise this cast fails and the exception
            // below is thrown.
            activity = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement BookmarkListDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int style = 0;
        int theme = android.R.style.Theme_Holo_Light_Dialog;
        setStyle(style, theme);
    }
}
