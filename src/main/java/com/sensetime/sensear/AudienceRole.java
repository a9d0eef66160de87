/*
 * Reports an audience client as active only while its isWatching flag is set; any other kind of
 * client is never active.
 */
package com.sensetime.sensear;

/**
 * Role of an audience client
 */
class AudienceRole extends ClientRole {

    public AudienceRole(SenseArClient client) {
        super(client);
    }

    @Override
    public boolean isActive() {
        if (client instanceof SenseArAudienceClient) {
            return ((SenseArAudienceClient) client).isWatching;
        }
        return false;
    }
}
