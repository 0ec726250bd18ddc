/*
 * Anything sent to the opponent: its type byte picks the class on arrival, then the body is read
 * back in the order it was written.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface Packet {
	byte getPacketType();

	void writeTo(DataOutputStream out) throws IOException;

	void readFrom(DataInputStream in) throws IOException;
}
