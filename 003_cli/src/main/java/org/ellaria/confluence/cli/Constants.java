package org.ellaria.confluence.cli;

/**
 * Constants that apply only to Confluence.
 * <p/>
 */
public class Constants extends org.ellaria.common.cli.Constants {

    /**
     * Permission names passed as given, so their case must stay as shown.
     */
    public static final String PAGE_PERMISSION_VIEW = "View";
    public static final String PAGE_PERMISSION_EDIT = "Edit";

    /**
     * Tokens starting with @ stand for a page found at run time rather than a literal title.
     */
    public static final String REFERENCE_HOME_PAGE = "@home";
    public static final String REFERENCE_SOURCE = "@source";

    // replacement variable for the title
    public static final String TITLE_VARIABLE = "@title@";

    /**
     * A posting date of "*" means the copy takes the posting date of the source blog.
     */
    public static final String BLOG_UNDEFINED_POSTING_DATE = "*";

    /**
     * Version 0 selects the current attachment version, not a numbered one.
     */
    public static final int ATTACHMENT_CURRENT_VERSION = 0;

    // task key for single page exports
    public static final String TASK_KEY_PAGE_EXPORT = "com.atlassian.confluence.extra.flyingpdf.exporttaskname.singlepage";

    public static final String REFERENCE_FIRST = "@first";
    public static final String REFERENCE_LAST = "@last";

}
