// Stand-in for the advertising-id service (an ad service is not rebuilt): it never has an id, as
// on a device without that service.
package ads;

import android.content.Context;

import java.io.IOException;

import services.ServicesNotAvailableException;
import services.ServicesRepairableException;

public final class AdIdClient {
    public static final class Info {
        public String getId() { return null; }
    }

    private AdIdClient() {}

    public static Info getInfo(Context context)
            throws IOException, ServicesNotAvailableException, ServicesRepairableException {
        throw new ServicesNotAvailableException("No advertising-id service");
    }
}
