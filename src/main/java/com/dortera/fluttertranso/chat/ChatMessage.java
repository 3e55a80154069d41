/*
 * Chat message built on PushMessage, adding a tag, chat id, delivery status and local row id that
 * are mirrored to and from the shared HZHMap after the base fields. Instances come from the
 * Builder, from a map, or by wrapping a PushMessage whose type is "chat". getData, write and clone
 * all go through encapsulateData, so the map is synced with the fields before it leaves the
 * object.
 */
package com.dortera.fluttertranso.chat;

import com.telnevan.ICoder;
import com.telnevan.IOutput;
import com.telnevan.model.HZHMap;

import java.io.IOException;

public class ChatMessage extends PushMessage {

  /**
   * 草稿
   */
  public static final int STATUS_DRAFT = -2;

  /**
   * 发送失败
   */
  public static final int STATUS_FAILED = -1;

  /**
   * 发送中
   */
  public static final int STATUS_SENDING = 0;

  /**
   * 已发送
   */
  public static final int STATUS_SENT = 1;

  /**
   * 已发送到对方
   */
  public static final int STATUS_RECEIVED = 2;
  /**
   * 已阅读
   */
  public static final int STATUS_READ = 3;

  /**
   * 已撤回
   */
  public static final int STATUS_REVOKED = 4;

  /**
   * Map keys for two of the chat fields; status and rowId use the literal keys "status" and
   * "rowId" in readFromHZHData and encapsulateData instead.
   */
  public static final String KEY_TAG = "tag";
  public static final String KEY_CHATID = "chatId";

  // 支持的消息类型
  public static final String TYPE_TEXT = "txt";
  public static final String TYPE_IMAGE = "img";
  public static final String TYPE_VIDEO = "video";
  public static final String TYPE_HTML = "html";
  // 系统消息
  public static final String TYPE_CONTROL = "ctl";

  public static final String TYPE_SYSTEM_NOTICE = "notice";
  public static final String PUSH_TYPE_CHAT = "chat";

  private String tag;
  private int status;
  /**
   * 聊天id
   */
  private String chatId;

  /**
   * Package-private so the Builder can assign it directly; -1 by default. objectId returns it
   * instead of the push id, so the object id stays -1 until setRowId or a "rowId" map entry
   * supplies one.
   */
  long rowId = -1;

  /**
   * The implicit super() supplies a fresh empty HZHMap; status starts at STATUS_SENDING (0), tag
   * and chatId stay null and rowId stays -1.
   */
  public ChatMessage() {
    status = STATUS_SENDING;
  }

  /**
   * Adopts the given map itself rather than a copy, replacing the empty one made by the implicit
   * super(), then loads every base and chat field from it, so status comes from the map.
   */
  public ChatMessage(HZHMap map) {
    this.underlyingData = map;
    readFromHZHData(map);
  }

  @Override
  public void write(IOutput outputWriter) throws IOException {
    outputWriter.write(getData());
  }

  @Override
  public void readFromHZHData(HZHMap map) {
    // Base fields first, then the chat fields; rowId passes -1 as the default to match the field's
    // initial value.
    super.readFromHZHData(map);
    this.setTag(map.getString(KEY_TAG));
    this.setChatId(map.getString(KEY_CHATID));
    this.setStatus(map.getInt("status"));
    this.setRowId(map.getLong("rowId", -1));
  }

  /**
   * Calling equals on the constant makes a null type give false; the message itself must not be
   * null.
   */
  public static boolean isChatMessage(PushMessage message) {
    return PUSH_TYPE_CHAT.equals(message.getType());
  }

  @Override
  public long objectId() {
    return rowId;
  }

  /**
   * The result adopts the push message's own underlying map, so encapsulateData on either object
   * writes into the same HZHMap.
   */
  public static ChatMessage fromPushMessage(PushMessage message) {
    return new ChatMessage(message);
  }

  protected ChatMessage(PushMessage message) {
    this(message.getUnderlyingData());
  }

  @Override
  public HZHMap encapsulateData() {
    // Base keys first, then the chat keys into the same map; "objectId" here equals rowId, so a
    // rowId of 42 puts 42 under both "objectId" and "rowId".
    super.encapsulateData();
    underlyingData.put(KEY_TAG, this.getTag());
    underlyingData.put(KEY_CHATID, this.getChatId());
    underlyingData.put("objectId", objectId());
    underlyingData.put("status", this.getStatus());
    underlyingData.put("rowId", rowId);
    return underlyingData;
  }

  public String getTag() {
    return tag;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  public long getRowId() {
    return rowId;
  }

  public void setRowId(long rowId) {
    this.rowId = rowId;
  }

  public String getChatId() {
    return chatId;
  }

  public void setChatId(String chatId) {
    this.chatId = chatId;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  @Override
  public ICoder clone() {
    // getData syncs current field values into the map before it is copied, so the clone reflects
    // setter changes, and the new message reads every field back from that copy.
    HZHMap map = this.getData().clone();
    return new ChatMessage(map);
  }

  @Override
  public String toString() {
    return "ChatMessage{" +
        "rowId=" + rowId +
        ", tag='" + tag + '\'' +
        ", chatId='" + chatId + '\'' +
        ", status=" + status +
        "} " + super.toString();
  }

  @Override
  public int getTypeId() {
    // A type id distinct from the 16777216 that PushMessage returns.
    return 16777217;
  }

  /**
   * Starts a text chat message: type "chat", messageType "txt", level 5, sent time now, status
   * STATUS_SENDING and rowId -1 until overridden. build returns the same instance every time, so
   * builder calls made after build change the built message.
   */
  public static class Builder {
    private ChatMessage message;

    public Builder(String message) {
      this.message = new ChatMessage();
      this.message.setMessageType(TYPE_TEXT);
      this.message.setSentTimestamp(System.currentTimeMillis());
      this.message.setLevel(5);
      this.message.setType(PUSH_TYPE_CHAT);
      this.message.setMessage(message);
    }

    public Builder() {
      this(null);
    }

    public Builder from(String from) {
      message.setFrom(from);
      return this;
    }

    public Builder to(String to) {
      message.setTo(to);
      return this;
    }

    public Builder link(String link) {
      message.setLink(link);
      return this;
    }

    public Builder summary(String summary) {
      message.setSummary(summary);
      return this;
    }

    public Builder tag(String tag) {
      message.setTag(tag);
      return this;
    }

    public Builder chatId(String userId) {
      message.setChatId(userId);
      return this;
    }

    public Builder message(String message) {
      this.message.setMessage(message);
      return this;
    }

    public Builder rowId(long rowId) {
      this.message.rowId = rowId;
      return this;
    }

    public Builder status(int status) {
      this.message.status = status;
      return this;
    }

    public Builder type(String type) {
      this.message.setMessageType(type);
      return this;
    }

    public Builder scope(String scope) {
      message.setScope(scope);
      return this;
    }

    /**
     * user and group only set scope to "user" or "group".
     */
    public Builder user() {
      return scope("user");
    }

    public Builder group() {
      return scope("group");
    }

    public Builder id(long id) {
      message.setId(id);
      return this;
    }

    public Builder timestamp(long ts) {
      message.setSentTimestamp(ts);
      return this;
    }

    public ChatMessage build() {
      return message;
    }
  }
}
