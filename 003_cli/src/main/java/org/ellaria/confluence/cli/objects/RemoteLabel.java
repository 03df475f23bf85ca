/*
 * Represents a label with an optional prefix and turns single labels or sorted label sets into
 * display strings.
 */
package org.ellaria.confluence.cli.objects;

import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliUtils;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.entities.IdNameEntity;

@SuppressWarnings("serial")
public class RemoteLabel extends IdNameEntity
{
  protected String prefix;

  public RemoteLabel(final JSONObject json)
  {
    super(json);
    this.prefix = JsonUtils.getString(json, "prefix");
  }

  public RemoteLabel(final long id, final String label)
  {
    super(id, label);
  }

  public String getPrefix()
  {
    return this.prefix;
  }

  public String getLabelAsString()
  {
    final StringBuilder buf = new StringBuilder();
    if (StringUtils.isNotBlank(this.getPrefix()) && !"global".equals(this.getPrefix()) && !"team".equals(this.getPrefix())) {
      buf.append(this.getPrefix()).append(":");
    }
    buf.append(this.getName());
    return buf.toString();
  }

  public static String getLabelSetAsString(final SortedSet<RemoteLabel> labelSet)
  {
    // A null set gives null here, not an empty string; otherwise the labels are joined with single
    // spaces.
    return labelSet == null ? null : CliUtils.listToSeparatedString(getLabelSetAsStringList(labelSet), " ");
  }

  public static SortedSet<String> getLabelSetAsStringList(final SortedSet<RemoteLabel> labelSet)
  {
    final SortedSet<String> labels = new TreeSet<String>();
    if (labelSet != null) {
      for (final RemoteLabel remoteLabel : labelSet) {
        final String labelAsString = remoteLabel.getLabelAsString();
        if (StringUtils.isNotBlank(labelAsString)) {
          labels.add(labelAsString);
        }
      }
    }
    return labels;
  }
}
