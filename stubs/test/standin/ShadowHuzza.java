package standin;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import com.elvefen.huzza.Huzza;

/**
 * Robolectric shadow standing in for libp2p.so behind com.elvefen.huzza.Huzza's native methods.
 * Registering it makes Robolectric instrument Huzza, so System.loadLibrary("p2p") does nothing and
 * the natives that no method here answers return 0 (native success). The string natives answer ""
 * while there is no P2P session, as the library does.
 */
@Implements(Huzza.class)
public class ShadowHuzza {

    @Implementation
    protected String nativeGetToken() {
        return "";
    }

    @Implementation
    protected String nativeGetUid() {
        return "";
    }
}
