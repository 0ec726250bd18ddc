package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** The end of a game as one player's client reports it to the other. */
public final class GameEvent implements Packet {
	/**
	 * won and reason are written from the sender's side. reason must not be null, since writeUTF
	 * rejects null.
	 */
	public boolean won;
	public String reason;

	public GameEvent() {
	}

	public GameEvent(boolean won, String reason) {
		this.won = won;
		this.reason = reason;
	}

	public final byte getPacketType() {
		return 0;
	}

	public final void writeTo(DataOutputStream out) throws IOException {
		out.writeBoolean(won);
		out.writeUTF(reason);
	}

	public final void readFrom(DataInputStream in) throws IOException {
		won = in.readBoolean();
		reason = in.readUTF();
	}
}
