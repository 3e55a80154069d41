/*
 * Stores messages through a SqliteChatManager for user "a" on the Robolectric application context.
 * It checks which chat id each message is filed under and what the per-chat recent list returns.
 */
package com.dortera.fluttertranso.chat;

import static org.junit.Assert.assertEquals;

import com.dortera.fluttertranso.ICallback;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqliteChatManagerTest {
    /**
     * sendChatMessage is overridden as a no-op, so any send the manager starts does nothing.
     */
    private final SqliteChatManager manager = new SqliteChatManager(RuntimeEnvironment.getApplication(), "a") {
        @Override
        protected void sendChatMessage(ChatMessage chat, ICallback<ChatMessage> callback) {
        }
    };

    @After
    public void dispose() {
        // Disposing after each test releases the manager's database before the next test creates a
        // new one.
        manager.dispose();
    }

    private ChatMessage put(ChatMessage.Builder builder, String from, String to) {
        ChatMessage message = builder.from(from).to(to).build();
        manager.putMessage(message);
        return message;
    }

    @Test
    public void userChatIsKeyedByTheOtherPartyGroupChatByTheGroup() {
        // For a user chat the id is the party other than "a", so a to b and b to a both file under
        // b. A group chat is filed under its to value, g.
        assertEquals("b", put(new ChatMessage.Builder("hi").user(), "a", "b").getChatId());
        assertEquals("b", put(new ChatMessage.Builder("hello").user(), "b", "a").getChatId());
        assertEquals("g", put(new ChatMessage.Builder("all").group(), "b", "g").getChatId());
        assertEquals(2, manager.openHistory("b").retrieve(10).size());
    }

    @Test
    public void recentMessagesGiveTheNewestOfEachChatNewestFirst() {
        // Chat b gets messages 1 then 2 and chat c gets 3, so the newest message per chat, newest
        // first, is 3 then 2.
        put(new ChatMessage.Builder("1").user(), "a", "b");
        put(new ChatMessage.Builder("2").user(), "b", "a");
        put(new ChatMessage.Builder("3").user(), "a", "c");
        List<ChatMessage> recent = manager.getRecentMessages(10);
        assertEquals(2, recent.size());
        assertEquals("3", recent.get(0).getMessage());
        assertEquals("2", recent.get(1).getMessage());
        assertEquals(1, manager.getRecentMessages(1).size());
    }
}
