/*
 * Wraps AudioService so that a caller can check whether a command is possible before it asks the
 * service to run it.
 */
package com.mivorio.dev130378.app146353;

/**
 * The commands that AudioService's player takes besides its transport intents. supports() says
 * whether the player can take one now; the service keeps one in its adHelper field.
 */
class PlayerCommand {
    enum Action {
        SEEK_TO
    }

    private final AudioService service;

    PlayerCommand(AudioService service) {
        this.service = service;
    }

    /** SEEK_TO needs a prepared track that is not a live stream. */
    boolean supports(Action action) {
        // SEEK_TO is the only action, so the result always comes down to the service's canSeek().
        return action == Action.SEEK_TO && service.canSeek();
    }

    void seekTo(int milliseconds) {
        service.seekTo(milliseconds);
    }
}
