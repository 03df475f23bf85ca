// Stand-in for the old renderer's set of rendering steps, as flags.
package com.atlassian.renderer.v2;

public class RenderMode {

    public static final RenderMode ALL = new RenderMode(~0L);
    public static final RenderMode NO_RENDER = new RenderMode(0L);

    private final long flags;

    private RenderMode(long flags) {
        this.flags = flags;
    }

    public static RenderMode allow(long flags) {
        return new RenderMode(flags);
    }

    public static RenderMode suppress(long flags) {
        return new RenderMode(~flags);
    }

    public long getFlags() {
        return flags;
    }
}
