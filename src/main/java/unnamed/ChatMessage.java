/*
 * A chat or inbox message and its byte layout: sender, recipient, text, the date as milliseconds
 * and the read flag, used both on the wire as packet type -1 and in inbox records. id is never
 * written; Games sets it from the record id.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public final class ChatMessage implements Packet {
	public String sender;
	public String recipient;
	public String text;
	public Date date;
	public int id;
	public boolean read;

	public ChatMessage() {
	}

	public ChatMessage(String sender, String recipient, String text, Date date) {
		this.sender = sender;
		this.recipient = recipient;
		this.text = text;
		this.date = date;
	}

	public final byte getPacketType() {
		return -1;
	}

	public final void writeTo(DataOutputStream out) throws IOException {
		out.writeUTF(sender);
		out.writeUTF(recipient);
		out.writeUTF(text);
		out.writeLong(date.getTime());
		out.writeBoolean(read);
	}

	public final void readFrom(DataInputStream in) throws IOException {
		sender = in.readUTF();
		recipient = in.readUTF();
		text = in.readUTF();
		date = new Date(in.readLong());
		read = in.readBoolean();
	}
}
