/*
 * Pairs a Confluence attachment with the page, page summary or blog entry object it belongs to, so
 * callers can keep both together and branch on the kind of content. The static factory wraps each
 * attachment in an array, and all the wrappers share one content reference that the is... checks
 * test by runtime type.
 */
package org.ellaria.confluence.cli;

import java.util.ArrayList;
import java.util.List;

import org.ellaria.common.soap.confluence.RemoteAttachment;
import org.ellaria.common.soap.confluence.RemoteBlogEntry;
import org.ellaria.common.soap.confluence.RemotePage;
import org.ellaria.common.soap.confluence.RemotePageSummary;

public class RemoteAttachmentWithContent
{
  protected RemoteAttachment attachment;
  protected Object content;  // checked with instanceof against RemotePage, RemotePageSummary, or RemoteBlogEntry

  RemoteAttachmentWithContent(final RemoteAttachment act, final Object co)
  {
    attachment = act;
    content = co;
  }

  /**
   * Builds one wrapper per array element, in array order, all pointing at the same content; an
   * empty array gives an empty list and a null array throws NullPointerException.
   */
  static List<RemoteAttachmentWithContent> getAttachmentWithContentList(final RemoteAttachment[] remoteAttachments, final Object content)
  {
    List<RemoteAttachmentWithContent> result = new ArrayList<RemoteAttachmentWithContent>();
    for (final RemoteAttachment ra : remoteAttachments) {
      result.add(new RemoteAttachmentWithContent(ra, content));
    }
    return result;
  }

  public RemoteAttachment getAttachment()
  {
    return attachment;
  }

  public void setAttachment(final RemoteAttachment act)
  {
    attachment = act;
  }

  public Object getContent()
  {
    return content;
  }

  public void setContent(final Object co)
  {
    content = co;
  }

  public boolean isPageContent()
  {
    return (content instanceof RemotePage);
  }

  public boolean isPageSummary()
  {
    return (content instanceof RemotePageSummary);
  }

  public boolean isRemoteBlogSummary()
  {
    return (content instanceof RemoteBlogEntry);
  }
}
