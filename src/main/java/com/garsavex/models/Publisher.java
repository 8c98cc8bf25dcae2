package com.garsavex.models;

import com.garsavex.AppState;
import com.garsavex.network.ServerConfig;

/**
 * Content publishers of guide texts. The id is the server's publisher id.
 */
public enum Publisher {
    NONE(0),
    GARSAVEX(1),
    QUANDOO(2),
    WIKIPEDIA(3);

    public final int id;

    Publisher(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * @return the publisher with this id; NONE for unknown ids (such as -1)
     */
    public static Publisher fromPublisherId(int publisherId) {
        for (Publisher publisher : values()) {
            if (publisher.id == publisherId) {
                return publisher;
            }
        }
        return NONE;
    }

    /**
     * @return the publisher of the text author, by the server configuration; NONE when unknown
     */
    public static Publisher fromAuthorId(int authorId) {
        AppState appState = AppState.getInstance();
        ServerConfig serverConfig = appState != null ? appState.getServerConfig() : null;
        return serverConfig != null ? serverConfig.getPublisherForAuthorId(authorId) : NONE;
    }
}
