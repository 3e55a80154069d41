/*
 * Contract for a chat manager: sending user and group messages with ChatMessage callbacks,
 * resending, deleting and updating stored messages by row id, counting and clearing them, and
 * opening history handles for a chat or a group. It declares methods only; implementations decide
 * storage and delivery.
 */
package com.dortera.fluttertranso.chat;

import com.dortera.fluttertranso.ICallback;

import java.util.List;

public interface IChatManger {
  /**
   * 针对用户进行聊天
   */
  ChatMessage sendMessage(String to, String msgType, String message, ICallback<ChatMessage> callback);

  /**
   * 针对群组进行群聊
   */
  ChatMessage sendGroupMessage(String groupId, String msgType, String message, ICallback<ChatMessage> callback);

  /**
   * 发送消息，这个消息将根据内容判断是聊天消息还是群组消息
   */
  void sendMessage(ChatMessage msg, ICallback<ChatMessage> callback);
  // 删除
  void delete(long id);
  // 重发
  void resend(ChatMessage msg, ICallback<ChatMessage> callback);

  /**
   * Same as the resend that takes a message, but addressed by a row id like the one
   * ChatMessage.getRowId returns.
   */
  void resend(long rowId, ICallback<ChatMessage> callback);
  // 更新状态
  int updateStatus(long rowId, int status);
  /**
   * 更新消息体
   */
  boolean updateMessage(ChatMessage message);
  // 获取消息
  ChatMessage get(long rowId);
  // 获取消息数量
  int getMessageCount(String chatId, int status);

  int updateStatus(String chatId, int origin, int target);
  /**
   * 获取最近的消息
   */
  List<ChatMessage> getRecentMessages(int count);

  void clearChat(String chatId);

  void clearGroupChat(String groupId);

  void clearAll();

  void putMessage(ChatMessage message);

  IChatHistory openHistory(String chatId);

  IChatHistory openGroupHistory(String groupId);

  /**
   * Handle returned by openHistory and openGroupHistory; close ends its use.
   */
  interface IChatHistory {
    String getId();

    int getType();
    /**
     * 返回消息索引位置，无效返回-1
     */
    int getIndex();

    List<ChatMessage> retrieve(int count);
    // 从最近往过去回退
    void rewind();

    void close();
  }

  void dispose();
}
