// Stand-in for a message with arguments that an upgrade task reports.
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface Message {

    String getKey();

    Serializable[] getArguments();
}
