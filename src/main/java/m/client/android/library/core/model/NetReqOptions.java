package m.client.android.library.core.model;

import java.io.Serializable;

/**
 * Options of one network request; tagId names the request among those of its owner.
 */
public class NetReqOptions implements Serializable {
    public String tagId;
}
