package m.client.android.library.core.networks.socket;

import m.client.android.library.core.model.NetReqOptions;

/**
 * One realtime item registration: the request options it was registered with.
 */
public class SocketRealtimeItemsInfo {
    private final NetReqOptions netOptions;

    public SocketRealtimeItemsInfo(NetReqOptions netOptions) {
        this.netOptions = netOptions;
    }

    public NetReqOptions getNetOptions() {
        return netOptions;
    }
}
