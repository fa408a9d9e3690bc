package com.weather.pangea.graphics;

/**
 * How a {@link RenderPrimitive} is blended with what is already drawn.
 */
public enum BlendMode {
    /** Replaces the destination. */
    NONE(0),
    /** Source over destination by source alpha. */
    ALPHA(1),
    /** Adds the source to the destination. */
    ADDITIVE(2);

    private final int modeCode;

    /**
     * These codes go to the native engine, so they must stay in step with it; the ordinal is not
     * used.
     */
    BlendMode(int modeCode) {
        this.modeCode = modeCode;
    }

    /**
     * @return the mode code passed to the native engine
     */
    public int getModeCode() {
        return modeCode;
    }
}
