/*
 * Holds ActionMessage objects in first-in, first-out order: add appends at the tail and getNext
 * removes the head.
 */
package com.WelraNo.Doodledroid.Messaging;

import java.util.LinkedList;
import java.util.Queue;

public class MessageHub {
    private Queue<ActionMessage> messages = new LinkedList<ActionMessage>();

    public MessageHub() { }

    /**
     * Returns null when the queue is empty, because poll does not throw.
     */
    public ActionMessage getNext() { return this.messages.poll(); }

    public void add(ActionMessage m) {
        this.messages.add(m);
    }

    public int size() {
            return this.messages.size();
    }


}
