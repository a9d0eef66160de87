/*
 * Treats a client as active only if it is a SenseArBroadcasterClient whose isBroadcasting flag is
 * true; any other client yields false.
 */
package com.sensetime.sensear;

/**
 * Role of a broadcaster client
 */
class BroadcasterRole extends ClientRole {


    public BroadcasterRole(SenseArClient client) {
        super(client);
    }

    @Override
    public boolean isActive() {
        if (client instanceof SenseArBroadcasterClient) {
            return ((SenseArBroadcasterClient) client).isBroadcasting;
        } else {
            return false;
        }
    }
}
