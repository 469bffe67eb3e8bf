/**
 * A UI event: the targetId of the widget that raised it and the kind of event.
 * DialogManager dispatches it to a handler by id / 1000.
 */
public final class Event {
	public int id;
	public int type;

	public Event(int id, int type) {
		this.id = id;
		this.type = type;
	}
}
