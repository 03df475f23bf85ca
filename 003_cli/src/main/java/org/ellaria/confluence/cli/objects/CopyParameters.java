/*
 * Reads copy options once from a ConfluenceClient's parsed command line into boolean flags exposed
 * by accessors. Most flags are true only when the user gave the option. The two find/replace flags
 * read option values instead: titles default off and contents default on. replaceHomePage is never
 * taken from the command line and only becomes true through setReplaceHomePage.
 */
package org.ellaria.confluence.cli.objects;

import org.ellaria.confluence.cli.ConfluenceClient;

public class CopyParameters
{
    protected boolean doContinue;
    protected boolean replace;
    protected boolean copyBlogs;
    protected boolean copyAttachments;
    protected boolean copyComments;
    protected boolean copyLabels;
    protected boolean copyCategories;
    protected boolean copyPermissions;
    protected boolean mergePermissions;
    protected boolean applyFindReplaceOnContent = true;
    protected boolean applyFindReplaceOnTitles = false;
    /**
     * Not set by the constructor; stays false until setReplaceHomePage is called.
     */
    protected boolean replaceHomePage;
    protected boolean quiet;
    protected boolean minor;

    public CopyParameters(
            ConfluenceClient client)
    {
        this.doContinue = client.getJsapResult().userSpecified("doContinue");
        this.replace = client.getJsapResult().userSpecified("replace");
        this.copyBlogs = client.getJsapResult().userSpecified("copyBlogs");
        this.copyAttachments = client.getJsapResult().userSpecified("copyAttachments");
        this.copyComments = client.getJsapResult().userSpecified("copyComments");
        this.copyLabels = client.getJsapResult().userSpecified("copyLabels");
        this.copyCategories = client.getJsapResult().userSpecified("copyCategories");
        this.copyPermissions = client.getJsapResult().userSpecified("copyPermissions");
        this.mergePermissions = client.getJsapResult().userSpecified("mergePermissions");
        // Needs the option present and not given the value "false"; an absent option leaves title
        // replacement off.
        this.applyFindReplaceOnTitles = client.hasOption("applyFindReplaceOnTitles") && ! client.hasOptionWithValue("applyFindReplaceOnTitles", "false");
        // On unless the option is given with value "false", so an absent option leaves content
        // replacement on.
        this.applyFindReplaceOnContent = ! client.hasOptionWithValue("applyFindReplaceOnContent", "false");
        this.quiet = client.getJsapResult().userSpecified("quiet");
        this.minor = client.getJsapResult().userSpecified("minor");
    }

    public boolean doContinue()
    {
        return doContinue;
    }

    public boolean replace()
    {
        return replace;
    }

    public boolean replaceHomePage()
    {
        return replaceHomePage;
    }

    /**
     * One-way: no method sets the flag back to false.
     */
    public void setReplaceHomePage()
    {
        replaceHomePage = true;
    }

    public boolean copyBlogs()
    {
        return copyBlogs;
    }

    public boolean copyAttachments()
    {
        return copyAttachments;
    }

    public boolean copyComments()
    {
        return copyComments;
    }

    public boolean copyLabels()
    {
        return copyLabels;
    }

    public boolean copyPermissions()
    {
        return copyPermissions;
    }

    public boolean mergePermissions()
    {
        return mergePermissions;
    }

    public boolean copyCategories()
    {
        return copyCategories;
    }

    public boolean applyFindReplaceOnContent()
    {
        return applyFindReplaceOnContent;
    }

    public boolean applyFindReplaceOnTitles()
    {
        return applyFindReplaceOnTitles;
    }

    public boolean quiet()
    {
        return quiet;
    }

    public boolean minor()
    {
        return minor;
    }
}
