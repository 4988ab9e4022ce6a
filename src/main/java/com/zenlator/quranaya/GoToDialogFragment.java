/*
 * Dialog for jumping to a verse. It opens with its sura and aya pickers set from the "page"
 * argument, lets the user choose a sura by name and an aya within it, and reports the resulting
 * flat position to the host through SelectSuraDialogListener.selectAya before dismissing. The aya
 * range is recomputed from consecutive Cache1.ArrSura values whenever the sura changes.
 */
package com.zenlator.quranaya;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import com.zenlator.libquran.Cache1;

public class GoToDialogFragment extends DialogFragment {

    /**
     * Set in onAttach, before onCreateView can use it.
     */
    SelectSuraDialogListener listener;
    private NumberPicker suraPicker;
    private NumberPicker ayaPicker;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_go, container, false);
        getDialog().setTitle(R.string.go_dialog_title);


        // A missing "page" argument reads as 0 through Bundle.getInt.
        final int pageNumber = getArguments().getInt("page");

        // The sura picker's values are zero based, so one is subtracted from the sura number.
        int suraNoPosition = Cache1.ArrQuran(pageNumber, 1) - 1;
        int suraAyaNo = Cache1.ArrQuran(pageNumber, 5);


        suraPicker = (NumberPicker) view.findViewById(R.id.sura);

        ayaPicker = (NumberPicker) view.findViewById(R.id.aya);

        String[] nums = getResources().getStringArray(R.array.menu_sura);


        suraPicker.setMinValue(0);
        // The sura range follows the length of the sura-name array, one value per name.
        suraPicker.setMaxValue(nums.length - 1);
        suraPicker.setDisplayedValues(nums);
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so
        // values change only by scrolling.
        suraPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        suraPicker.setWrapSelectorWheel(true);

        suraPicker.setValue(suraNoPosition);
        // The aya count is the gap between consecutive ArrSura entries; e.g. 15 - 8 gives 7, so
        // the picker runs from 1 to 7.
        int suraAyas = Cache1.ArrSura(suraNoPosition + 1) - Cache1.ArrSura(suraNoPosition);
        ayaPicker.setMinValue(1);
        ayaPicker.setMaxValue(suraAyas);
        ayaPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // The value is set after the range, because NumberPicker clamps the value to the current
        // range.
        ayaPicker.setValue(suraAyaNo);


        final Button buttonGo = (Button) view.findViewById(R.id.go);
        buttonGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int suraNo = suraPicker.getValue();
                int ayaNo = ayaPicker.getValue();
                // Worked: with ArrSura(suraNo) = 8 and aya 3, position is 8 - 1 + 2 = 9.
                int position = Cache1.ArrSura(suraNo) - 1 + (ayaNo - 1);
                listener.selectAya(position);
                dismiss();

            }
        });

        final Button buttonCancel = (Button) view.findViewById(R.id.cancel);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        ayaPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            }
        });
        suraPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Limit the aya picker to the number of ayas in the chosen sura
                int suraAyas = Cache1.ArrSura(newVal + 1) - Cache1.ArrSura(newVal);
                ayaPicker.setMinValue(1);
                // Raising or lowering the maximum clamps the current aya value into the new range.
                ayaPicker.setMaxValue(suraAyas);


            }
        });


        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Keep the listener so we can send events to the host
            listener = (SelectSuraDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement SelectSuraDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate, before the dialog itself is built.
        setStyle(STYLE_NORMAL, android.R.style.Theme_Holo_Light_Dialog);
    }

    /**
     * Must be implemented by the host activity; pos is the flat index computed by the Go button.
     */
    public interface SelectSuraDialogListener {
        void selectAya(int pos);
    }
}
