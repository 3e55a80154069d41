/*
 * Base push message that keeps its values twice: in typed fields and in an HZHMap, underlyingData,
 * keyed by the KEY_ constants. readFromHZHData copies map entries into the fields and
 * encapsulateData copies the fields back into the same map. Because getData re-encapsulates, field
 * values win over map edits on known keys made through putExtra or setData. A nested Builder fills
 * a fresh instance with level 5 and the current time.
 */
package com.dortera.fluttertranso.chat;

import com.telnevan.ICoder;
import com.telnevan.IInput;
import com.telnevan.IOutput;
import com.telnevan.model.HZHMap;

import java.io.IOException;

public class PushMessage implements ICoder {

  public static final String KEY_ID = "pushId";
  public static final String KEY_FROM = "from";
  public static final String KEY_TO = "to";
  public static final String KEY_MESSAGE = "message";
  public static final String KEY_TIMESTAMP = "timestamp";
  public static final String KEY_FLAG = "flag";
  public static final String KEY_SCOPE = "scope";
  public static final String KEY_TYPE = "type";
  public static final String KEY_LEVEL = "level";
  public static final String KEY_MESSAGETYPE = "messageType";
  public static final String KEY_LINK = "link";
  public static final String KEY_SUMMARY = "summary";

  /**
   * Backing map shared with subclasses, which write their own keys into it; set in each
   * constructor and replaced wholesale by read.
   */
  protected HZHMap underlyingData = null;

  private long id;
  private String from;
  private String to;
  private String message;
  private String messageType;
  private String summary;
  private long sentTimestamp;
  private String scope;
  private String type;
  private int flag;
  private int level;
  private String link;

  /**
   * Starts with an empty map; fields keep Java defaults (0 and null) until set.
   */
  public PushMessage() {
    underlyingData = new HZHMap();
  }

  /**
   * Keeps the caller's map itself, not a copy, so later encapsulateData calls write into that map.
   */
  public PushMessage(HZHMap map) {
    underlyingData = map;
    readFromHZHData(underlyingData);
  }

  @Override
  public void write(IOutput outputWriter) throws IOException {
    // getData encapsulates first, so the written map carries the current field values.
    outputWriter.write(getData());
  }

  /**
   * Overridden by ChatMessage, which calls this first and then reads its own keys.
   */
  public void readFromHZHData(HZHMap map) {
    this.setId(map.getLong(KEY_ID));
    this.setFrom(map.getString(KEY_FROM));
    this.setTo(map.getString(KEY_TO));
    this.setMessage(map.getString(KEY_MESSAGE));
    this.setSentTimestamp(map.getLong(KEY_TIMESTAMP));
    this.setFlag(map.getInt(KEY_FLAG));
    this.setScope(map.getString(KEY_SCOPE));
    this.setType(map.getString(KEY_TYPE));
    this.setLevel(map.getInt(KEY_LEVEL));
    this.setMessageType(map.getString(KEY_MESSAGETYPE));
    this.setLink(map.getString(KEY_LINK));
    this.setSummary(map.getString(KEY_SUMMARY));
  }


  /**
   * Writes all twelve known fields into underlyingData in place and returns that same map, so
   * anyone holding the map sees the update; keys other than these twelve are left as they are.
   */
  public HZHMap encapsulateData() {
    underlyingData.put(KEY_ID, this.getId());
    underlyingData.put(KEY_FROM, this.getFrom());
    underlyingData.put(KEY_TO, this.getTo());
    underlyingData.put(KEY_MESSAGE, this.getMessage());
    underlyingData.put(KEY_TIMESTAMP, this.getSentTimestamp());
    underlyingData.put(KEY_FLAG, this.getFlag());
    underlyingData.put(KEY_SCOPE, this.getScope());
    underlyingData.put(KEY_TYPE, this.getType());
    underlyingData.put(KEY_LEVEL, this.getLevel());
    underlyingData.put(KEY_MESSAGETYPE, this.getMessageType());
    underlyingData.put(KEY_LINK, this.getLink());
    underlyingData.put(KEY_SUMMARY, this.getSummary());
    return underlyingData;
  }

  public HZHMap getUnderlyingData() {
    return this.underlyingData;
  }


  @Override
  public void read(IInput inputReader) throws IOException {
    // The decoded object must be an HZHMap or the cast throws ClassCastException. It replaces the
    // current map, then the overridable readFromHZHData fills the fields, including a subclass's
    // own fields.
    underlyingData = (HZHMap) inputReader.readObject();
    readFromHZHData(underlyingData);
  }

  /**
   * Merged entries under the known keys are overwritten by field values at the next
   * encapsulateData; entries under other keys stay.
   */
  public void putExtra(HZHMap map) {
    underlyingData.putAll(map);
  }

  /**
   * The identity check matters: clearing the current map and then copying it into itself would
   * leave it empty. Fields are not re-read here, so the next encapsulateData writes the old field
   * values over the matching keys.
   */
  public void setData(HZHMap map) {
    if (this.underlyingData == map) {
      return;
    }
    this.underlyingData.clear();
    this.underlyingData.putAll(map);
  }

  /**
   * Every call re-encapsulates, making this the point where field changes reach the map.
   */
  public HZHMap getData() {
    return this.encapsulateData();
  }

  public String getMessageType() {
    return messageType;
  }

  public void setMessageType(String messageType) {
    this.messageType = messageType;
  }

  @Override
  public long objectId() {
    // The push id; ChatMessage overrides this to return its row id.
    return this.getId();
  }

  public long getId() {
    return id;
  }

  @Override
  public int getTypeId() {
    return 16777216;
  }

  @Override
  public boolean supportLazyLoad() {
    return false;
  }

  public void setId(long id) {
    this.id = id;
  }

  public String getFrom() {
    return from;
  }

  public void setFrom(String from) {
    this.from = from;
  }

  public String getTo() {
    return to;
  }

  public void setTo(String to) {
    this.to = to;
  }

  public String getMessage() {
    return message;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public long getSentTimestamp() {
    return sentTimestamp;
  }

  public void setSentTimestamp(long sentTimestamp) {
    this.sentTimestamp = sentTimestamp;
  }

  public int getFlag() {
    return flag;
  }

  public void setFlag(int flag) {
    this.flag = flag;
  }

  public String getScope() {
    return scope;
  }

  public void setScope(String scope) {
    this.scope = scope;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public int getLevel() {
    return level;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  @Override
  public ICoder clone() {
    // Copies the map as it stands, without encapsulating first; the map constructor then parses
    // the copy into a plain PushMessage.
    HZHMap map = underlyingData.clone();
    return new PushMessage(map);
  }

  public String getLink() {
    return link;
  }

  public void setLink(String link) {
    this.link = link;
  }

  public String getSummary() {
    return summary;
  }

  public void setSummary(String summary) {
    this.summary = summary;
  }

  @Override
  public String toString() {
    return "PushMessage{" +
        "id=" + id +
        ", type='" + type + '\'' +
        ", from='" + from + '\'' +
        ", to='" + to + '\'' +
        ", message='" + message + '\'' +
        ", sentTimestamp=" + sentTimestamp +
        ", flag=" + flag +
        ", scope='" + scope + '\'' +
        ", level=" + level +
        ", messageType='" + messageType + '\'' +
        ", summary='" + summary + '\'' +
        '}';
  }

  /**
   * Fills a new PushMessage with the current time and level 5; message and type come from the
   * constructor and are null in the no-arg form. build hands back the same instance rather than a
   * copy.
   */
  public static class Builder {
    private PushMessage message;

    public Builder(String message, String type) {
      this.message = new PushMessage();
      this.message.setSentTimestamp(System.currentTimeMillis());
      this.message.setLevel(5);
      this.message.setMessage(message);
      this.message.setType(type);
    }

    public Builder() {
      this(null, null);
    }

    public Builder from(String from) {
      this.message.setFrom(from);
      return this;
    }

    public Builder type(String type) {
      this.message.setType(type);
      return this;
    }

    public Builder to(String to) {
      this.message.setTo(to);
      return this;
    }

    public Builder link(String link) {
      this.message.setLink(link);
      return this;
    }

    public Builder flag(int flag) {
      this.message.setFlag(flag);
      return this;
    }

    public Builder message(String message) {
      this.message.setMessage(message);
      return this;
    }

    public Builder scope(String scope) {
      this.message.setScope(scope);
      return this;
    }

    public Builder id(long id) {
      this.message.setId(id);
      return this;
    }

    public Builder timestamp(long ts) {
      this.message.setSentTimestamp(ts);
      return this;
    }
    public Builder summary(String summary) {
      this.message.setSummary(summary);
      return this;
    }


    public PushMessage build() {
      return this.message;
    }
  }

}
