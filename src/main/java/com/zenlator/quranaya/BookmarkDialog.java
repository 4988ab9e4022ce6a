/*
 * A dialog fragment that proposes a bookmark label for the page given in its "page" argument and
 * passes the edited label and page to the host. onAttach casts the host context to
 * BookmarkDialogListener. onCreateView builds the default label from native Cache1 lookups and
 * wires the buttons. OK sends the text to saveBookmark and then dismisses. Cancel dismisses
 * without calling the listener.
 */
package com.zenlator.quranaya;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.zenlator.libquran.Cache1;

public class BookmarkDialog extends android.support.v4.app.DialogFragment {

    private EditText bookmarkText;

    BookmarkDialogListener listener;

    interface BookmarkDialogListener {
        void saveBookmark(String pageText, int page);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_bookmark, container, false);
        getDialog().setTitle(R.string.bookmark_dialog_title);

        bookmarkText = (EditText) rootView.findViewById(R.id.bookmark_text);

        ImageView clear = (ImageView) rootView.findViewById(R.id.clear);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookmarkText.setText("");
            }
        });

        // The caller must set arguments holding a "page" int; a Bundle without that key yields 0.
        final int page = getArguments().getInt("page");

        // Column 1 of the native row for this page is shifted down and back up. So suraNumber and
        // the value given to ArrSuraNameCstr both equal the raw value: 2 becomes index 1 and
        // number 2 again.
        int suraIndex = Cache1.ArrQuran(page, 1) - 1;
        int ayaNumber = Cache1.ArrQuran(page, 5);
        int suraNumber = suraIndex + 1;

        // The label takes the form "<number> <name>, Aya <aya>". The user may edit or clear it
        // before pressing OK.
        bookmarkText.setText(suraNumber + " " + Cache1.ArrSuraNameCstr(suraIndex + 1) + ", Aya " + ayaNumber);

        Button cancelButton = (Button) rootView.findViewById(R.id.cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Button okButton = (Button) rootView.findViewById(R.id.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is saved exactly as typed, and it may be empty after the clear icon is
                // used. The listener is set in onAttach.
                listener.saveBookmark(bookmarkText.getText().toString(), page);
                dismiss();
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            listener = (BookmarkDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement AddToBookmarkDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style 0 is DialogFragment's normal style; the Holo light dialog theme is applied on top
        // of it.
        int style = 0;
        int theme = android.R.style.Theme_Holo_Light_Dialog;
        setStyle(style, theme);
    }

}
