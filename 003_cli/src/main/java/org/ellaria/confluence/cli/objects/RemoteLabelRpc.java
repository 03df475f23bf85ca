/*
 * Holds only the label name read from a JSON object; the name is fixed once the object is
 * constructed.
 */
package org.ellaria.confluence.cli.objects;

import org.json.simple.JSONObject;
import org.ellaria.common.cli.JsonUtils;

public class RemoteLabelRpc
{
  private final String name;

  public RemoteLabelRpc(final JSONObject json)
  {
    this.name = JsonUtils.getString(json, "name");
  }

  public String getName()
  {
    return this.name;
  }
}
