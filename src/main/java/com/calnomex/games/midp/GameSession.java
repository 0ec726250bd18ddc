package com.calnomex.games.midp;

import unnamed.GameController;

public final class GameSession {

    long requestId;
    RequestHandler handler;
    byte type;
    byte mode = 0;
    String userName;
    int status = 0;
    private boolean enabled = true;
    String url;
    private String title;
    GameController response;
    Object data;
    int tag = 666;
    int gameId = 666;

    GameSession() {
        requestId = -1;
        type = 0;
        mode = 0;
    }

    public final String toString() {
        return super.toString();
    }

    public final void stop() {
        if (handler != null) {
            handler.cancel();
            handler = null;
            System.gc();
        }
    }

    public final String getUrl() {
        return url;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setController(GameController controller) {
        response = controller;
    }

    public final Object getData() {
        return data;
    }

    public final void setData(Object data) {
        this.data = data;
    }

    public final boolean getEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
