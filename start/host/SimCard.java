/*
 * Part of the host stand-in: the phone's SIM card. The SIM's operator (MCC+MNC) is the system
 * property "sim" when it is set, so the app finds it from its very start.
 */
package host;

import android.telephony.TelephonyManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class SimCard extends ShadowTelephonyManager {

    @Implementation
    @Override
    protected String getSimOperator() {
        String sim = System.getProperty("sim");
        // Without the property, the shadow's own value is kept, which
        // ShadowTelephonyManager.setSimOperator can set.
        return sim != null ? sim : super.getSimOperator();
    }
}
