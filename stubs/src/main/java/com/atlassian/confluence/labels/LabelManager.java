// Stand-in for the host's label manager: the labels are those the pages of the stand-in home carry (property labels=a,b).
package com.atlassian.confluence.labels;

import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;

import org.ellaria.stubs.HostStore;

public class LabelManager {

    /** The label of that name when some page carries it, else null. */
    public Label getLabel(ParsedLabelName name) {
        if (name == null) {
            return null;
        }
        for (Space space : HostStore.spaces()) {
            for (Page page : HostStore.pages(space.getKey())) {
                for (Label label : page.getLabels()) {
                    if (label.getName().equals(name.getName())) {
                        return label;
                    }
                }
            }
        }
        return null;
    }
}
