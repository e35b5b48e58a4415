/*
 * Receives the verse list from VerseFetch after each query is read.
 */
package apps.syst.com.devbib;

import apps.syst.com.devbib.Models.VersesModel;

import java.util.List;

public interface VerseFetchCallback {
    void sendVerseFetchResult(List<VersesModel> verses);
}
