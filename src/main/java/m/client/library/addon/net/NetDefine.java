package m.client.library.addon.net;

/**
 * Switches of the network addon.
 */
public class NetDefine {
    /** Whether network requests of the addon give up after their timeout. */
    public static boolean useTimeout = true;
}
