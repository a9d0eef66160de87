package com.sensetime.sensear;

/**
 * Role of a client: decides whether rendering runs for the client it was made for
 */
abstract class ClientRole {
    protected SenseArClient client;

    public ClientRole(SenseArClient client) {
        this.client = client;
    }

    public abstract boolean isActive();
}
