package stubs.host;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stands in for the phone's ResultReceiver delivery: within one process, send() posts the result to the
 * receiver's Handler, as Android does, so onReceiveResult runs on that Handler's thread. Robolectric's own
 * shadow calls onReceiveResult at once on the sending thread (a service's worker thread, which has no Looper).
 * Registered for every test in src/test/resources/robolectric.properties.
 */
@Implements(ResultReceiver.class)
public class ResultReceiverShadow {
    @RealObject
    private ResultReceiver real;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        Handler handler = ReflectionHelpers.getField(real, "mHandler");
        Runnable deliver = () -> ReflectionHelpers.callInstanceMethod(real, "onReceiveResult",
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
        if (handler != null) handler.post(deliver);
        else deliver.run();
    }
}
