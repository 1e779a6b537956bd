package kr.neolab.sdk.ink.structure;

/**
 * STAND-IN for the pen SDK's dot (the SDK is not served): one sample of the pen tip on a page.
 */
public class Dot {
    public float x;
    public float y;
    public int dotType;
    public int noteId;
    public int pageId;
    public int sectionId;
    public int ownerId;
    public int pressure;
    public long timestamp;
    public int tiltX;
    public int tiltY;
}
