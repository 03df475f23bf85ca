package org.ellaria.confluence.macroutil;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.core.ContentPropertyManager;
import com.atlassian.spring.container.ContainerManager;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Values kept as properties of a page or other content, so they last as long as the content.
 * A set of strings is kept as one text property, a line for each member.
 */
public class ContentPropertyStorage {

	private final ContentEntityObject content;
	private final ContentPropertyManager contentPropertyManager;

	public ContentPropertyStorage(ContentEntityObject content) {
		this.content = content;
		// The manager is looked up once, when this object is created.
		this.contentPropertyManager = (ContentPropertyManager) ContainerManager.getComponent("contentPropertyManager");
	}

	/**
	 * The set stored under the key; the default when none is stored.
	 */
	public Set<String> getStringSet(String key, Set<String> defaultValue) {
		String value = contentPropertyManager.getTextProperty(content, key);
		// Nothing stored gives the default. An empty stored text gives an empty set, so an empty
		// set that was saved is not replaced by the default.
		if (value == null) {
			return defaultValue;
		}
		Set<String> set = new LinkedHashSet<String>();
		if (!value.isEmpty()) {
			// Duplicates collapse and the first order is kept. A member that contains a newline is
			// read back as two members.
			set.addAll(Arrays.asList(value.split("\n")));
		}
		return set;
	}

	/**
	 * Stores the set under the key; null removes it.
	 */
	public void setStringSet(String key, Set<String> value) {
		// {a, b} is stored as "a\nb".
		contentPropertyManager.setTextProperty(content, key, (value == null) ? null : String.join("\n", value));
	}
}
