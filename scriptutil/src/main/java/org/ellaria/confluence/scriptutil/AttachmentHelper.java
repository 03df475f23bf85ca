package org.ellaria.confluence.scriptutil;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Attachment;
import com.atlassian.confluence.pages.AttachmentManager;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.pages.thumbnail.ThumbnailManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.setup.settings.SettingsManager;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.util.i18n.I18NBean;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.ellaria.confluence.macroutil.MacroInfo;

/**
 * Saves a macro's output as an attachment of the page the macro is on, and gives the HTML that
 * shows it. Parameter "attachmentVersion": "keep" uses an attachment of that name that is already
 * there instead of making it again; "new", "replace" and "overwrite" store the output anew.
 */
public class AttachmentHelper {

	/**
	 * The width in pixels of a thumbnail.
	 */
	private static final int THUMBNAIL_WIDTH = 200;

	private final String fileName;
	private final String i18nKey;
	private final I18NBean i18nBean;
	private final SettingsManager settingsManager;
	private final SpaceManager spaceManager;
	private final PageManager pageManager;
	private final PermissionManager permissionManager;
	private final AttachmentManager attachmentManager;
	private final ThumbnailManager thumbnailManager;

	/**
	 * These three fields are set by getAttachmentName and by creating an attachment, so they
	 * describe the last page looked up.
	 */
	private ContentEntityObject page;
	private Attachment attachment;
	private boolean keep;

	public AttachmentHelper(String fileName, String i18nKey, I18NBean i18nBean, SettingsManager settingsManager, SpaceManager spaceManager,
			PageManager pageManager, PermissionManager permissionManager, AttachmentManager attachmentManager, ThumbnailManager thumbnailManager) {
		this.fileName = fileName;
		this.i18nKey = i18nKey;
		this.i18nBean = i18nBean;
		this.settingsManager = settingsManager;
		this.spaceManager = spaceManager;
		this.pageManager = pageManager;
		this.permissionManager = permissionManager;
		this.attachmentManager = attachmentManager;
		this.thumbnailManager = thumbnailManager;
	}

	/**
	 * The attachment's file name; finds the page the macro is on and the attachment of that name
	 * that it already has.
	 */
	public String getAttachmentName(MacroInfo info) {
		page = info.getContent();
		// An existing attachment is only looked up when there is a page.
		attachment = (page == null) ? null : attachmentManager.getAttachment(page, fileName);
		// Only "keep", in any case, keeps an attachment. A missing or different value stores the
		// output anew.
		keep = "keep".equalsIgnoreCase(info.getMacroParams().getString("attachmentVersion", ""));
		return fileName;
	}

	/**
	 * The attachment: the one already there, or the one created last; null when there is none.
	 */
	public Attachment getAttachment() {
		return attachment;
	}

	public boolean useExistingAttachment() {
		// With "keep" but no existing attachment, the caller still has to create one.
		return keep && (attachment != null);
	}

	public ContentEntityObject getPage() {
		return page;
	}

	public Attachment createImageAttachment(MacroInfo info, BufferedImage image, String format) throws MacroExecutionException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// ImageIO.write returns false, and doesn't throw, when it has no writer for the
			// format.
			if (!ImageIO.write(image, format, bytes)) {
				throw new MacroExecutionException("No writer for images of format " + format);
			}
		} catch (IOException e) {
			throw new MacroExecutionException("Error writing image: " + e.toString(), e);
		}
		// The media type is built from the format: "png" gives "image/png".
		return createAttachmentsWithLimit(info, bytes.toByteArray(), "image/" + format);
	}

	/**
	 * Stores the data as the attachment, within the host's largest attachment size.
	 *
	 * @throws MacroExecutionException when there is no page, the user may not edit it, or the data is too large
	 */
	public Attachment createAttachmentsWithLimit(MacroInfo info, byte[] data, String mimeType) throws MacroExecutionException {
		// If getAttachmentName was not called first, the page is found here.
		if (page == null) {
			getAttachmentName(info);
		}
		if (page == null) {
			throw new MacroExecutionException("Attachment " + fileName + " needs a page to be attached to.");
		}
		// The current user needs edit permission on the page.
		if (!permissionManager.hasPermission(AuthenticatedUserThreadLocal.get(), Permission.EDIT, page)) {
			throw new MacroExecutionException("You are not allowed to add attachment " + fileName + " to page " + page.getTitle() + ".");
		}
		long limit = settingsManager.getGlobalSettings().getAttachmentMaxSize();
		// Both sizes are in bytes: a 1,500,000-byte image against a limit of 1,048,576 is refused.
		if (data.length > limit) {
			throw new MacroExecutionException("Attachment " + fileName + " is larger (" + data.length + " bytes) than the largest allowed (" + limit + " bytes).");
		}
		Attachment created = new Attachment();
		created.setTitle(fileName);
		created.setMediaType(mimeType);
		created.setContainer(page);
		try {
			// The existing attachment, or null when there is none, is passed as the previous
			// version, so that saving under the same name stores a new version of it.
			attachmentManager.saveAttachment(created, attachment, new ByteArrayInputStream(data));
		} catch (IOException e) {
			throw new MacroExecutionException("Unable to save attachment " + fileName + ": " + e.toString(), e);
		}
		// The attachment is read again after saving so that getAttachment returns the stored one.
		attachment = attachmentManager.getAttachment(page, fileName);
		return attachment;
	}

	/**
	 * The attachment shown as an image, with its image map; a thumbnail is a small image that
	 * links to the full one.
	 */
	public String getAttachmentHtml(boolean thumbnail, String imageMap, String imageMapSegment) {
		// An attachment must exist by now, found or created, or this throws. The base URL's
		// trailing slash is dropped so that the join with the download path has a single slash.
		String url = StringUtils.removeEnd(settingsManager.getGlobalSettings().getBaseUrl(), "/") + attachment.getDownloadPath();
		String escapedUrl = StringEscapeUtils.escapeHtml(url);
		if (thumbnail) {
			// The thumbnail is the full image shown 200 pixels wide. It carries no image map.
			return "<a href='" + escapedUrl + "'><img src='" + escapedUrl + "' width='" + THUMBNAIL_WIDTH + "'/></a>";
		}
		// The image map goes before the image. The segment goes inside the img tag, so it must be
		// attribute text. Null for either gives nothing.
		return StringUtils.defaultString(imageMap) + "<img src='" + escapedUrl + "'" + StringUtils.defaultString(imageMapSegment) + "/>";
	}
}
