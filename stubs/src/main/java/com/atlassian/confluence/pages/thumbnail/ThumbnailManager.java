// Stand-in for the host's thumbnail maker: the plug-ins only hand it on; a thumbnail is shown scaled by the browser.
package com.atlassian.confluence.pages.thumbnail;

public class ThumbnailManager {
}
