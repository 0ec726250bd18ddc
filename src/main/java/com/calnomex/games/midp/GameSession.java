/*
 * Holds the state of one game session: the pending request id and its RequestHandler, game type
 * and mode, player and opponent names, the game controller and free-form data. Most fields are
 * package-private and are read or set directly by other classes in the package.
 */
package com.calnomex.games.midp;

import unnamed.GameController;

public final class GameSession {

    long requestId;
    RequestHandler handler;
    byte type;
    byte mode = 0;
    String userName;
    int moveTimeLimit = 0;
    private boolean enabled = true;
    String playerName;
    private String opponentName;
    GameController controller;
    Object data;
    int firstMove = 666;
    int opponentRating = 666;

    GameSession() {
        requestId = -1;
        type = 0;
        mode = 0;
    }

    public final String toString() {
        return super.toString();
    }

    public final void stop() {
        // Cancels the handler at most once, because clearing it makes later stop calls do nothing.
        // Garbage collection is then requested to reclaim what the handler held.
        if (handler != null) {
            handler.cancel();
            handler = null;
            System.gc();
        }
    }

    public final String getPlayerName() {
        return playerName;
    }

    public final String getOpponentName() {
        return opponentName;
    }

    public final void setOpponentName(String opponentName) {
        this.opponentName = opponentName;
    }

    public final void setController(GameController controller) {
        this.controller = controller;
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
