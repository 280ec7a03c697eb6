// Stand-in for the data-binding adapters' TextViewBindingAdapter (not served here): a text view's
// text both ways, as the app's bindings use it.
package androidx.databinding.adapters;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import androidx.databinding.InverseBindingListener;

import java.util.Objects;

public class TextViewBindingAdapter {
    public static String getTextString(TextView view) {
        return view.getText().toString();
    }

    public static void setText(TextView view, CharSequence text) {
        if (!Objects.equals(String.valueOf(view.getText()), text == null ? "" : text.toString())) {
            view.setText(text);
        }
    }

    /** Only the after-change listener is used by the app; the others are passed as null. */
    public static void setTextWatcher(TextView view, Object before, Object on, Object after,
                                      final InverseBindingListener textAttrChanged) {
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (textAttrChanged != null) textAttrChanged.onChange();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
