package org.ellaria.confluence.cli.helpers;

import java.io.File;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;

import javax.activation.MimetypesFileTypeMap;

import org.apache.commons.lang3.StringUtils;
import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.objects.ContentIdentifier;
import org.ellaria.confluence.cli.objects.RemoteAttachment;
import org.ellaria.confluence.cli.objects.RemoteContent;
import org.ellaria.confluence.cli.objects.RemotePage;
import org.ellaria.confluence.cli.objects.UserGroupEntity;

/**
 * Helper to process a directory of files.
 */
public class LoadHelper extends ConfluenceHelper {

	final boolean debug = false;

	public LoadHelper(ConfluenceClient client) {
		super(client);
	}

	/**
	 * Process the directory of files to load content into Confluence.
	 * 
	 * @param fileName
	 *            Local folder name
	 * @param cid
	 *            Content identifier for the root page
	 * @param parentTitle
	 *            Parent title for the root page
	 * @param htmlContent
	 *            Content prepended to each html page
	 * @param permission
	 *            Group name for permission granted to each page created
	 * @param replace
	 *            replace the content on the page if it already exists
	 * @param doContinue
	 *            Continue uploading if there is a problem
	 * @return the results of processing the folder
	 * @throws ClientException Inherent program exception
	 * @throws RemoteRestException from Remote REST service
	 */
	public String loadFiles(String fileName, ContentIdentifier cid, String parentTitle, String htmlContent,
			String permission, boolean replace, boolean doContinue) throws ClientException, RemoteRestException {
		long startTime = System.currentTimeMillis();
		if (client.getVerbose()) {
			client.getOut().println("Load start time: " + Calendar.getInstance().getTime());
		}
		// Read once and passed to part 2 for html files; text files read the option themselves.
		final String encoding = client.getString("encoding");

		// Set up the top-most folder
		if (htmlContent == null) {
			// Default content lists child pages, so the root and folder pages show what was loaded
			// beneath them.
			htmlContent = "{children} \n";
		}

		// Initialize new content.
		HashMap<String, String> nameLookup = new HashMap<String, String>();
		HashMap<String, Long> pageIdLookup = new HashMap<String, Long>();
		HashMap<String, String> attachmentIdNameLookup = new HashMap<String, String>();

		// Find the folder and list of files.
		File f = new File(fileName);

		// Ensure cid has a valid title
		if (StringUtils.isBlank(cid.getTitle())) {
			// A blank root title falls back to the folder or file name, which then prefixes every
			// generated title.
			cid.setTitle(f.getName());
		}
		File[] childFiles;
		if (f.isDirectory()) {
			childFiles = f.listFiles();
		} else {
			// A single file is processed as a one-element list, so the same two passes apply.
			childFiles = new File[] { f };
		}

		RemotePage parentPage = StringUtils.isBlank(parentTitle) ? null : client.getPageHelper().getExistingPage(
				new ContentIdentifier(cid.getSpace(), parentTitle));

		RemoteContent page;
		try {
			// A failure to store the root page, such as when it already exists and replace is off,
			// falls back to the existing page, so a rerun can add to an earlier load.
			page = client.getPageHelper().storePage(null, cid, parentPage,
					htmlContent, replace, client.shouldConvertContentFromWiki(), client.getJsapResult().userSpecified("markdown"));
			client.getOut().println("Page " + CliUtils.quoteString(page.getTitle()) + " stored.");
		} catch (ClientException ce) {
			// Could not store the page, so use the existing one
			page = client.getPageHelper().getExistingPage(cid);
		}

		// Add edit permission to the root page
		if (StringUtils.isNotBlank(permission)) {
			client.getPermissionHelper().addPagePermission("Edit", page.getId().longValue(),
					new UserGroupEntity(permission), true);
		}
		// Process the files part 1 and 2.
		String relPath = null;
		// Part 1 must finish before part 2 starts: part 1 creates every page and attachment and
		// fills the three lookup maps, and part 2 rewrites html links using those maps. Running
		// them interleaved would leave links to files not yet uploaded unresolved.
		int processed = processFilesPart1(childFiles, cid.getTitle(), cid.getSpace(), htmlContent, replace, permission,
				pageIdLookup, nameLookup, attachmentIdNameLookup, relPath, page.getId());
		processed += processFilesPart2(childFiles, cid.getTitle(), cid.getSpace(), htmlContent, replace, permission,
				pageIdLookup, nameLookup, attachmentIdNameLookup, relPath, encoding, doContinue);

		// Optional debugging statements
		if (client.getDebug()) {
			client.getOut().println(attachmentIdNameLookup.toString());
			client.getOut().println(nameLookup.toString());
		}
		if (client.getDebug()) {
			client.getOut().println("Load end time: " + Calendar.getInstance().getTime());
		}
		// Integer division truncates, so a load under one second reports 0 seconds.
		String duration = "Load took " + ((System.currentTimeMillis() - startTime) / 1000) + " seconds.";

		// Count pages added.
		Set<Long> set = new HashSet<Long>();
		// Several paths share one page id when files were attached to the same page, so the
		// distinct ids give the number of pages.
		for (Entry<String, Long> entry : pageIdLookup.entrySet()) {
			set.add(entry.getValue());
		}

		return processed + " files/directories loaded from " + CliUtils.quoteString(fileName) + " to page "
				+ CliUtils.quoteString(page.getTitle()) + " in space " + page.getSpace().getKey() + ". "
				+ set.size() + " pages added. " + duration;
	}

	/**
	 * Process each file in a directory of files - part 1.
	 * 
	 * @param inFiles
	 *            - list of files
	 * @param pageName
	 *            - name of parent page
	 * @param space
	 *            - key of space to contain pages
	 * @param htmlContent
	 *            - text to be added before each html file's contents
	 * @param replace
	 *            - replace the content on the page if it already exists
	 * @param userGroup
	 *            - user group to be given edit permission to the newly created pages.
	 * @param pageIdLookup
	 *            - lookup map of file location relative to root folder name to page id of new page.
	 * @param nameLookup
	 *            - lookup map of file location relative to root folder name to new page title of new page.
	 * @param attachmentIdNameLookup
	 *            - lookup map of file location relative to root folder name to new attachment title of attached file.
	 * @param relativePath
	 *            - relative path of current file location to root folder
	 * @param pageId
	 *            - page id
	 * @return number of files (and directories) processed in this part
	 * @throws ClientException Overall program exception
	 * @throws RemoteRestException From remote REST service
	 */
	public int processFilesPart1(File[] inFiles, String pageName, String space, String htmlContent, boolean replace,
			String userGroup, Map<String, Long> pageIdLookup, Map<String, String> nameLookup,
			Map<String, String> attachmentIdNameLookup, String relativePath, long pageId) throws ClientException,
			RemoteRestException {

		int processed = 0;
		String fileTitle;
		RemotePage parentPage = null;
		for (int ii = 0; ii < inFiles.length; ii++) {
			fileTitle = inFiles[ii].getName();
			// Keys of all three lookup maps are paths relative to the loaded folder joined with
			// "/", for example "docs/img/logo.png"; part 2 and the link rewriting rebuild keys the
			// same way, so both must stay in step.
			String newRelativePath = (relativePath == null ? fileTitle : relativePath + "/" + fileTitle);

			if (inFiles[ii].isDirectory()) {
				File[] listFiles = inFiles[ii].listFiles();
				// Empty folders get no page and are not counted, so part 2 finds no title for them
				// in the name lookup.
				if (listFiles.length > 0) {
					// If the current object is a directory create a page for it and make recursive call
					fileTitle = pageName + " - " + fileTitle;
					ContentIdentifier cid = new ContentIdentifier(space, fileTitle);

					// Get the page identifier for the parent page
					parentPage = StringUtils.isBlank(pageName) ? null : client.getPageHelper().getExistingPage(
							new ContentIdentifier(cid.getSpace(), pageName));

					// Create the page for the folder
					RemoteContent page = client.getPageHelper().storePage(null, cid, parentPage, htmlContent, replace,
							client.shouldConvertContentFromWiki(), false);
					client.getOut().println("Page " + CliUtils.quoteString(page.getTitle()) + " stored.");

					// Add edit permssion to the new page for working group.
					if (StringUtils.isNotBlank(userGroup)) {
						client.getPermissionHelper().addPagePermission("Edit", page.getId(),
								new UserGroupEntity(userGroup), true);
					}
					pageIdLookup.put(newRelativePath, page.getId());

					nameLookup.put(newRelativePath, fileTitle);
					if (client.getVerbose()) {
						client.getOut().println("Map " + newRelativePath + " to " + pageName);
					}

					// Make the recursive call
					processed += processFilesPart1(listFiles, fileTitle, space, htmlContent, replace, userGroup,
							pageIdLookup, nameLookup, attachmentIdNameLookup, newRelativePath, page.getId());
					processed++;
				}
			} else {
				String fileMime = (new MimetypesFileTypeMap()).getContentType(inFiles[ii].getName());

				// Html, text and markdown files get their own page, other files become attachments of the current page
				if (fileMime.equalsIgnoreCase("text/html") || fileMime.equalsIgnoreCase("text/plain")
						|| fileMime.equalsIgnoreCase("text/markdown")) {
					// Create the page for the file
					fileTitle = pageName + " - " + inFiles[ii].getName();
					ContentIdentifier cid = new ContentIdentifier(space, fileTitle);

					// Get the page identifier for the parent page
					parentPage = StringUtils.isBlank(pageName) ? null : client.getPageHelper().getExistingPage(
							new ContentIdentifier(cid.getSpace(), pageName));

					// Create the page for the file
					RemoteContent page = client.getPageHelper().storePage(null, cid, parentPage, "", replace,
							client.shouldConvertContentFromWiki(), false);
					client.getOut().println("Page " + CliUtils.quoteString(page.getTitle()) + " stored.");

					nameLookup.put(newRelativePath, fileTitle);
					pageIdLookup.put(newRelativePath, page.getId());
					if (client.getVerbose()) {
						client.getOut().println(
								"Map " + newRelativePath + " to " + fileTitle + " with page id " + page.getId());
					}
				} else { // reference the parent page for the new attachment.

					// parentPage carries over from earlier iterations of this loop, so an
					// attachment goes to the last parent looked up for a folder or text file in
					// this call; only when none was looked up yet is the page titled pageName
					// fetched.
					if (parentPage == null) { // If parentpage was not explicitly set then use the default page (same as
												// parent folder name)
						parentPage = client.getPageHelper().getExistingPage(new ContentIdentifier(space, pageName));
					}
					RemoteAttachment attachment = client.getAttachmentHelper().addRemoteAttachment(parentPage,
							inFiles[ii].getName(), fileMime, null, client.getJsapResult().userSpecified("minor"),
							inFiles[ii].getPath(), null, null, null, false, null);
					client.getOut().println(
							"Attachment " + CliUtils.quoteString(attachment.getTitle()) + " of type '"
									+ attachment.getVersion().getContentType() + " added to page "
									+ CliUtils.quoteString(parentPage.getTitle()) + ".");

					if (client.getDebug()) {
						client.getOut().println(
								"Attachment '" + attachment.getTitle() + "' of type '"
										+ attachment.getVersion().getContentType() + "' added to page '" + pageName
										+ "' in space '" + space + "' with url: "
										+ attachment.getVersion().getUrl());
					}
					// Add the file and new attachment title name to the lookup map.
					attachmentIdNameLookup.put(newRelativePath, attachment.getTitle());

					// Attachments are mapped to the id and title of the page holding them, which
					// is also why pages are counted by distinct ids in loadFiles.
					pageIdLookup.put(newRelativePath, parentPage.getId());
					nameLookup.put(newRelativePath, parentPage.getTitle());
					if (client.getVerbose()) {
						client.getOut().println(
								"Map " + newRelativePath + " to " + pageName + " with file name " + attachment.getTitle());
					}
				}

			}
		}
		if (client.getDebug()) {
			client.getOut().println(processed);
		}
		return processed;
	}

	/**
	 * Process part 2 of the directory of files by updating each page.
	 * 
	 * @param inFiles
	 *            - list of files
	 * @param pageTitle
	 *            - name of parent page
	 * @param space
	 *            - key of space to contain pages
	 * @param prePend
	 *            - text to be added before each html file's contents
	 * @param replace
	 *            - replace the content on the page if it already exists
	 * @param userGroup
	 *            - user group to be given edit permission to the newly created pages.
	 * @param pageIdLookup
	 *            - lookup map of file location relative to root folder name to page id of new page.
	 * @param nameLookup
	 *            - lookup map of file location relative to root folder name to new page title of new page.
	 * @param attachmentIdNameLookup
	 *            - lookup map of file location relative to root folder name to new attachment title of attached file.
	 * @param relativePath
	 *            - relative path of current file location to root folder
	 * @param encoding
	 *            - encoding used to read the files
	 * @param doContinue
	 *            - continue processing if there is a problem.
	 * @return number of files (and directories) processed in this part
	 * @throws ClientException Overall program exception
	 * @throws RemoteRestException From remote REST service
	 */
	public int processFilesPart2(File[] inFiles, String pageTitle, String space, String prePend, boolean replace,
			String userGroup, Map<String, Long> pageIdLookup, Map<String, String> nameLookup,
			Map<String, String> attachmentIdNameLookup, String relativePath, String encoding, boolean doContinue)
			throws ClientException, RemoteRestException {

		int processed = 0;
		for (int ii = 0; ii < inFiles.length; ii++) {
			String fileTitle = inFiles[ii].getName();
			String newRelativePath = (relativePath == null ? fileTitle : relativePath + "/" + fileTitle);
			if (client.getVerbose()) {
				client.getOut().println("new relative path: " + newRelativePath);
				client.getOut().println("Processing file (part 2): " + fileTitle);
			}

			if (inFiles[ii].isDirectory()) {
				String newTitle = nameLookup.get(newRelativePath);
				File[] listFiles = inFiles[ii].listFiles();
				processed += processFilesPart2(listFiles, newTitle, space, prePend, replace, userGroup, pageIdLookup,
						nameLookup, attachmentIdNameLookup, newRelativePath, encoding, doContinue);
			} else {
				String fileMime = (new MimetypesFileTypeMap()).getContentType(inFiles[ii].getName());
				boolean isHtml = fileMime.equalsIgnoreCase("text/html");
				boolean isText = fileMime.equalsIgnoreCase("text/plain");
				boolean isMarkdown = fileMime.equalsIgnoreCase("text/markdown");
				if (client.getVerbose()) {
					client.getOut().println("file: " + inFiles[ii].getName() + ", mime: " + fileMime);
				}
				// Only process html, text and markdown files.
				if (isHtml || isText || isMarkdown) {
					Long page = pageIdLookup.get(newRelativePath);
					// No entry means part 1 did not create a page for this path, so nothing is
					// updated.
					if (page != null) {
						ContentIdentifier newCid = new ContentIdentifier(page);

						// Get the current page information
						RemoteContent pageHolder = client.getPageHelper().getExistingPage(newCid);
						
						if (StringUtils.isNotBlank(userGroup)) {
							client.getPermissionHelper().addPagePermission("Edit", page.longValue(),
									new UserGroupEntity(userGroup), true);
						}

						String content;
						if (isHtml) {
							// Create the content (prefix + html information)
							content = getHtmlContent(prePend, inFiles[ii].getPath(), pageIdLookup,
									nameLookup, attachmentIdNameLookup, encoding);
						} else { /*isText or isMarkdown*/
							content = prePend + client.getFileAsString(inFiles[ii].getPath(), client.getString("encoding"));
						}
						// Content is converted once here and then stored with conversion switched
						// off, so it is not converted twice.
						boolean hasWikiMarkup = !isMarkdown && client.shouldConvertContentFromWiki();
						boolean markdown = isMarkdown || client.getJsapResult().getBoolean("markdown");
						String convertedContent;
						try {
							convertedContent = client.getPageHelper().getContentWithWikiHandling(content, hasWikiMarkup,
									markdown, pageHolder.getId());
						} catch (Exception exception) {
							String message = "There was a problem converting content for file "
									+ CliUtils.quoteString(fileTitle) + ". Exception was: "
									+ exception.getMessage();
							if (!doContinue) {
								throw new ClientException(message);
							}
							// In continue mode the raw content is stored unconverted; a failure in
							// this fallback call is not caught and still ends the load.
							client.getOut().println("Warning. " + message + " Continue without conversion.");
							convertedContent = client.getPageHelper().getContentWithWikiHandling(content, false, false,
									pageHolder.getId());
						}

						try {
							// Store the already converted content without further conversion
							pageHolder = client.getPageHelper().storePage(pageHolder, newCid, null, convertedContent,
									true, false, false);
							client.getOut()
									.println(
											"Page " + CliUtils.quoteString(pageHolder.getTitle())
													+ " updated.");
						} catch (Exception exception) {
							String message = "There was a problem storing page content for file "
									+ CliUtils.quoteString(fileTitle) + ". Exception was: "
									+ exception.getMessage();
							if (!doContinue) {
								throw new ClientException(message);
							} else {
								client.getOut().println("Warning. " + message);
							}
						}

					} else if (client.getVerbose()) {
						client.getOut().println(newRelativePath + " not found in page id lookup.");
					}
				}

				// Counted whether or not the file was updated, covering attachments and skipped
				// types too; folders add only the count of their children in this part.
				processed++;
			}
		}
		if (client.getDebug()) {
			client.getOut().println(processed);
		}
		return processed;
	}

	/**
	 * Return content for an html file.
	 * 
	 * @param prePend
	 *            Content prepended to each html page
	 * @param fileName
	 *            Name of the file to load.
	 * @param pageIdLookup
	 *            - lookup map of file location relative to root folder name to page id of new page.
	 * @param nameLookup
	 *            - lookup map of file location relative to root folder name to new page title of new page.
	 * @param attachmentIdNameLookup
	 *            - lookup map of file location relative to root folder name to new attachment title of attached file.
	 * @param encoding
	 *            - encoding used to read the file
	 * @return the formatted file content
	 * @throws ClientException Overall program exception
	 */
	public String getHtmlContent(String prePend, String fileName, Map<String, Long> pageIdLookup,
			Map<String, String> nameLookup, Map<String, String> attachmentIdNameLookup, String encoding)
			throws ClientException {
		// The html is wrapped in an html macro so it is kept as raw html on the page, with the
		// prefix placed before the macro.
		String result = prePend + "{html}\n" + processAsHtml(client.getFileAsString(fileName, encoding), pageIdLookup, nameLookup,
				attachmentIdNameLookup) + "\n{html}";
		return result;
	}

	/**
	 * Convert local links to Confluence links, returns the html content as variable
	 * 
	 * @param htmlIn
	 *            From url or directory file.
	 * @param pageIdLookup
	 *            - lookup map of file location relative to root folder name to page id of new page.
	 * @param nameLookup
	 *            - lookup map of file location relative to root folder name to new page title of new page.
	 * @param attachmentIdNameLookup
	 *            - lookup map of file location relative to root folder name to new attachment title of attached file.
	 * @return the converted html content
	 * @throws ClientException Overall program exception
	 */
	public String processAsHtml(String htmlIn, Map<String, Long> pageIdLookup, Map<String, String> nameLookup,
			Map<String, String> attachmentIdNameLookup) throws ClientException {

		if (client.getDebug()) {
			client.getOut().println("---------------------------------------------------------");
			// Only the first 800 characters are shown before and 1000 after to keep debug output
			// short.
			int show = (htmlIn.length() > 800 ? 800 : htmlIn.length());
			client.getOut().println("Before: " + htmlIn.substring(0, show));
		}

		// Every known path is tried against the whole document, one replaceAll per entry, so the
		// cost grows with the number of loaded files times the html size.
		for (Iterator<String> iter = nameLookup.keySet().iterator(); iter.hasNext();) {
			String fileName = iter.next();

			String strLink;
			// A key present in the attachment map is a non-page file, so the link points at the
			// download of that attachment on the page recorded in the page id map; every other key
			// is a page of its own.
			if (attachmentIdNameLookup.get(fileName) != null) {
				strLink = "/download/attachments/" + pageIdLookup.get(fileName) + "/"
						+ attachmentIdNameLookup.get(fileName);
			} else {
				strLink = "/pages/viewpage.action?pageId=" + pageIdLookup.get(fileName);
			}

			// The path is escaped so characters such as "." and "+" in file names match literally
			// and not as regex operators.
			String escapedName = CliUtils.escapeRegex(fileName);
			// Matches src= or href= followed by a quoted path that is either rooted with "/" or
			// led by any number of "../" segments, then the relative path exactly. For
			// "docs/a.html" it rewrites href="../../docs/a.html" to
			// href="/pages/viewpage.action?pageId=<id>". Relative paths not starting at the root
			// folder, such as "a.html" from inside docs, only match when the key itself equals
			// that text.
			String pattern = "((?:src|href)\\s*=)\\s*(\"|')(?:(?:/)|(?:../)*)" + escapedName + "\\s*(\"|')";
			String replacement = "$1$2" + Matcher.quoteReplacement(strLink) + "$3";
			htmlIn = htmlIn.replaceAll(pattern, replacement);
		}
		if (client.getDebug()) {
			int show = (htmlIn.length() > 1000 ? 1000 : htmlIn.length());
			client.getOut().println("After:  " + htmlIn.substring(0, show));
			client.getOut().println("+++++++++++++++++++++++++++++++++++++++++++++++++++++");
		}
		return htmlIn;
	}

}
