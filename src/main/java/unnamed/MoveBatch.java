/*
 * Packet that carries a list of four-byte moves plus an optional error message. writeTo sends a
 * presence flag, the message if present, a one-byte move count and then four bytes per move, and
 * readFrom reads them back in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class MoveBatch implements Packet {
    public String errorMessage=null;

    private Vector moves = new Vector(2);

    public final void addMove(byte a, byte b, byte c, byte d) {
    	byte[] b1={a,b,c,d};
        moves.addElement(b1);
    }
    public final void clearMoves() {
        moves.removeAllElements();
    }
    public final Vector getMoves() {
        return moves;
    }
    public final byte getPacketType() {
        // -2 identifies this packet type.
        return -2;
    }
    public final void writeTo(DataOutputStream out) throws IOException {
    	if(errorMessage==null) out.writeBoolean(false);
    	else {
    		out.writeBoolean(true);
    		out.writeUTF(errorMessage);
    	}
    	// The count is written as a single byte, which readFrom reads back as a signed byte.
    	out.writeByte(moves.size());
        if (moves.size() > 0) {
            for (Enumeration e = moves.elements(); e.hasMoreElements();) {
                byte[] m = (byte[]) e.nextElement();
                out.writeByte(m[0]);
                out.writeByte(m[1]);
                out.writeByte(m[2]);
                out.writeByte(m[3]);
            }
        }
    }
    public final void readFrom(DataInputStream in) throws IOException {
    	boolean errorExists=in.readBoolean();
    	if(errorExists) {
    		errorMessage=in.readUTF();
    	}
        byte m = in.readByte();
        // Decoded moves are appended to any moves already in the list rather than replacing them.
        for (byte i = 0; i < m; i++) {
        	byte[] n=new byte[4];
        	n[0]=in.readByte();
        	n[1]=in.readByte();
        	n[2]=in.readByte();
        	n[3]=in.readByte();
            moves.addElement(n);
        }
    }
	public final String toString() {
        return super.toString();
	}
}
