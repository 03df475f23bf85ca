/*
 * Answers requests from other clients for Confluence content details, space details and space
 * creation. When the wrapped client is a ConfluenceClient, each method works directly through its
 * content or space helper and returns plain string maps or messages; otherwise the request is
 * passed on to the default implementation.
 */
package org.ellaria.confluence.cli.helpers;

import java.util.HashMap;
import java.util.Map;

import org.ellaria.common.cli.CliClient.ClientException;
import org.ellaria.common.cli.CliClient.RemoteRestException;
import org.ellaria.common.cli.helpers.DefaultCrossClientHelper;
import org.ellaria.confluence.cli.ConfluenceClient;
import org.ellaria.confluence.cli.objects.ContentIdentifier;
import org.ellaria.confluence.cli.objects.RemoteContent;
import org.ellaria.confluence.cli.objects.RemoteSpace;

public class CrossClientHelper extends DefaultCrossClientHelper
{
	public CrossClientHelper(final ConfluenceClient confluenceClient)
	{
		super(confluenceClient);
	}

	/**
	 * Returns the content's space key and title, looked up by numeric id without a content type
	 * restriction.
	 */
	@Override
	public Map<String, String> getConfluenceContentInformation(final Long id) throws ClientException, RemoteRestException
	{
		if (this.client instanceof ConfluenceClient)
		{
			final RemoteContent remoteContent = ((ConfluenceClient)this.client).getContentHelper().getContent(new ContentIdentifier(id),
					null, null, true, true, true);
			final Map<String, String> infoMap = new HashMap<String, String>();
			infoMap.put("space", remoteContent.getSpace().getKey());
			infoMap.put("title", remoteContent.getTitle());
			return infoMap;
		}
		return super.getConfluenceContentInformation(id);
	}

	@Override
	public Map<String, String> getConfluenceSpaceInformation(final String spaceString) throws ClientException, RemoteRestException
	{
		if (this.client instanceof ConfluenceClient)
		{
			final RemoteSpace remoteSpace = ((ConfluenceClient)this.client).getSpaceHelper().getRemoteSpace(spaceString);
			final Map<String, String> infoMap = new HashMap<String, String>();
			infoMap.put("space", remoteSpace.getKey());
			infoMap.put("name", remoteSpace.getName());
			// The home page id is included only when the space has a home page, so callers must
			// expect the key to be missing.
			if (remoteSpace.getHomePage() != null)
			{
				infoMap.put("homePageId", remoteSpace.getHomePage().getIdString());
			}
			return infoMap;
		}
		return super.getConfluenceSpaceInformation(spaceString);
	}

	/**
	 * Creates the space with only key, name and description, passing null and false for the
	 * remaining addSpace options, and returns addSpace's message.
	 */
	@Override
	public String createConfluenceSpace(final String spaceString, final String nameString, final String descriptionString)
			throws ClientException, RemoteRestException
	{
		if (this.client instanceof ConfluenceClient)
		{
			return ((ConfluenceClient)this.client).getSpaceHelper().addSpace(spaceString, nameString, descriptionString, null, null, false,
					false);
		}
		return super.createConfluenceSpace(spaceString, nameString, descriptionString);
	}
}
