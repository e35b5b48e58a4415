/*
 * Dialog that asks for a search topic and returns it to its host activity. onAttach requires the
 * activity to implement OnCompleteListener and fails with a ClassCastException otherwise. The Next
 * button passes non-empty text to onComplete and closes the dialog, and Cancel closes it without
 * any callback.
 */
package apps.syst.com.devbib;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class SearchDialogFrag extends DialogFragment{

    public interface OnCompleteListener {
         void onComplete(String str);
    }

    private boolean isEdit = false;
    private OnCompleteListener mListener;
    private String parName;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast makes attaching fail early when the host lacks the callback.
            mListener = (OnCompleteListener) activity;
        }catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()+" must implement OnCompleteListener");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.create_plyl, container,false);
        getDialog().setTitle("Search Topics");

        final TextView topicText = v.findViewById(R.id.plyText);
        Button nextB = v.findViewById(R.id.nxtBut);
        nextB.setOnClickListener(view -> {
            // Empty text keeps the dialog open and sends nothing.
            if(!topicText.getText().toString().equals("")) {
                mListener.onComplete(topicText.getText().toString());
               getDialog().dismiss();
            }
        });
        View cancelB = v.findViewById(R.id.canBut);
        cancelB.setOnClickListener(view -> {
            getDialog().dismiss();
        });
        return  v;
    }
}
