/*
 * Stand-in for com.afollestad.materialdialogs.MaterialDialog and its Builder (material-dialogs 0.9.x API), which the
 * registry serves only for the old support library. Own code written from the app's calls, on the platform's
 * android.app.Dialog: a title, a text, a list of items (plain, or with check boxes), an input field or a custom view,
 * and two text buttons, in the colours the Builder is given. A button runs its callbacks, then closes the dialog.
 */
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class MaterialDialog extends Dialog {

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text);
    }

    public interface ListCallbackMultiChoice {
        boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text);
    }

    public interface InputCallback {
        void onInput(MaterialDialog dialog, CharSequence input);
    }

    private final Builder builder;
    private final float dp;
    private final TreeSet<Integer> selected = new TreeSet<>();
    private final List<CheckBox> checkBoxes = new ArrayList<>();
    private EditText input;
    private View customView;
    private Button positiveButton;
    private Button negativeButton;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        this.dp = builder.context.getResources().getDisplayMetrics().density;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(builder.cancelable);
        if (builder.cancelListener != null) setOnCancelListener(builder.cancelListener);
        setContentView(createView());
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(builder.backgroundColor));
            int width = (int) Math.min(builder.context.getResources().getDisplayMetrics().widthPixels * 0.9f, 480 * dp);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private View createView() {
        Context context = builder.context;
        int pad = px(24);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(builder.backgroundColor);
        root.setPadding(0, pad, 0, px(8));

        if (builder.title != null) {
            TextView title = text(builder.title, 20, builder.titleColor);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setPadding(pad, 0, pad, px(16));
            root.addView(title);
        }

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        if (builder.content != null) {
            TextView content = text(builder.content, 16, builder.contentColor);
            content.setPadding(pad, 0, pad, px(16));
            body.addView(content);
        }
        if (builder.items != null) {
            for (int i = 0; i < builder.items.length; i++) body.addView(itemView(i));
        }
        if (builder.inputCallback != null) {
            input = new EditText(context);
            input.setHint(builder.inputHint);
            input.setText(builder.inputPrefill);
            input.setTextColor(builder.contentColor);
            input.setHintTextColor(builder.contentColor & 0x00FFFFFF | 0x80000000);
            int type = builder.inputType;
            input.setInputType((type & InputType.TYPE_MASK_CLASS) == 0 ? type | InputType.TYPE_CLASS_TEXT : type);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(pad, 0, pad, px(8));
            body.addView(input, lp);
        }
        LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        if (builder.customViewRes != 0) {
            ViewGroup parent = builder.wrapInScrollView ? body : root;
            customView = LayoutInflater.from(context).inflate(builder.customViewRes, parent, false);
            if (builder.wrapInScrollView) body.addView(customView);
        }
        if (body.getChildCount() > 0) {
            ScrollView scroll = new ScrollView(context);
            scroll.addView(body);
            root.addView(scroll, fill);
        }
        if (customView != null && !builder.wrapInScrollView) root.addView(customView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(android.view.Gravity.END);
        buttons.setPadding(px(8), px(8), px(8), 0);
        if (builder.negativeText != null) {
            negativeButton = button(builder.negativeText, builder.negativeColor, DialogAction.NEGATIVE);
            buttons.addView(negativeButton);
        }
        if (builder.positiveText != null) {
            positiveButton = button(builder.positiveText, builder.positiveColor, DialogAction.POSITIVE);
            buttons.addView(positiveButton);
        }
        if (buttons.getChildCount() > 0) root.addView(buttons);

        if (input != null && !builder.inputAllowEmpty && positiveButton != null) {
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    setPositiveEnabled(s.length() > 0);
                }
            });
            setPositiveEnabled(input.length() > 0);
        }
        return root;
    }

    private View itemView(int position) {
        CharSequence item = builder.items[position];
        View view;
        if (builder.multiChoiceCallback != null) {
            CheckBox box = new CheckBox(builder.context);
            box.setText(item);
            box.setTextColor(builder.itemsColor);
            box.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            box.setChecked(selected.contains(position));
            box.setOnCheckedChangeListener((b, checked) -> {
                if (checked) selected.add(position);
                else selected.remove(position);
            });
            checkBoxes.add(box);
            view = box;
        } else {
            TextView text = text(item, 16, builder.itemsColor);
            text.setOnClickListener(v -> {
                // Only the callback runs here, so the dialog stays open; material-dialogs by
                // default dismisses the dialog on a plain item tap before calling the list
                // callback.
                if (builder.listCallback != null) builder.listCallback.onSelection(this, v, position, item);
            });
            view = text;
        }
        view.setPadding(px(24), px(12), px(24), px(12));
        return view;
    }

    private TextView text(CharSequence value, int sp, int color) {
        TextView view = new TextView(builder.context);
        view.setText(value);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTextColor(color);
        return view;
    }

    private Button button(CharSequence label, int color, DialogAction which) {
        Button button = new Button(builder.context, null, android.R.attr.borderlessButtonStyle);
        button.setText(label);
        button.setTextColor(color);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setOnClickListener(v -> onAction(which));
        return button;
    }

    private void setPositiveEnabled(boolean enabled) {
        positiveButton.setEnabled(enabled);
        positiveButton.setAlpha(enabled ? 1f : 0.4f);
    }

    private void onAction(DialogAction which) {
        if (which == DialogAction.POSITIVE) {
            if (builder.multiChoiceCallback != null) {
                Integer[] indices = selected.toArray(new Integer[0]);
                CharSequence[] texts = new CharSequence[indices.length];
                for (int i = 0; i < indices.length; i++) texts[i] = builder.items[indices[i]];
                builder.multiChoiceCallback.onSelection(this, indices, texts);
            }
            if (builder.inputCallback != null) builder.inputCallback.onInput(this, input.getText());
            if (builder.onPositive != null) builder.onPositive.onClick(this, which);
        } else if (builder.onNegative != null) {
            builder.onNegative.onClick(this, which);
        }
        // Every button press closes the dialog, as material-dialogs does by default; this stub has
        // no autoDismiss option to keep it open.
        dismiss();
    }

    private int px(int value) {
        return (int) (value * dp);
    }

    public View getCustomView() {
        return customView;
    }

    /** The checked items of a multiple-choice list; null entries are skipped. */
    public void setSelectedIndices(Integer[] indices) {
        selected.clear();
        for (Integer index : indices) if (index != null) selected.add(index);
        for (int i = 0; i < checkBoxes.size(); i++) checkBoxes.get(i).setChecked(selected.contains(i));
    }

    /** The button of the given action, or null when the dialog has none (for tests that press it). */
    public View getActionButton(DialogAction which) {
        return which == DialogAction.POSITIVE ? positiveButton : negativeButton;
    }

    /** The input field of an input dialog, or null. */
    public EditText getInputEditText() {
        return input;
    }

    public static class Builder {
        protected final Context context;
        private CharSequence title, content, positiveText, negativeText, inputHint, inputPrefill;
        private CharSequence[] items;
        private Integer titleColorValue, contentColorValue, itemsColorValue, positiveColorValue, negativeColorValue,
                backgroundColorValue;
        private int titleColor, contentColor, itemsColor, positiveColor, negativeColor, backgroundColor;
        private Theme theme;
        private SingleButtonCallback onPositive, onNegative;
        private ListCallback listCallback;
        private ListCallbackMultiChoice multiChoiceCallback;
        private Integer[] selectedIndices;
        private InputCallback inputCallback;
        private boolean inputAllowEmpty;
        private int inputType = InputType.TYPE_CLASS_TEXT;
        private int customViewRes;
        private boolean wrapInScrollView;
        private boolean cancelable = true;
        private DialogInterface.OnCancelListener cancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder theme(Theme theme) {
            this.theme = theme;
            return this;
        }

        public Builder title(int titleRes) {
            return title(context.getText(titleRes));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder titleColorRes(int colorRes) {
            titleColorValue = ContextCompat.getColor(context, colorRes);
            return this;
        }

        public Builder content(int contentRes) {
            return content(context.getText(contentRes));
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder contentColorRes(int colorRes) {
            contentColorValue = ContextCompat.getColor(context, colorRes);
            return this;
        }

        public Builder items(int arrayRes) {
            return items(context.getResources().getTextArray(arrayRes));
        }

        public Builder items(CharSequence... items) {
            this.items = items;
            return this;
        }

        public Builder itemsColorRes(int colorRes) {
            itemsColorValue = ContextCompat.getColor(context, colorRes);
            return this;
        }

        /** A tap on an item runs the callback; the dialog stays open. */
        public Builder itemsCallback(ListCallback callback) {
            this.listCallback = callback;
            return this;
        }

        /** Items with check boxes; the positive button hands the checked ones to the callback. */
        public Builder itemsCallbackMultiChoice(Integer[] selectedIndices, ListCallbackMultiChoice callback) {
            this.selectedIndices = selectedIndices;
            this.multiChoiceCallback = callback;
            return this;
        }

        public Builder positiveText(int textRes) {
            return positiveText(context.getText(textRes));
        }

        public Builder positiveText(CharSequence text) {
            this.positiveText = text;
            return this;
        }

        public Builder positiveColorRes(int colorRes) {
            positiveColorValue = ContextCompat.getColor(context, colorRes);
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositive = callback;
            return this;
        }

        public Builder negativeText(int textRes) {
            return negativeText(context.getText(textRes));
        }

        public Builder negativeText(CharSequence text) {
            this.negativeText = text;
            return this;
        }

        public Builder negativeColorRes(int colorRes) {
            negativeColorValue = ContextCompat.getColor(context, colorRes);
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            this.onNegative = callback;
            return this;
        }

        public Builder backgroundColorRes(int colorRes) {
            backgroundColorValue = ContextCompat.getColor(context, colorRes);
            return this;
        }

        /** An input field; the positive button hands its text to the callback (and stays off while empty unless allowEmpty). */
        public Builder input(CharSequence hint, CharSequence prefill, boolean allowEmpty, InputCallback callback) {
            this.inputHint = hint;
            this.inputPrefill = prefill;
            this.inputAllowEmpty = allowEmpty;
            this.inputCallback = callback;
            return this;
        }

        public Builder inputType(int type) {
            this.inputType = type;
            return this;
        }

        public Builder customView(int layoutRes, boolean wrapInScrollView) {
            this.customViewRes = layoutRes;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder cancelListener(DialogInterface.OnCancelListener listener) {
            this.cancelListener = listener;
            return this;
        }

        public MaterialDialog build() {
            boolean dark = theme != null ? theme == Theme.DARK : isContextDark();
            backgroundColor = backgroundColorValue != null ? backgroundColorValue : (dark ? 0xFF424242 : Color.WHITE);
            titleColor = titleColorValue != null ? titleColorValue : (dark ? Color.WHITE : 0xDE000000);
            contentColor = contentColorValue != null ? contentColorValue : (dark ? 0xB3FFFFFF : 0x8A000000);
            itemsColor = itemsColorValue != null ? itemsColorValue : contentColor;
            int accent = accentColor();
            positiveColor = positiveColorValue != null ? positiveColorValue : accent;
            negativeColor = negativeColorValue != null ? negativeColorValue : accent;
            MaterialDialog dialog = new MaterialDialog(this);
            if (selectedIndices != null) dialog.setSelectedIndices(selectedIndices);
            return dialog;
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }

        // Without a theme the dialog follows the context's: light text there means a dark theme.
        private boolean isContextDark() {
            TypedValue value = new TypedValue();
            if (!context.getTheme().resolveAttribute(android.R.attr.textColorPrimary, value, true)) return false;
            int color;
            try {
                color = value.resourceId != 0 ? context.getResources().getColorStateList(value.resourceId,
                        context.getTheme()).getDefaultColor() : value.data;
            } catch (RuntimeException e) {
                return false;
            }
            return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 > 128;
        }

        private int accentColor() {
            TypedValue value = new TypedValue();
            if (context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true)
                    && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return value.data;
            }
            return 0xFF2196F3;
        }
    }
}
