/*
 * Pack type 2 for an event with level, status, title and message; setUuid gives it a random UUID.
 */
package valvadex.lang.pack;

import java.util.UUID;

public class EventPack extends AbstractPack {
	public byte level;
	public byte status;
	public String title;
	public String message;
	public String uuid;

	public void setUuid() {
		uuid = UUID.randomUUID().toString();
	}

	public short getPackType() {
		return 2;
	}
}
