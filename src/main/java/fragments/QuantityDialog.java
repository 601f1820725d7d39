package fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.lanretro.joulebug.activity.ShareBuzzActivity;
import com.lanretro.joulebug.data.ImpactUnit;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.PinQuantity;
import com.lanretro.joulebug.pbj.carebug.R;

import java.util.ArrayList;

import tech.units.indriya.quantity.Quantities;

import app.account.AppUtils;

/**
 * Lets the user pick how much of a pin's action they did: a unit (when the pin has several
 * quantities) and a value between the quantity's minimum and maximum in its increments. The
 * choice is handed to the ShareBuzzActivity that shows the dialog.
 */
public class QuantityDialog extends DialogFragment {
    /** The longest list of values the picker offers. */
    private static final int MAX_STEPS = 500;

    private Pin pin;
    private PinQuantity quantity;
    private double value;
    private NumberPicker picker;
    private final ArrayList<Double> values = new ArrayList<>();

    public static QuantityDialog newInstance(Pin pin, double value, PinQuantity quantity) {
        QuantityDialog dialog = new QuantityDialog();
        Bundle args = new Bundle();
        args.putSerializable("pin", pin);
        args.putDouble("value", value);
        args.putSerializable("quantity", quantity);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        pin = (Pin) getArguments().getSerializable("pin");
        value = getArguments().getDouble("value");
        quantity = (PinQuantity) getArguments().getSerializable("quantity");
        // Without a chosen quantity the pin's first one is offered.
        if (quantity == null && pin != null && !pin.quantities.isEmpty())
            quantity = pin.quantities.get(0);

        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        if (pin != null && pin.quantities.size() > 1) {
            layout.addView(createUnitSpinner());
        }
        picker = new NumberPicker(getActivity());
        picker.setWrapSelectorWheel(false);
        layout.addView(picker);
        fillValues(value > 0 ? value : (quantity != null ? quantity.defaultValue : 0));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.quantity_dialog_title)
                .setView(layout)
                .setPositiveButton(R.string.ok, (dialog, which) -> report(quantity, values.get(picker.getValue())))
                .setNeutralButton(R.string.clear_quantity, (dialog, which) -> report(null, 0))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private Spinner createUnitSpinner() {
        ArrayList<String> names = new ArrayList<>();
        for (PinQuantity q : pin.quantities)
            names.add(q.unit != null ? q.unit.getLongDisplayName(2) : "");
        Spinner spinner = new Spinner(getActivity());
        spinner.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item, names));
        spinner.setSelection(Math.max(0, pin.quantities.indexOf(quantity)));
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Another unit has its own range, so the values start again from its default.
                if (pin.quantities.get(position) != quantity) {
                    quantity = pin.quantities.get(position);
                    fillValues(quantity.defaultValue);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    /**
     * Offers minValue, minValue + increment, ... up to maxValue, and selects the value closest to
     * selected. For example min 1, max 3 and increment 0.5 give 1, 1.5, 2, 2.5 and 3.
     */
    private void fillValues(double selected) {
        values.clear();
        if (quantity != null) {
            double step = quantity.increment > 0 ? quantity.increment : 1;
            for (double v = quantity.minValue; v <= quantity.maxValue + step / 1000 && values.size() < MAX_STEPS; v += step)
                values.add(v);
        }
        if (values.isEmpty())
            values.add(selected);

        // The values are read in the user's units (time units as they are), as the share screen
        // takes them.
        ImpactUnit unit = quantity != null && quantity.unit != null && quantity.unit.symbol != null
                ? new ImpactUnit(AppUtils.normalizeQuantity(Quantities.getQuantity(1, quantity.unit.getUnit()), quantity.getForceTimeUnit()).getUnit())
                : (quantity != null ? quantity.unit : null);
        String[] labels = new String[values.size()];
        int index = 0;
        for (int i = 0; i < values.size(); i++) {
            double v = values.get(i);
            String unitName = unit != null ? unit.getShortDisplayName(v) : null;
            labels[i] = AppUtils.formatNumber(v) + (unitName != null ? " " + unitName : "");
            if (Math.abs(v - selected) < Math.abs(values.get(index) - selected))
                index = i;
        }
        // The displayed values must be cleared before the range shrinks below their count.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(labels.length - 1);
        picker.setDisplayedValues(labels);
        picker.setValue(index);
    }

    private void report(PinQuantity chosen, double chosenValue) {
        if (getActivity() instanceof ShareBuzzActivity) {
            ShareBuzzActivity activity = (ShareBuzzActivity) getActivity();
            activity.setQuantity(chosen);
            activity.setQuantityValue(chosenValue);
        }
    }
}
