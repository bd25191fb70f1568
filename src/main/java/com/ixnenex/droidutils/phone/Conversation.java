/*
 * Holds one conversation's id, name, recipients and messages, and flattens them into a map for
 * callers that need key/value data. The list getters return the live lists, so callers fill a
 * conversation by adding to them. The last element of the message list is treated as the newest
 * message.
 */
package com.ixnenex.droidutils.phone;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Conversation {

    private String id;
    private String name;
    private List<Recipient> recipients = new ArrayList<>();
    private List<Sms> smsList = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Recipient> getRecipients(){
        return recipients;
    }

    public List<Sms> getSmsList() {
        return smsList;
    }

    public Sms getLastMessage() {
        // An empty list gives null, and getConversationMap then leaves out the lastMessage key
        // entirely.
        if (smsList != null && smsList.size() != 0) {
            return smsList.get(smsList.size() - 1);
        }

        return null;
    }

    public Map<String, Object> getConversationMap() {
        Map<String, Object> conversationMap = new HashMap<>();
        conversationMap.put("id", id);
        conversationMap.put("name", name);
        conversationMap.put("recipients", recipients);
        Sms lastMessage = getLastMessage();

        if(lastMessage != null){
            Map<String, Object> lastMessageMap = lastMessage.getSmsMap();
            conversationMap.put("lastMessage", lastMessageMap);
        }

        return conversationMap;
    }
}
