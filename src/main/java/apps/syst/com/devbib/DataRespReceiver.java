/*
 * ResultReceiver that hands each result to the Receiver set through setReceiver; results arriving
 * while none is set are dropped.
 */
package apps.syst.com.devbib;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

@SuppressLint("ParcelCreator")
public class DataRespReceiver extends ResultReceiver {

    private Receiver mReceiver;

    /**
     * Results are delivered on this Handler's thread, so the listener runs there.
     */
    public DataRespReceiver(Handler handler) {
        super(handler);
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {

        if (mReceiver != null) mReceiver.onReceiveResult(resultCode, resultData);
    }

    public void setReceiver(Receiver receiver) { mReceiver = receiver; }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }
}
