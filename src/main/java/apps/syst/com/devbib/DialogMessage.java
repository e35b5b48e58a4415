/*
 * Shows a fixed how-to message in a dialog fragment. onCreateView inflates the dialog layout, sets
 * the title and fills the body text from a string resource, then wires the single button so that
 * it closes the dialog.
 */
package apps.syst.com.devbib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class DialogMessage extends DialogFragment {

    public ClassUtils classUtils;
    public TextView contentText,headerText;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog,container,false);
        getDialog().setTitle("How-To");
        classUtils = ClassUtils.getInstance(getActivity());
        contentText = rootView.findViewById(R.id.bno);
        contentText.setText(getString(R.string.hwtomsg));
        headerText = rootView.findViewById(R.id.bhd);
        Button subCbut = rootView.findViewById(R.id.subCbut);
        subCbut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the dialog that hosts this fragment; nothing is passed back to the
                // caller.
                getDialog().dismiss();
            }
        });

        return rootView;
    }

}
