/*
 * Captures the status of a long-running server task from a JSON object: its id, key, message,
 * success and completion flags, percentage and elapsed time. Field1 to field3 are not read from
 * JSON; callers set them, and they feed the formatted output and the list sort.
 */
package org.ellaria.confluence.cli.objects;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.ellaria.common.cli.CliClient;
import org.ellaria.common.cli.JsonUtils;
import org.ellaria.common.cli.PrettyUtils;
import org.ellaria.common.entities.StringIdEntity;

@SuppressWarnings("serial")
public class RemoteLongTask extends StringIdEntity
{
  protected final String key;
  protected String message = "";
  protected final boolean success;
  protected final int percentComplete;
  protected final long elapsedTime;
  protected final boolean complete;
  protected String field1;
  protected String field2;
  protected String field3;

  public RemoteLongTask(final JSONObject json) throws CliClient.RemoteRestException
  {
    this.id = JsonUtils.getString(json, "id");
    this.key = JsonUtils.getString(json, "name", "key");
    this.message = JsonUtils.getStringOrNull(json, "message");
    // When there is no "message" value, the text is taken from the "translation" of the first
    // entry in "messages". If that array is empty, or its first entry is not an object, the
    // message stays null.
    if (this.message ==null) {
			// The "messages" value is read as a string and then parsed into an array.
			JSONArray messageJson = JsonUtils.getJsonArray(JsonUtils.getString(json, "messages"));

			if ( messageJson.size() > 0 ) {
				Object object = messageJson.get(0);
				if (object instanceof JSONObject)
				this.message = JsonUtils.getString((JSONObject) messageJson.get(0), "translation");
			}
    }
    this.success = JsonUtils.getBoolean(json, "successful");
    this.complete = JsonUtils.getBoolean(json, "complete");
    this.percentComplete = JsonUtils.getInteger(json, "percentageComplete");
    this.elapsedTime = JsonUtils.getLong(json, "elapsedTime");
  }

  public void appendFormattedOutput(final StringBuilder buf)
  {
    PrettyUtils.appendLine(buf, "Id", this.id);
    PrettyUtils.appendLine(buf, "Key", this.key);
    PrettyUtils.appendLine(buf, "Message", this.message);
    PrettyUtils.appendLine(buf, "Elapsed time", this.elapsedTime);
    PrettyUtils.appendLine(buf, "Percent complete", this.percentComplete);
    PrettyUtils.appendLine(buf, "Complete", this.complete);
    PrettyUtils.appendLine(buf, "Success", this.success);
    PrettyUtils.appendLine(buf, "Field 1", this.field1);
    PrettyUtils.appendLine(buf, "Field 2", this.field2);
    PrettyUtils.appendLine(buf, "Field 3", this.field3);
  }

  public String getKey()
  {
    return this.key;
  }

  public String getMessage()
  {
    return this.message;
  }

  public boolean isSuccess()
  {
    return this.success;
  }

  public int getPercentComplete()
  {
    return this.percentComplete;
  }

  public long getElapsedTime()
  {
    return this.elapsedTime;
  }

  public boolean isComplete()
  {
    return this.complete;
  }

  public String getField1()
  {
    return this.field1;
  }

  public void setField1(final String field1)
  {
    this.field1 = field1;
  }

  public String getField2()
  {
    return this.field2;
  }

  public void setField2(final String field2)
  {
    this.field2 = field2;
  }

  public String getField3()
  {
    return this.field3;
  }

  public void setField3(final String field3)
  {
    this.field3 = field3;
  }

  /**
   * Sorts the list in place in descending order by field2, and then by field3 when field2 is
   * equal. For example, field2 "b" comes before "a". Every task must have field2 set, because its
   * compareTo is called without a null check.
   */
  public static void sortListByFields23(final List<RemoteLongTask> remoteTasks)
  {
    Collections.sort(remoteTasks, new Comparator<RemoteLongTask>() {
      @Override
      public int compare(final RemoteLongTask o1, final RemoteLongTask o2)
      {
        int compare = o2.getField2().compareTo(o1.getField2());
        // A tie on field2 is broken only when both tasks have field3. Otherwise compare stays 0,
        // and because Collections.sort is stable those tasks keep their order in the input.
        if (compare == 0 && o2.getField3() != null && o1.getField3() != null) {
          compare = o2.getField3().compareTo(o1.getField3());
        }
        return compare;
      }
    });
  }
}
