package unnamed;

public enum DecodeMode {
    /**
     * 每一个像素使用4个字节表示: ARGB
     */
    @Deprecated
    ALWAYS_ARGB_8888,

    PREFER_ARGB_8888,

    /**
     * 每一个像素使用2个字节表示: RGB, 跟ARGB相比, 占的内存只有一半
     */
    PREFER_RGB_565;

    /**
     * The default favours RGB_565, which uses half the memory per pixel of ARGB_8888.
     */
    public static final DecodeMode DEFAULT_MODE = DecodeMode.PREFER_RGB_565;
}
