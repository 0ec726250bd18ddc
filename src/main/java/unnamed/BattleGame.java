package unnamed;

import com.calnomex.games.midp.Games;

/** The two-player rules: garbage rows sent to the opponent and the end of the game. */
public final class BattleGame extends GameController {

	public BattleGame(Games game, BlockBoard board) {
		super(game, board);
	}

	/**
	 * Each attack goes as its own one-move batch, with the last two fields zero.
	 */
	public final void sendAttack(byte moveType, byte rows) {
		MoveBatch batch = new MoveBatch();
		batch.addMove(moveType, rows, (byte) 0, (byte) 0);
		game.sendTransferableToOponent(batch);
	}

	/**
	 * won is from this player's side; the receiver shows the opposite.
	 */
	public final void sendStatus(boolean won, String reason) {
		game.sendTransferableToOponent(new GameEvent(won, reason));
	}
}
