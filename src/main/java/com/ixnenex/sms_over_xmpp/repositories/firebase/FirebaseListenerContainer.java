/*
 * Pairs a Firebase query with the child listener, the value listener or both that are attached to
 * it. FirebaseClient can then detach and re-attach them as a unit when the auth session drops and
 * comes back.
 */
package com.ixnenex.sms_over_xmpp.repositories.firebase;

import com.firebase.client.ChildEventListener;
import com.firebase.client.Query;
import com.firebase.client.ValueEventListener;

public class FirebaseListenerContainer {
    ChildEventListener childEventListener;
    ValueEventListener valueEventListener;
    Query query;

    public ChildEventListener getChildEventListener() {
        return childEventListener;
    }
    public void setChildEventListener(ChildEventListener childEventListener) {
        this.childEventListener = childEventListener;
    }
    public ValueEventListener getValueEventListener() {
        return valueEventListener;
    }
    public void setValueEventListener(ValueEventListener eventListener) {
        this.valueEventListener = eventListener;
    }
    public Query getQuery() {
        return query;
    }
    public void setQuery(Query query) {
        this.query = query;
    }

    /**
     * Null listeners are skipped, but query must be set whenever a listener is, or this throws
     * NullPointerException.
     */
    public void removeListeners() {
        if (childEventListener != null) {
            query.removeEventListener(childEventListener);

        }
        if (valueEventListener != null) {
            query.removeEventListener(valueEventListener);
        }
    }

    /**
     * Calling this twice without removeListeners in between attaches each listener twice, which is
     * why FirebaseClient removes before it adds.
     */
    public void addListeners() {
        if (childEventListener != null) {
            query.addChildEventListener(childEventListener);
        }
        if (valueEventListener != null) {
            query.addValueEventListener(valueEventListener);
        }
    }
}
