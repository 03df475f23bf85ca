// Stand-in for the host's interface of a plug-in's search extractor: text and fields it adds to an index entry.
package com.atlassian.confluence.plugins.index.api;

import java.util.Collection;

public interface Extractor2 {

    StringBuilder extractText(Object searchable);

    Collection<FieldDescriptor> extractFields(Object searchable);
}
