// Stand-in for the host's transformer of storage format, run on content as it is stored.
package com.atlassian.confluence.content.render.xhtml.transformers;

import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;

import java.io.Reader;

public interface Transformer {

    String transform(Reader reader, ConversionContext context) throws XhtmlException;
}
